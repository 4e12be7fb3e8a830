/*
 * Builds ByteArray values for SIP header names, request methods and SDP line prefixes once, when
 * the class loads. Some of them are exposed as static final fields so other code can match them
 * against SIP text or write them into it.
 */
package app.sip;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Initializes frequently-used SIP protocol byte constants.
 */

public final class SipConstants {
    /**
     * Start of a BYE request line, up to the URI scheme; the target URI follows directly.
     */
    public static final ByteArray byeRequestPrefix;
    public static final ByteArray inviteMethod;
    /**
     * Header name only; toSipHeader also includes the opening of a bracketed sip: URI.
     */
    public static final ByteArray toHeader;
    public static final ByteArray toSipHeader;
    /**
     * The leading space matches the form where a display name comes before the bracketed URI.
     */
    public static final ByteArray sipUriOpen;
    /**
     * Matches "Call-ID:"; callIdHeaderAlt holds the "Call-Id:" casing, so both spellings can be
     * looked for.
     */
    public static final ByteArray callIdHeader;
    /**
     * Ends with the colon and no space, as do toHeader, fromHeader, viaHeader and
     * maxForwardsHeader.
     */
    public static final ByteArray cseqHeader;
    /**
     * Parameter name with its equals sign, as in a tag on a From or To header.
     */
    public static final ByteArray tagParam;
    /**
     * Separates the user part from the host in a SIP URI.
     */
    public static final ByteArray atSign;
    public static final ByteArray callIdHeaderAlt;
    /**
     * SDP media line for a message session, including the space before the port.
     */
    public static final ByteArray messagePrefix;
    public static final ByteArray fromHeader;
    /**
     * A single colon, as between host and port or between a header name and its value.
     */
    public static final ByteArray colon;
    public static final ByteArray viaHeader;
    /**
     * Ends with a space, unlike the other header names here, so the route value follows it
     * directly.
     */
    public static final ByteArray routeHeader;
    public static final ByteArray maxForwardsHeader;
    /**
     * SDP connection line prefix; the IPv4 address follows the trailing space.
     */
    public static final ByteArray sdpConnectionPrefix;

    static {
        new ByteArray("STUN2=");
        new ByteArray("SIP/2.0");
        new ByteArray("SIP/2.0 ");
        cseqHeader = new ByteArray("CSeq:");
        new ByteArray("REGISTER");
        inviteMethod = new ByteArray("INVITE");
        toHeader = new ByteArray("To:");
        new ByteArray("<sip:");
        sipUriOpen = new ByteArray(" <sip:");
        tagParam = new ByteArray("tag=");
        atSign = new ByteArray("@");
        new ByteArray("*");
        callIdHeader = new ByteArray("Call-ID:");
        new ByteArray("Call-ID: ");
        callIdHeaderAlt = new ByteArray("Call-Id:");
        new ByteArray("Record-Route: ");
        new ByteArray("BYE");
        new ByteArray("CANCEL");
        new ByteArray("PUBLISH");
        new ByteArray("SIP-ETag:");
        new ByteArray("Expires:");
        new ByteArray("X-iTelSwitchPlusProfilePicture");
        new ByteArray("hash:");
        new ByteArray("SUBSCRIBE");
        new ByteArray("Event: Group Chat");
        toSipHeader = new ByteArray("To: <sip:");
        new ByteArray("X-iTelSwitchPlusAdditionalToList: ");
        new ByteArray("INFO");
        new ByteArray("UPDATE");
        new ByteArray("MESSAGE");
        new ByteArray("m=message");
        messagePrefix = new ByteArray("m=message ");
        fromHeader = new ByteArray("From:");
        colon = new ByteArray(":");
        new ByteArray(">");
        new ByteArray(";");
        new ByteArray("Contact:");
        new ByteArray("NOTIFY");
        new ByteArray("Event: ");
        new ByteArray("Content-Type: ");
        new ByteArray("Subscription-State: ");
        new ByteArray("<icon>");
        new ByteArray("presence");
        new ByteArray("application/pidf+xml");
        new ByteArray("<note>");
        new ByteArray("</note>");
        new ByteArray("<im:im>");
        new ByteArray("</im:im>");
        new ByteArray("<basic>");
        new ByteArray("</basic>");
        new ByteArray("<contact priority=\"1\">>");
        new ByteArray("</contact>");
        new ByteArray("open");
        new ByteArray("closed");
        new ByteArray("X-Member-Status: 1");
        new ByteArray("X-Member-Status: 0");
        new ByteArray("Expires:0");
        new ByteArray("ACK");
        new ByteArray("OPTIONS");
        new ByteArray("Reason: SIP");
        new ByteArray("X-iTelSwitchPlus: Rate=");
        new ByteArray("realm=");
        new ByteArray("opaque=");
        new ByteArray("nonce=");
        new ByteArray("qop=");
        new ByteArray("branch=");
        byeRequestPrefix = new ByteArray("BYE sip:");
        new ByteArray("CANCEL sip:");
        viaHeader = new ByteArray("Via:");
        maxForwardsHeader = new ByteArray("Max-Forwards:");
        routeHeader = new ByteArray("Route: ");
        new ByteArray("Min-Expires: ");
        new ByteArray("Expires: ");
        new ByteArray("expires=");
        new ByteArray("Total-Limit=");
        new ByteArray("Currency=");
        new ByteArray("PortaBilling:");
        new ByteArray("available-funds:");
        new ByteArray("Balance:");
        sdpConnectionPrefix = new ByteArray("c=IN IP4 ");
        new ByteArray("m=audio ");
        new ByteArray("a=rtpmap:96 telephone-event/8000");
        new ByteArray("m=video ");
        new ByteArray("h264/90000");
        new ByteArray("h263-1998/90000");
        new ByteArray("h263/90000");
        new ByteArray("Rate=");
        new ByteArray("iTelSwitchPlus:");
        new ByteArray("Timestamp: ");
        new ByteArray("Event: uninstalled");
    }
}
