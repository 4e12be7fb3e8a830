/*
 * Mutable holder for one subscribed package's id, name, validTill time, status and subtitle.
 */
package messaging;

public final class SubscriptionEntry {

    public String packageId;
    public String packageName;
    public long validTill;
    public short status = 1;
    public String subtitle;
}
