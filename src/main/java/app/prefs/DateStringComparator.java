/*
 * Raw Comparator whose elements are themselves instances of this class, each carrying a timestamp,
 * name, number and type. compare parses both timestamps with the dd-MM-yyyy HH:mm:ss pattern and
 * sorts parsed entries before unparsable ones.
 */
package app.prefs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class DateStringComparator implements Comparator {
    public String timestamp;
    public String name;
    public String number;
    public String type;

    public DateStringComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        // Any element that is not a DateStringComparator makes these casts throw
        // ClassCastException.
        DateStringComparator first = (DateStringComparator) obj;
        DateStringComparator second = (DateStringComparator) obj1;
        String s = first.timestamp;
        Date date = null;
        // A fresh SimpleDateFormat is built for each parse, so no formatter state is shared
        // between calls.
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date firstDate;
        try {
            firstDate = format.parse(s);
        } catch (ParseException parseexception) {
            parseexception.printStackTrace();
            firstDate = null;
        }
        String ss = second.timestamp;
        DateFormat secondFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            date = secondFormat.parse(ss);
        } catch (ParseException parseexception1) {
            parseexception1.printStackTrace();
        }
        if (firstDate != null) {
            if (date != null) {
                // newest first
                return date.compareTo(firstDate);
            } else {
                // entries without a valid timestamp go last
                return -1;
            }
        } else {
            // Two unparsable timestamps compare equal, and an unparsable first sorts after a
            // parsed second. Example: first 01-02-2020 and second 03-02-2020 returns a negative
            // value, so the later 03-02 entry sorts ahead.
            return date == null ? 0 : 1;
        }
    }
}
