/*
 * Sends an SMS request to the signalling server. sendSms reads credentials from the provider's
 * dialer service, converts everything to ByteArray and starts a SendThread. That thread records
 * the message in the local message database, builds a tagged packet with buildSmsPacket and sends
 * it to the provider's server address three times. Each packet field is framed as the byte 1, a
 * tag, a two-byte big-endian length and the bytes themselves. The outer request field is
 * overwritten by every thread that runs.
 */
package app.signaling;

import messaging.MessageDatabase;
import messaging.SubscriptionEntry;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import timber.log.Timber;

public final class SmsSender
{
	public ByteArray buffer = new ByteArray(2000);
	public SIPProvider provider;
	/**
	 * Holds the database entry of the most recently run send; it is set from the worker thread.
	 */
	public SubscriptionEntry request;

	public SmsSender(SIPProvider provider)
	{
		this.provider = provider;
	}

	public void sendSms(String destination, String auth_number, String message)
	{
		// The message is limited to its first 1000 characters.
		String text = message.length() > 1000 ? message.substring(0, 1000) : message;
		String deviceId = provider.dialerService.getDeviceIdentifier();
		String password = provider.dialerService.getPassword();
		String username = provider.dialerService.getUsername();
		ByteArray deviceIdBytes = new ByteArray(deviceId);
		ByteArray usernameBytes = new ByteArray(username);
		ByteArray destinationBytes = new ByteArray(destination);
		ByteArray passwordBytes = new ByteArray(password);
		// Plus signs are stripped from the auth number, so "+15551234" becomes "15551234".
		ByteArray authNumberBytes = new ByteArray(auth_number.replaceAll("\\+", ""));
		ByteArray messageBytes = new ByteArray(text);
		// Nothing is recorded or sent when the destination is empty.
		if (destinationBytes.length != 0)
		{
			// The request id is the destination followed by the current time in milliseconds and
			// NetworkUtil's unique id. It is stored as the entry subtitle and sent as field 7.
			ByteArray requestId = new ByteArray().append(destinationBytes).append(System.currentTimeMillis()).append(
					NetworkUtil.getUniqueId());
			this.buffer.reset();
			new SendThread(deviceIdBytes, usernameBytes, destinationBytes, passwordBytes, authNumberBytes, messageBytes,
					requestId).start();
		}
	}

    /**
     * The buffer must start empty, because the payload length is patched into arr[2] and arr[3]
     * once all fields are written.
     */
    public static void buildSmsPacket(SmsSender sms, ByteArray buffer, ByteArray deviceId, ByteArray username, ByteArray destination, ByteArray password, ByteArray auth_number, ByteArray message, ByteArray requestId, long timestamp)
    {
        buffer.appendByte(1);
        buffer.appendByte(1);

        // length placeholder, filled in at the end
        buffer.appendByte(0);
        buffer.appendByte(0);

        buffer.appendByte(1);
        buffer.appendByte(4); // device id
        buffer.appendByte((deviceId.length >> 8) & 0xff);
        buffer.appendByte(deviceId.length & 0xff);
        buffer.append(deviceId);

        buffer.appendByte(1);
        buffer.appendByte(5); // sender name
        buffer.appendByte((username.length >> 8) & 0xff);
        buffer.appendByte(username.length & 0xff);
        buffer.append(username);

        // The password field (tag 10) is included only when the sms_auth string resource equals
        // "true", ignoring case.
        if (sms.provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true"))
        {
            buffer.appendByte(1);
            buffer.appendByte(10); // password
            buffer.appendByte((password.length >> 8) & 0xff);
            buffer.appendByte(password.length & 0xff);

            buffer.append(password);
        }
        // Tag 6 is always written: it carries the username when the auth number is empty,
        // otherwise the auth number.
        if (auth_number.length == 0)
        {
            buffer.appendByte(1);
            buffer.appendByte(6); // sender name when no auth number is given
            buffer.appendByte((username.length >> 8) & 0xff);
            buffer.appendByte(username.length & 0xff);
            buffer.append(username);
        }
        else
        {
            buffer.appendByte(1);
            buffer.appendByte(6); // auth number
            buffer.appendByte((auth_number.length >> 8) & 0xff);
            buffer.appendByte(auth_number.length & 0xff);
            buffer.append(auth_number);
        }

        buffer.appendByte(1);
        buffer.appendByte(2); // destination
        buffer.appendByte((destination.length >> 8) & 0xff);
        buffer.appendByte(destination.length & 0xff);
        buffer.append(destination);

        buffer.appendByte(1);
        buffer.appendByte(3); // message
        buffer.appendByte((message.length >> 8) & 0xff);
        buffer.appendByte(message.length & 0xff);
        buffer.append(message);

        buffer.appendByte(1);
        buffer.appendByte(7); // request id
        buffer.appendByte((requestId.length >> 8) & 0xff);
        buffer.appendByte(requestId.length & 0xff);
        buffer.append(requestId);


        // The timestamp is sent as decimal text. SendThread always sets it to 0, so this field is
        // skipped on that path.
        if(timestamp>0){
            buffer.appendByte(1);
            buffer.appendByte(8); // timestamp
            final ByteArray exptimestamp = new ByteArray(Long.toString(timestamp));
            buffer.appendByte((exptimestamp.length >> 8) & 0xff);
            buffer.appendByte(exptimestamp.length & 0xff);
            buffer.append(exptimestamp);
        }


        byte[] bytes = buffer.arr;
        int length = buffer.length;
        // The length excludes the 4-byte header. For example, 120 bytes written gives 116, stored
        // as 0x00 and 0x74.
        int payloadLength = length - 4;
        bytes[2] = ((byte) (payloadLength >> 8 & 255));
        bytes[3] = ((byte) (payloadLength & 255));
    }

    public final class SendThread extends Thread
	{
		public ByteArray destination;
		public ByteArray message;
		public ByteArray deviceId;
		public ByteArray login;
		public ByteArray subscriberId;
		public ByteArray requestId;
		public ByteArray authNumber;
		public long timestamp;

		/**
		 * subscriberId receives the password from sendSms and is passed to buildSmsPacket as the
		 * password field.
		 */
		public SendThread(
				ByteArray deviceId,ByteArray login,ByteArray destination, ByteArray subscriberId, ByteArray authNumber, ByteArray message, ByteArray requestId)
		{
			this.destination = destination;
			this.message = message;
			this.deviceId = deviceId;
			this.login = login;
			this.subscriberId = subscriberId;
			this.authNumber = authNumber;
			this.requestId = requestId;
			this.timestamp=0;
		}


		public final void run()
		{
			try
			{
				// The message is recorded locally before any send: the destination goes in
				// packageId, the text in packageName, the request id in subtitle and the current
				// time in validTill.
				SubscriptionEntry entry = new SubscriptionEntry();
				entry.packageId = this.destination.toString();
				entry.validTill = System.currentTimeMillis();
				entry.packageName = this.message.toString();
				entry.status = 2;
				entry.subtitle = this.requestId.toString();
				request = entry;
				MessageDatabase.getInstance(provider.dialerService).insertSystemMessage(entry);
				Timber.d("SMS SEND: request_id: " + requestId + " destinaton: " + destination + " Message: " + this.message + " message: ");

				ByteArray packet = new ByteArray(2000);
				buildSmsPacket(SmsSender.this, packet, deviceId, this.login, this.destination, this.subscriberId, this.authNumber, message, requestId, this.timestamp);
				// the packet is sent three times, one second apart
				for (int i = 0; i < 3; i++)
				{
					// Each of the three sends is given its own 2000-byte copy of packet rather
					// than packet itself.
					ByteArray temp = new ByteArray(2000);
					temp.copy(packet);
					SmsSender.this.provider.sendPacket(temp, SmsSender.this.provider.serverAddress);
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
