package testsupport;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Await.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import messaging.MessageDatabase;
import stubs.SwitchServer;

/**
 * User 100 (stored credentials "100"/"secret", contacts imported) signs in with the switch
 * stand-in whose users are the given numbers: the service subscribes to the contacts, and the
 * switch's NOTIFYs make those numbers app users. The service is bound for the screens.
 */
public final class AppUsers {
    public static ServiceController<DialerService> signIn(SwitchServer server, String... appUsers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.addUser("100", "secret");
        for (String number : appUsers) server.addUser(number, "pw");
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                service.get().onBind(new Intent(app, DialerService.class)));
        for (String number : appUsers) waitFor(() -> MessageDatabase.getInstance(app).hasSubscriber(number));
        return service;
    }
}
