/*
 * Saves the option chosen in a privacy choice dialog under the given preference key. For the
 * profile-picture and status keys it also records which change request is pending and sends the
 * server a packet carrying the current username. In every case it then notifies the activity and
 * closes the dialog.
 */
package account.privacy;

import android.content.DialogInterface;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.account.privacy.AccountPrivacyActivity;

import timber.log.Timber;

public final class PrivacyClickListener implements DialogInterface.OnClickListener
{

    public final String setting;
    public final AccountPrivacyActivity activity;

    public PrivacyClickListener(AccountPrivacyActivity activity, String setting)
    {
        this.activity = activity;
        this.setting = setting;
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // which is the index of the chosen dialog item, stored directly as the preference value.
        AccountPreferences.putInt(setting, which);
        if (setting.equals("PROFILE_PICTURE_PRIVACY"))
        {
            // The value 0 here and 1 in the status branch is the only difference between the two
            // branches; the packets they send are byte-for-byte identical.
            AccountPreferences.putInt("KEY_SENDING_CHANGE_REQUEST_FOR", 0);
            Timber.d("changePrivacy: called");
            // The body starts at offset 4, which leaves room for the 4-byte header written once
            // the total length is known.
            int len = 4;
            byte[] data = new byte[1000];
            data[len++] = 0;
            data[len++] = 1;
            byte[] userBytes = UserPrefs.getUsername().getBytes();
            int userlen = userBytes.length;
            data[len++] = 0; // len high byte
            data[len++] = (byte) userlen; //len low byte
            for (int i = 0; i < userlen; i++)
            {
                data[i + len] = userBytes[i];
            }
            len += userlen;
            // msglen includes the header. For username "alice" (5 bytes) it is 4 + 2 + 2 + 5 = 13,
            // so bytes 2 and 3 become 0 and 13.
            int msglen = len;

            // packet header: type 112 followed by the total length
            len = 0;
            data[len++] = 0;
            data[len++] = (byte) 112;
            data[len++] = (byte) ((msglen >> 8) & 0xff); // len high byte
            data[len++] = (byte) (msglen & 0xff);
            // Only the first msglen bytes of the 1000-byte array are sent.
            network.PacketSender.getInstance().send(data, msglen);
        }
        else if (setting.equals("STATUS_PRIVACY"))
        {
            AccountPreferences.putInt("KEY_SENDING_CHANGE_REQUEST_FOR", 1);

            Timber.d("changePrivacy: called");
            int len = 4;
            byte[] data = new byte[1000];
            data[len++] = 0;
            data[len++] = 1;
            byte[] userBytes = UserPrefs.getUsername().getBytes();
            int userlen = userBytes.length;
            data[len++] = 0; // len high byte
            data[len++] = (byte) userlen; //len low byte
            for (int i = 0; i < userlen; i++)
            {
                data[i + len] = userBytes[i];
            }
            len += userlen;
            int msglen = len;
            // packet header: type 112 followed by the total length
            len = 0;
            data[len++] = 0;
            data[len++] = (byte) 112;
            data[len++] = (byte) ((msglen >> 8) & 0xff); // len high byte
            data[len++] = (byte) (msglen & 0xff);
            network.PacketSender.getInstance().send(data, msglen);
        }
        // This runs for every setting, including those that send no packet.
        this.activity.onPrivacyChanged();
        dialog.dismiss();
    }

}
