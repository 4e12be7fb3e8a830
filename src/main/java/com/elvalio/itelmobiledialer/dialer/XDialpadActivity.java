/*
 * Dialpad screen where a twelve-key grid builds a number in a NumberView, while text watchers show
 * a country flag for a typed prefix. Once the text is longer than three characters, each edit also
 * starts a RateCheckTask. That task sends the username and normalized number to the rate endpoint
 * and passes the reply to RateUpdateRunnable through the handler. The call button validates the
 * text and passes it to handleDialRequest, which also serves "startcall" broadcasts caught by
 * resultReceiver. onCreate assigns every view, both popups and the handler, so the receiver,
 * listeners and lifecycle methods all depend on it having run first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvalio.itelmobiledialer.customview.DialogProvider.DialogType;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.QueryStringEncoder;

import app.dialer.listeners.XDialpadDismissClickListener;
import app.dialer.listeners.XDialpadDigitClickListener;
import app.dialer.listeners.XDialpadZeroLongClickListener;
import app.prefs.UserPrefs;
import app.ui.DialogBuilder;
import messaging.MessageDatabase;
import broadcast.LocalBroadcaster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class XDialpadActivity extends BaseActivity {
    /**
     * Rate lookup endpoint, built once from the service base URL when the class loads.
     */
    public static final String RATE_CHECK_URL = DialerService.baseUrl + "/api/checkRate.jsp";
    /**
     * Static so PauseDismissTask and ResumeDismissTask can dismiss the popups without holding the
     * activity; onCreate replaces them each time an instance is created.
     */
    public static PopupWindow ratePopup;
    public static PopupWindow optionsPopup;
    public NumberView dialedNumberView;
    public ImageView contactButton;
    public Handler handler;
    public SharedPreferences preferences;
    public String username;
    public TextView rateTextView;
    public TextView centsPerMinTextView;
    public ImageView backButton;
    public ImageView callButton;
    public ProgressView progressView;
    /**
     * Toggle state for the options popup; flipped by the contact button and reset to false in
     * onResume.
     */
    public boolean optionsShowing;
    public Dialog errorDialog;
    /**
     * Request code passed to startActivityForResult for country selection and matched again in
     * onActivityResult.
     */
    public int countryRequestCode = 110;
    public ImageView countryFlagImageView;
    public TextView countryNameTextView;
    /**
     * Handles local broadcasts for this screen; the extras keys are tested in order and only the
     * first one present is acted on.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    // reset_text clears the view directly, while update_number goes through
                    // setDialedNumber, which also moves the cursor.
                    dialedNumberView.setText("");
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setDialedNumber("");
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    boolean enable = extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button");
                    callButton.setEnabled(enable);
                } else if (extras.containsKey("startcall")) {
                    String text = extras.getString("startcall");
                    // A "startcall" text goes through the same length and empty checks as a
                    // call-button tap, but skips the call button's format validation.
                    handleDialRequest(XDialpadActivity.this, text);
                }
            }
        }
    };
    public boolean countryPicked = false;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for countryRequestCode is read; any other result just falls
        // through to hiding the keyboard.
        if (resultCode == RESULT_OK && requestCode == countryRequestCode) {
            Country selectedCountry = ((Country) data.getParcelableExtra("KEY_COUNTRY"));
            if(selectedCountry!=null){
                // Flags the country as user-chosen so the prefix watcher does not try to look it
                // up. The setText below fires that watcher, which clears the flag again because
                // the watcher only acts while it is false.
                countryPicked =  true;
                countryFlagImageView.setImageResource(selectedCountry.flagResId);
                countryFlagImageView.setVisibility(View.VISIBLE);
                countryNameTextView.setText(selectedCountry.name);
                // Prefills the dialing code, for example "+44", and puts the cursor after it so
                // typed digits follow the code.
                dialedNumberView.setText("+"+selectedCountry.dialingCode);
                dialedNumberView.setSelection(dialedNumberView.getText().length());
            }

        }
        // Hides the soft keyboard 50 ms after any activity result, giving focus time to settle on
        // the returning screen.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                View view= getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            }
        }, 50);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate so broadcasts no longer reach a destroyed
        // activity.
        LocalBroadcaster.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    /**
     * Routes a dial request three ways. Text over 22 characters shows an alert. Empty text fills
     * in the last called number without dialing it. Anything else is handed to
     * CallHelper.startCall.
     */
    public static void handleDialRequest(XDialpadActivity activity, String number) {
        if (number.length() > 22) {
            String message = activity.getString(R.string.dialed_number_too_long);
            Timber.d("Showing alert dialog: " + message);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();

        } else if (number.length() == 0) {
            number = MessageDatabase.getInstance(activity).getLastCallNumber();

            // If the database also has no last number, nothing happens here; the call button shows
            // its own error for that case.
            if (number.length() != 0) {
                activity.setDialedNumber(number);
            }

        } else {
            CallHelper.startCall(activity, number, true);
        }
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view. For example, a
     * 50x40 view at (100, 200) gives left 100, top 200, right 150, bottom 240.
     */
    public Rect getViewScreenRect(final View view)
    {
        if(view==null)
            return null;

        int location[] = new int[2];
        try
        {
            view.getLocationOnScreen(location);
        }
        catch (NullPointerException ex)
        {
            return null;
        }

        Rect rect = new Rect();

        rect.left = location[0];
        rect.top = location[1];

        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();

        return rect;
    }

    /**
     * Synchronized on the activity, the same lock the back-button handler takes, so a programmatic
     * replace and a delete do not interleave.
     */
    public synchronized void setDialedNumber(String number) {
        this.dialedNumberView.setText(number);
        this.dialedNumberView.setSelection(number.length());
    }

    /**
     * Strips every non-digit, then rewrites international prefixes. "00" is tested before "011"
     * and then before a single "0", because all three start with "0". For example, "+44 (20) 79"
     * becomes "442079", "0044123" becomes "44123" and "011491" becomes "491". With
     * user_country_code "33", "0612" becomes "33612"; if that preference is unset, the leading
     * zero is simply dropped.
     */
    public String normalizeNumber(SharedPreferences preferences, String dialedNumber) {
        String numberToCall = dialedNumber.replaceAll("\\D", "");
        Timber.i("Number to call: " + numberToCall);
        if (numberToCall.startsWith("00")) {
            Timber.i("Number to call starts with: 00");
            numberToCall = numberToCall.substring(2);
        } else if (numberToCall.startsWith("011")) {
            Timber.i("Number to call starts with: 011");
            numberToCall = numberToCall.substring(3);
        } else if (numberToCall.startsWith("0")) {
            String countryCode = preferences.getString("user_country_code", "");
            Timber.i("Number to call starts with: 0 appending country code: " + countryCode);
            numberToCall = countryCode + numberToCall.substring(1);
        }
        return numberToCall;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);

        handler = new Handler();
        // Receives this screen's broadcasts for as long as the activity lives; onDestroy removes
        // the registration.
        LocalBroadcaster.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        this.preferences = sharedPreferences;
        LayoutInflater inflate = LayoutInflater.from(this);
        View ratePopupContent = inflate.inflate(R.layout.popup_rate_window_layout, null);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The rate popup is 100 dp high with content width; the options popup below is 200 dp wide
        // with content height.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        this.ratePopup = new PopupWindow(ratePopupContent, WindowManager.LayoutParams.WRAP_CONTENT, height);
        this.ratePopup.setOutsideTouchable(true);
        this.ratePopup.setTouchable(true);

        // A background drawable is what lets PopupWindow close on touches outside it, together
        // with setOutsideTouchable.
        this.ratePopup.setBackgroundDrawable(new BitmapDrawable());

        countryFlagImageView = findViewById(R.id.country_flag_imageview);
        countryNameTextView = findViewById(R.id.country_name_textview);

        displayMetrics = this.getResources().getDisplayMetrics();
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);

        View popupView = inflate.inflate(R.layout.popup_dialpad_options_layout, null);

        this.optionsPopup = new PopupWindow(popupView, width, WindowManager.LayoutParams.WRAP_CONTENT);
        this.optionsPopup.setOutsideTouchable(true);
        this.optionsPopup.setTouchable(true);

        this.optionsPopup.setBackgroundDrawable(new BitmapDrawable());

        this.rateTextView = ratePopupContent.findViewById(R.id.rate);
        this.centsPerMinTextView = ratePopupContent.findViewById(R.id.cents_per_min);
        this.progressView = ratePopupContent.findViewById(R.id.progressBar);
        this.dialedNumberView = findViewById(R.id.dialedNumber);
        this.dialedNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String number = null;
                if(charSequence.toString().startsWith("+")&&charSequence.length()>1&&charSequence.length()<5&&!countryPicked){
                    number = charSequence.toString().substring(1);

                    Country country = CountryData.countries.get(number);
                    if(country!=null){
                        countryFlagImageView.setImageResource(country.flagResId);
                        countryFlagImageView.setVisibility(View.VISIBLE);
                        countryNameTextView.setText(country.name);
                    }
                }else if(charSequence.toString().startsWith("00")&&charSequence.length()>2&&charSequence.length()<6&&!countryPicked){
                    number = charSequence.toString().substring(2);

                    Country country = CountryData.countries.get(number);
                    if(country!=null){
                        countryFlagImageView.setImageResource(country.flagResId);
                        countryFlagImageView.setVisibility(View.VISIBLE);
                        countryNameTextView.setText(country.name);
                    }
                }else{
                    // Any text outside both prefix windows, or any text arriving while
                    // countryPicked is set, clears countryPicked.
                    countryPicked=false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        this.username = UserPrefs.getUsername();
        TableLayout tableLayout = findViewById(R.id.tableLayout);
        // y counts the keys row by row across the table, from 1 to 12, which maps the cells in
        // reading order to 1-9, *, 0 and #. Any cell after the twelfth matches no case and keeps
        // its layout text.
        int i, y = 1;
        for (i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow childAt = (TableRow) tableLayout.getChildAt(i);
            for (int x = 0; x < childAt.getChildCount(); x++) {
                View dialerView = childAt.getChildAt(x);
                TextView numberText = dialerView.findViewById(R.id.textNumber);
                TextView letterText = dialerView.findViewById(R.id.textLetter);
                switch (y) {
                    case 1:
                        numberText.setText("1");
                        letterText.setText(getString(R.string.sixSpace));
                        break;
                    case 2:
                        numberText.setText("2");
                        letterText.setText("ABC");
                        break;
                    case 3:
                        numberText.setText("3");
                        letterText.setText("DEF ");
                        break;
                    case 4:
                        numberText.setText("4");
                        letterText.setText("GHI ");
                        break;
                    case 5:
                        numberText.setText("5");
                        letterText.setText("JKL");
                        break;
                    case 6:
                        numberText.setText("6");
                        letterText.setText("MNO ");
                        break;
                    case 7:
                        numberText.setText("7");
                        letterText.setText("PQRS");
                        break;
                    case 8:
                        numberText.setText("8");
                        letterText.setText("TUV");
                        break;
                    case 9:
                        numberText.setText("9");
                        letterText.setText("WXYZ");
                        break;
                    case 10:
                        numberText.setText("*");
                        letterText.setText("");
                        break;
                    case 11:
                        numberText.setText("0");
                        letterText.setText("+");
                        break;
                    case 12:
                        numberText.setText("#");
                        letterText.setText("");
                        break;
                }
                // Every key, not just the zero key, gets both the digit click listener and the
                // zero long-click listener.
                dialerView.setOnClickListener(new XDialpadDigitClickListener(this));
                dialerView.setOnLongClickListener(new XDialpadZeroLongClickListener(this));
                y++;
            }
        }
        LinearLayout llSelectedCountry = (LinearLayout)findViewById(R.id.ll_selected_country);
        llSelectedCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(XDialpadActivity.this, CountrySelectionActivity.class),countryRequestCode);
            }
        });
        this.backButton = findViewById(R.id.bDialPadBack);
        this.backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on back empties the field in one step.
                setDialedNumber("");
                return true;
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                synchronized (XDialpadActivity.this) {
                    // With a range selected, the text becomes the part before the start plus the
                    // part after the end, and the cursor moves to the start. For example, "12345"
                    // with selection 1..3 becomes "145" with the cursor at 1. Without a selection,
                    // deletion is left to NumberView.clearNumber.
                    if (XDialpadActivity.this.dialedNumberView.getSelectionStart() != XDialpadActivity.this.dialedNumberView.getSelectionEnd()) {
                        NumberView numberView = XDialpadActivity.this.dialedNumberView;
                        int start = numberView.getSelectionStart();
                        int end = numberView.getSelectionEnd();
                        String newText = numberView.getText().toString().substring(0, end).substring(0, start);
                        String remainingText = numberView.getText().toString().substring(end);
                        numberView.setText(newText);
                        numberView.append(remainingText);
                        numberView.setSelection(start);
                    } else {
                        XDialpadActivity.this.dialedNumberView.clearNumber();
                    }
                }

            }
        });
        callButton = findViewById(R.id.imageButtonCall);
        this.callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String number = XDialpadActivity.this.dialedNumberView.getText().toString();
                // An empty field recalls the last called number instead of dialing. If there is
                // none, an error dialog is shown.
                if (TextUtils.isEmpty(number)) {
                    number = MessageDatabase.getInstance(XDialpadActivity.this).getLastCallNumber();
                    if (number.length() != 0 ) {
                        setDialedNumber(number);
                    } else {
                        showErrorDialog(XDialpadActivity.this,getString(R.string.numberNotFound), getString(R.string.notLastDialedNumber));
                    }
                } else {
                    try {
                        // A number is rejected when it starts with '#', is a '*' code not ending in '#',
                        // has a length outside 3..15, or has a '#' anywhere but at the end
                        boolean invalidNumber = number.startsWith("#")
                                || (number.startsWith("*") && !number.endsWith("#"))
                                || number.length() < 3
                                || number.length() > 15
                                || (number.contains("#") && number.indexOf('#') != number.length() - 1);

                        if (!invalidNumber) {

                            handleDialRequest(XDialpadActivity.this, number);

                        } else {
                            showErrorDialog(XDialpadActivity.this,getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrect));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDialog(XDialpadActivity.this,getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrect));
                    }

                }
            }
        });

        ImageView imageView =  (ImageView)findViewById(R.id.dialpad_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.contactButton = findViewById(R.id.buttonContact);
        // Starts disabled and is enabled only by the afterTextChanged watcher, once the field has
        // text.
        this.contactButton.setEnabled(false);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!optionsShowing) {
                    // Anchors the options popup at the top-right corner of the contact button, in
                    // screen coordinates. This is the second tap path; the first sets
                    // optionsShowing to true.
                    optionsPopup.showAtLocation(dialedNumberView, Gravity.TOP | Gravity.LEFT, getViewScreenRect(contactButton).right, getViewScreenRect(contactButton).top);
                    optionsShowing = true;
                } else {
                    optionsPopup.dismiss();
                    optionsShowing  = false;
                }
            }
        });
        // Removes any long-click listener, so a long press on the contact button has no special
        // action.
        this.contactButton.setOnLongClickListener(null);

        this.dialedNumberView.requestFocus();
        this.dialedNumberView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                try {
                    String number = XDialpadActivity.this.dialedNumberView.getText().toString();
                    // Every edit that leaves more than three characters starts a new RateCheckTask
                    // with the normalized number, so typing "12345" starts two tasks, for "1234"
                    // and then "12345".
                    if (editable.length() > 0) {
                        XDialpadActivity.this.contactButton.setEnabled(true);
                        if (editable.length() > 3) {
                            new RateCheckTask().execute(new String[]{
                                    XDialpadActivity.this.username,
                                    XDialpadActivity.this.normalizeNumber(XDialpadActivity.this.preferences,
                                            editable.toString())});
                        }
                    } else {
                        // Emptying the field resets the screen: the contact button is disabled,
                        // the rate popup is closed and the country display returns to "pick a
                        // country".
                        XDialpadActivity.this.contactButton.setEnabled(false);
                        if (ratePopup != null) {
                            ratePopup.dismiss();
                        }
                        countryFlagImageView.setVisibility(View.GONE);
                        countryNameTextView.setText(getString(R.string.pick_a_country));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });
        // Setting empty text runs both watchers once, which puts the contact button, flag and
        // country label into their empty state at startup.
        this.dialedNumberView.setText("");

        ((TextView) popupView.findViewById(R.id.add_to_contact_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system insert-contact screen with the typed text as the phone number.
                // Nothing happens when the field is empty.
                if (dialedNumberView.getText().length() > 0) {
                    String number = dialedNumberView.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    startActivity(intent);
                }

            }
        });

        ((TextView) popupView.findViewById(R.id.go_to_contact_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.log(dialedNumberView.getText().toString() + " functionality is not clear.");
            }
        });

        ((TextView) popupView.findViewById(R.id.send_im_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds a "+" number from the typed text using the user's country code. It checks
                // the number with libphonenumber for the matching region, resolves its digits to a
                // chat username and broadcasts a "startims" request.
                String rawNumber = dialedNumberView.getText().toString();
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                String regionCode = phoneNumberUtil.getRegionCodeForCountryCode(UserPrefs.getCountryCode());
                try {
                    String dialNumber = "+" + NetworkUtil.getProcessedNumber(rawNumber, UserPrefs.getCountryCode());

                    if (phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(dialNumber, regionCode))) {
                        String chatUsername = MessageDatabase.getInstance(XDialpadActivity.this).resolveSubscriberNumber(dialNumber.replaceAll("\\D", ""));
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("startims", chatUsername);
                        LocalBroadcaster.getInstance(XDialpadActivity.this).sendBroadcast(intent);
                    } else {
                        showErrorDialog(XDialpadActivity.this,getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrectIM));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog(XDialpadActivity.this,getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrectIM));
                }
            }
        });
    }

    /**
     * Builds an error-type dialog with the given title and message, stores it in
     * activity.errorDialog and shows it; its button uses XDialpadDismissClickListener.
     */
    public static void showErrorDialog(XDialpadActivity activity , String title, String msg){
        activity.errorDialog = null;
        DialogBuilder dialogBuilder = new DialogBuilder(activity);
        dialogBuilder.type = DialogType.ERROR;
        dialogBuilder.title = title;
        dialogBuilder.message = msg;
        dialogBuilder.buttonListener = new XDialpadDismissClickListener(activity);
        activity.errorDialog = dialogBuilder.build();
        activity.errorDialog.show();
    }

    /**
     * Runs one rate lookup. onPreExecute swaps the rate text for a progress view on the UI thread.
     * doInBackground performs the HTTP exchange. onPostExecute posts the result, which may be
     * null, to RateUpdateRunnable together with this task.
     */
    public class RateCheckTask extends AsyncTask<String, String, String> {
        public final XDialpadActivity activity = XDialpadActivity.this;

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            handler.post(new RateUpdateRunnable(this, result));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            rateTextView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            int statusCode = 0;
            String responseString = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(XDialpadActivity.RATE_CHECK_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // A 20-second limit applies separately to connecting and to each read.
                int timeoutMillis = 20000;
                httpURLConnection.setConnectTimeout(timeoutMillis);
                httpURLConnection.setReadTimeout(timeoutMillis);

                Map<String, String> params1 = new HashMap();
                params1.put("username", params[0]);
                params1.put("dialedNumber", params[1]);
                // Both values are form-encoded and written as the request body, with a fixed
                // length set from the encoded bytes before the stream is opened.
                String requestData = QueryStringEncoder.encode(params1);

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setFixedLengthStreamingMode(requestData.getBytes().length);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
                out.print(requestData);
                out.close();

                statusCode = httpURLConnection.getResponseCode();
                Timber.d("HTTP status code " + statusCode);


                // Only an HTTP 200 response is read; its lines are joined with no separator and
                // trimmed. Any other status, or any exception, leaves the result null.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder responseOutput = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        responseOutput.append(line);
                    }
                    in.close();

                    responseString = responseOutput.toString().trim();
                    Timber.d("Response before parsing " + responseString);
                }else{
                    Timber.e("HTTP status code is not http ok!!!. status code : "+statusCode);
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is always released, whether the exchange succeeded, failed or
                // threw.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return responseString;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissal is posted rather than run inline, so it happens after the pause callback
        // returns.
        this.handler.post(new PauseDismissTask());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the toggle so the next contact tap shows the options popup, matching the
        // dismissal posted on the next line.
        this.optionsShowing  = false;
        this.handler.post(new ResumeDismissTask());
        // Hides the soft keyboard on every return to the screen, using the focused view's
        // application window token.
        View view= getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }
}
