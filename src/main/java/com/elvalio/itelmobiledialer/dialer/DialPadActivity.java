/*
 * Runs a dial-pad screen that stacks a keypad fragment above a contact list fragment, with a
 * toolbar search field and a floating button. Numbers reported by the keypad through
 * onNumberDialed filter the contact list, and so does typing in the search field. Hiding the
 * keypad, either by a control request or by the first back press, slides it off screen, shows the
 * button and opens the search field filled with the keypad's number. Leaving finishes the screen
 * and, if the splash screen's flag is set, restarts the dashboard in a new task. The search view
 * exists only after onCreateOptionsMenu, so showSearchWithNumber checks it for null.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.ContactListFragment;
import app.dialer.listeners.DialPadDismissListener;
import app.dialer.listeners.FirstRequestRunnable;
import app.dialer.listeners.KeyPadFragment;
import dialpad.DialPadListener;

public class DialPadActivity extends BaseActivity implements Controllable, DialPadListener {

    public static final int NO_FLAG = 0;
    public KeyPadFragment keyPadFragment;
    public ContactListFragment contactFragment;
    /**
     * Starts true because the keypad is on screen at launch; hideDialPad sets it false, and
     * onKeyDown reads it to choose between hiding the keypad and leaving.
     */
    public boolean keyPadVisible = true;
    public View keyPadHolderMother;
    public FrameLayout keyPadHolder;
    public FloatingActionButton showDialPadFab;
    /**
     * Handler on the main looper, used to delay the first-request runnable scheduled in onCreate.
     */
    public Handler mainHandler2;
    public SearchView searchView;

    /**
     * The toolbar's up arrow leaves the screen the same way as a back press once the keypad is
     * hidden; returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        returnToDashboard();

        return true;
    }

    /**
     * Moves the keypad container down by the full screen height in pixels over 500 ms, so it ends
     * below the visible area. The button then grows from the zero scale set in onCreate to full
     * size over 250 ms.
     */
    public void hideDialPad() {
        keyPadVisible = false;

        ViewPropertyAnimator animator = keyPadHolderMother.animate();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        animator.translationY(displayMetrics.heightPixels).setDuration(500);
        showDialPadFab.setVisibility(View.VISIBLE);
        showDialPadFab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
    }

    /**
     * Acts only while the splash screen's flag is set and clears it first, so a repeated call
     * starts nothing. NEW_TASK with CLEAR_TASK discards the current task, leaving the dashboard as
     * its only activity.
     */
    public void returnToDashboard() {
        if (SplashScreenActivity.dialpadLaunched) {
            SplashScreenActivity.dialpadLaunched = false;
            Intent intent = new Intent(DialPadActivity.this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Expands the field and copies the keypad's current number into it without submitting, because
     * the second argument of setQuery is false.
     */
    public void showSearchWithNumber() {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            searchView.setQuery(keyPadFragment.numberView.getNumber(), false);
        }
    }

    @Override
    public void onControlRequest(ControlRequestType msg) {
        // Only the hide-keypad request is acted on; any other request type is ignored.
        if (msg == ControlRequestType.CHANGE_GUI_TO_HIDE_KEY_PAD) {
            hideDialPad();
            showSearchWithNumber();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dial_pad_layout);
        mainHandler2 = new Handler(Looper.getMainLooper());
        keyPadHolderMother = findViewById(R.id.keyPadHolderMother);
        keyPadHolder = findViewById(R.id.keyPadHolder);
        ViewGroup.LayoutParams params = keyPadHolder.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The keypad area takes 60% of the screen height; for example, a 2000 px tall display
        // gives 2000 * 0.6 = 1200 px.
        params.height = (int) (displayMetrics.heightPixels * 0.6);
        keyPadHolder.setLayoutParams(params);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.dialPad));
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        showDialPadFab = findViewById(R.id.fabShowDialPad);
        showDialPadFab.setOnClickListener(new DialPadDismissListener(this));
        // At scale 0 the button takes up no visible space until hideDialPad scales it up.
        showDialPadFab.setScaleX(0);
        showDialPadFab.setScaleY(0);

        final SharedPreferences pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        boolean firstRequestMade = pref.getBoolean("first_request_made", false);
        // A missing "first_request_made" preference reads as false, so on such runs
        // FirstRequestRunnable runs on the main thread 5 seconds after creation.
        if (!firstRequestMade) {
            mainHandler2.postDelayed(new FirstRequestRunnable(this), 5000);
        }

        Bundle arguments = new Bundle();
        arguments.putBoolean("KEY_HAS_OPTION_MENU", false);
        ContactListFragment contactListFragment = new ContactListFragment();
        contactListFragment.setArguments(arguments);
        contactFragment = contactListFragment;
        keyPadFragment = new KeyPadFragment();
        // On first creation commits are asynchronous, so neither fragment is attached when onCreate
        // returns. The keypad can be found by "KeyPadFragmentTag"; the contact list's tag is read
        // before it is added. After recreation the fragment manager restores both.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.contactHolder, contactFragment, contactFragment.getTag()).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.keyPadHolder, keyPadFragment, "KeyPadFragmentTag").commit();
        } else {
            contactFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contactHolder);
            keyPadFragment = (KeyPadFragment) getSupportFragmentManager().findFragmentById(R.id.keyPadHolder);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // This is reset on every menu creation, so a view from an earlier menu is not kept when
        // the new menu has no search item.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            // The field stays hidden until the keypad is hidden and showSearchWithNumber reveals
            // it.
            searchView.setVisibility(View.GONE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // TextUtils.isEmpty covers both null and "", so the list is given "" rather
                    // than null in both cases.
                    if (TextUtils.isEmpty(query)) {
                        contactFragment.filter("");
                    } else {
                        contactFragment.filter(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Returning false leaves submission to the SearchView's own default handling.
                    return false;
                }
            });

            // The runnable reads the field when it runs, so it hides whichever view the latest
            // menu creation stored and does nothing if that is null.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys other than back keep the default handling of the base class.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // Every back press is consumed: the first hides a visible keypad, the next one leaves.
        if (keyPadVisible) {
            hideDialPad();
            showSearchWithNumber();
        } else {
            finish();
            returnToDashboard();
        }

        return true;
    }

    @Override
    public void onNumberDialed(String number) {
        // Keypad input filters the contact list directly, apart from the search field.
        contactFragment.filter(number);
    }
}
