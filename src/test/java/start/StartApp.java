/*
 * Runs the app's start from the launcher as a new user, under Robolectric with native graphics,
 * against local switch, HTTP and sign-in servers whose addresses go into the MobileDialer
 * preferences and UserPrefs first. DialerService is created once and registered as the binder for
 * any bind to it, and then SplashScreenActivity runs. The screen it starts for a result is built
 * and printed, the permissions are granted, and RESULT_OK is delivered back to the splash. The
 * next started screen, if any, is then built and printed, and the last screen reached is drawn to
 * a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import permissions.PermissionUtils;
import stubs.HttpApiServer;
import stubs.SigninServer;
import stubs.SwitchServer;

/**
 * The README's start command: the stand-ins on 127.0.0.1, then the app's launcher under
 * Robolectric as a new user. Prints each screen it reaches; the user grants the permissions on the
 * permission screen. The last screen is drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SwitchServer sw = new SwitchServer(0); HttpApiServer http = new HttpApiServer(0); SigninServer signin = new SigninServer(0)) {
            app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(sw.port()))
                    .putString("base_url", http.baseUrl()).commit();
            UserPrefs.putString("signup_server_url", signin.url());
            DialerService service = Robolectric.buildService(DialerService.class).create().get();
            // Maps DialerService's component to the binder from onBind, so that screens which bind
            // to the service get this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                    service.onBind(new Intent(app, DialerService.class)));

            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            // The request is kept so that the result delivered below answers this same intent.
            ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
            Activity current = open(request.intent);

            System.out.println("(the user grants the permissions)");
            shadowOf(app).grantPermissions(PermissionUtils.getAllStartupPermissions(app));
            // The permissions are granted before RESULT_OK is delivered, so they are in place when
            // the splash handles the result.
            shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            // If the splash starts nothing more, the first screen stays the one that is drawn.
            if (next != null) {
                current = open(next);
            }
            draw(current);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Every level uses
        // the same indent, so the output is flat.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a root that was never laid out still
        // gives a 1 by 1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture of the last screen: " + out);
    }
}
