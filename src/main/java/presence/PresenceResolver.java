package presence;

import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * A contact's presence as last notified by the switch.
 */
public final class PresenceResolver {

    /** Offline when nothing was notified for the number. */
    public static PresenceStatus getStatus(String number) {
        String[] p = number == null ? null : SIPProvider.presence.get(number);
        String status = p == null ? "offline" : p[0];
        if (status.equalsIgnoreCase("online")) return PresenceStatus.Online;
        if (status.equalsIgnoreCase("away")) return PresenceStatus.Away;
        if (status.equalsIgnoreCase("busy")) return PresenceStatus.Busy;
        return PresenceStatus.Offline;
    }

    /** The note the switch sent with a number's last presence (its last-seen text); null when none. */
    public static String getLastSeen(android.content.Context context, String number) {
        String[] p = number == null ? null : SIPProvider.presence.get(number);
        return p == null || p[1].isEmpty() ? null : p[1];
    }
}
