/*
 * Holds a display text together with a RateCallback in two public, mutable fields.
 */
package app.dialer.listeners;

import ratelookup.RateCallback;

public final class ContactPair {
    public String text;
    public RateCallback contact;

    public ContactPair(String text, RateCallback contact) {
        this.text = text;
        this.contact = contact;
    }
}
