package androidx.appcompat.widget;

import android.database.DatabaseUtils;

import java.util.List;

/**
 * The app's own SQL helper (the package name is left from the shrinker, not appcompat's).
 */
public final class SqlInClause {

    /** " IN ('a','b')" with each value quoted and escaped; " IN ('')" for an empty list. */
    public static String forValues(List<String> values) {
        StringBuilder sb = new StringBuilder(" IN (");
        for (String value : values) {
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(value))).append(',');
        }
        if (values.isEmpty()) sb.append("''");
        else sb.setLength(sb.length() - 1);
        return sb.append(')').toString();
    }
}
