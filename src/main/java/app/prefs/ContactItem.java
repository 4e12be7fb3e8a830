/*
 * Plain mutable holder for a contact's name, photo, number and label.
 */
package app.prefs;

import android.graphics.Bitmap;

public final class ContactItem
{
    public String name;
    public Bitmap photo;
    public String number;
    public String label;

    public ContactItem()
    {
    }
}
