/*
 * Opens a named SQLite database at schema version 18 and builds or migrates its tables through one
 * numbered sequence of migration steps. onCreate and onUpgrade share that sequence: a new database
 * replays it from step 1, and an existing one resumes from its stored version, so later steps can
 * rely on tables and columns made by earlier ones. The version field and the constant passed to
 * the superclass must stay equal, because the framework compares the stored version with the
 * constant while onCreate migrates up to the field. clearAllTables empties most data tables but
 * leaves the schema and stored version alone.
 */
package messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public final class MessagesDbHelper extends SQLiteOpenHelper {

    /**
     * Target schema version; onCreate migrates up to this value, while the framework decides
     * whether to call onUpgrade from the literal 18 given to super, so both must change together
     * when a step is added.
     */
    public int version = 18;

    /**
     * The name is the database file name; the null factory gives default cursors, and version 18
     * is compared with the stored version whenever the database is first opened.
     */
    public MessagesDbHelper(Context context, String name) {
        super(context, name, null, 18);
    }

    @SuppressLint("NewApi")
    @Override
    public String getDatabaseName() {
        // Returns the name given to the constructor unchanged.
        return super.getDatabaseName();
    }

    @Override
    public void finalize() throws Throwable {
        // Closes any database this helper still holds open before the superclass finalizer runs.
        this.close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.i("onCreate: newVersion: " + version);
        // Under the framework path the stored version is 0 here, so this branch runs and the
        // schema comes only from the migration steps, never from separate create statements.
        if (db.getVersion() == 0) {
            Timber.i(
                    "onCreate user is using a very old version... he needs to upgrade to the"
                            + " latest"
                            + " version");
            // Replays steps 1 to 18 in order, so a new install and an upgraded one end with the
            // same tables, columns and defaults.
            onUpgrade(db, 0, version);
        }
    }

    /**
     * Applies every migration step between the stored version and the new version, one at a time,
     * storing the reached version after each step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the framework calls this, it runs inside one transaction with the final version
        // write, so a failing step leaves the database at its previous version.
        Timber.i("onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);

        // Equal or lower versions do nothing; the framework sends downgrades to onDowngrade
        // instead, so this guard only matters for direct calls.
        if (newVersion > oldVersion) {
            // The loop has no update clause because the switch pre-increments; this local version
            // shadows the field. Example: oldVersion 15 and newVersion 18 run cases 16, 17 and 18
            // and store 16, 17 and 18 in turn.
            for (int version = oldVersion; version < newVersion; ) {
                // A number with no matching case, such as one above 18, runs no SQL but is still
                // stored by setVersion below.
                switch (++version) {
                    case 1:
                        Timber.i("migrating to version 1");
                        // Step 1 builds the base schema; IF NOT EXISTS lets these statements run
                        // against a database that already has the tables without failing.
                        db.execSQL(
                                "CREATE TABLE if not exists log (_id integer primary key autoincrement,"
                                        + "number text not null,type integer not null,call_type"
                                        + " integer default 0,call_rate real default"
                                        + " 0.0,is_video_call integer default 0,date integer"
                                        + " not null,duration integer not null)");

                        // callerid is the primary key, so a second row with the same callerid
                        // conflicts; received and messagecontent have no default and must always
                        // be supplied.
                        db.execSQL(
                                "CREATE TABLE if not exists messages(callerid text primary key,"
                                        + " _id integer default 100, filepath text default null,"
                                        + " number text not null,"
                                        + " messagetype integer not null default 2,"
                                        + " deliverystatus integer not null default 1,"
                                        + " date integer not null, messagecontent text not null,"
                                        + " notification integer, received integer not null,"
                                        + " editcount integer default 0,"
                                        + " futuresendtime integer default 0,"
                                        + " seentime integer default 0)");

                        db.execSQL(
                                "CREATE TABLE if not exists group_table(groupid text primary key,"
                                        + " groupname text, number text not null, creator integer"
                                        + " default 0, member integer default 1,"
                                        + " creator_number text default '',"
                                        + " group_type integer default 1)");

                        // Same layout as messages plus a required groupid, so group rows also need
                        // a callerid unique within this table.
                        db.execSQL(
                                "CREATE TABLE if not exists group_messages "
                                        + "(callerid text primary key, _id integer default 100, "
                                        + "filepath text default null, groupid text not null, "
                                        + "number text not null, messagetype integer not null"
                                        + " default 2, deliverystatus integer not null default 1, "
                                        + "date integer not null, messagecontent text not null, "
                                        + "notification integer, received integer not null, "
                                        + "editcount integer default 0, futuresendtime integer"
                                        + " default 0, seentime integer default 0)");

                        db.execSQL(
                                "CREATE TABLE if not exists recharge_table( _id integer primary"
                                        + " key autoincrement, amount text not null, currency_code"
                                        + " text not null, transaction_id text not null,"
                                        + " payment_method text not null, status integer not null,"
                                        + " refund_text text )");

                        db.execSQL(
                                "CREATE TABLE if not exists sms_log (_id integer primary"
                                        + " key autoincrement,number text not null,date integer"
                                        + " not null,content text not null,type integer not null)");

                        // Keyed by number, so each number has at most one subscriber row;
                        // presencestate defaults to 4 and isfavourite to 0.
                        db.execSQL(
                                "CREATE TABLE if not exists subscriber(_id integer, number text "
                                        + "primary key not null, name text, lookup_key text not "
                                        + "null, presencestate integer not null default 4, "
                                        + "presencenote text, subscriberimagehash text, "
                                        + "last_online_time integer default 0, isfavourite "
                                        + "integer not null default 0)");

                        // lookup_key is unique, while number is not, so one number can map to
                        // several lookup keys.
                        db.execSQL(
                                "CREATE TABLE if not exists subscriber_lookup_table( _id integer "
                                        + "primary key autoincrement, number text not null, "
                                        + "lookup_key text unique )");

                        db.execSQL(
                                "CREATE TABLE if not exists topuplog (_id integer primary key "
                                        + "autoincrement,topupid integer not null,number text not "
                                        + "null,amount text not null default 0,status "
                                        + "integer not null,date integer not null)");
                        break;

                    case 2:
                        Timber.i("migrating to version 2");
                        db.execSQL(
                                "create table if not exists contacts(_id integer primary"
                                        + " key autoincrement, number text not null, name text,"
                                        + " lookup_key text not null, contact_id text not null,"
                                        + " photo_uri text default null,"
                                        + " processed_number text , is_favourite integer)");

                        // ADD COLUMN has no IF NOT EXISTS form, so each ALTER step can run only
                        // once per database; the per-step version write below is what keeps a step
                        // from repeating.
                        db.execSQL(
                                "ALTER TABLE log ADD COLUMN processed_number text default '';");
                        break;

                    case 3:
                        Timber.i("migrating to version 3");
                        db.execSQL("ALTER TABLE messages ADD COLUMN query_id text default null;");
                        db.execSQL(
                                "ALTER TABLE group_messages ADD COLUMN query_id text default"
                                        + " null;");
                        break;

                    case 4:
                        Timber.i("migrating to version 4");
                        // All package fields, including times, are stored as text.
                        db.execSQL(
                                "create table if not exists subscribed_packages(_id"
                                        + " integer primary key autoincrement,"
                                        + " package_id text ,"
                                        + " package_name text ,"
                                        + " package_value text,"
                                        + " package_activation_time text,"
                                        + " package_deactivation_time text,"
                                        + " group_id text,"
                                        + " thumbnail text,"
                                        + " valid_till text,"
                                        + " subtitle text ,"
                                        + " unused_balance text ,"
                                        + " available_minutes text)");
                        break;

                    case 5:
                        Timber.i("migrating to version 5");
                        db.execSQL(
                                "ALTER TABLE subscribed_packages ADD COLUMN"
                                        + " package_type text;");
                        db.execSQL(
                                "ALTER TABLE subscribed_packages ADD COLUMN"
                                        + " unused_minutes text;");
                        break;

                    case 6:
                        Timber.i("migrating to version 6");
                        // The number is the primary key, so each number appears once; _id is a
                        // plain column defaulting to 1, not an autoincrement key.
                        db.execSQL(
                                "create table if not exists block(_id"
                                        + " integer default 1,"
                                        + " number text primary key not null)");
                        break;

                    case 7:
                        Timber.i("migrating to version 7");
                        db.execSQL("ALTER TABLE log ADD COLUMN record_file_path text;");
                        db.execSQL(
                                "ALTER TABLE messages ADD COLUMN mime_type text default 'Unknown';");
                        db.execSQL(
                                "ALTER TABLE group_messages ADD COLUMN mime_type text default"
                                        + " 'Unknown';");
                        break;

                    case 8:
                        Timber.i("migrating to version 8");
                        // One row per number holding an integer expiry time.
                        db.execSQL(
                                "create table if not exists location_request_table( "
                                        + "number text primary key not null,"
                                        + "location_request_expire_time integer not null )");
                        break;

                    case 9:
                        Timber.i("migrating to version 9");
                        db.execSQL(
                                "create table if not exists message_history_time_table( "
                                        + "number text primary key not null,"
                                        + "time integer not null )");
                        break;

                    case 10:
                        Timber.i("migrating to version 10");
                        // The composite key allows one delivery and seen record per message
                        // callerid for each recipient number, so a group message can have several
                        // rows.
                        db.execSQL(
                                "create table if not exists message_status_table( " +
                                        "callerid text not null, " +
                                        "number text not null," +
                                        "delivery_time integer default 0," +
                                        "seen_time integer default 0," +
                                        "PRIMARY KEY (callerid, number) )");
                        break;

                    case 11:
                        // Existing subscriber rows get empty strings rather than null for the new
                        // key columns.
                        db.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_public_key text default '';");
                        db.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_seed text default '';");
                        break;

                    case 12:
                        db.execSQL("ALTER TABLE group_table ADD COLUMN buddy_public_key text default '';");
                        db.execSQL("ALTER TABLE group_table ADD COLUMN buddy_seed text default '';");
                        db.execSQL("ALTER TABLE group_table ADD COLUMN group_private_key text default '';");
                        db.execSQL("ALTER TABLE group_table ADD COLUMN is_encrypted_group integer default 0;");
                        // Rows that existed before this step become is_decrypted 1 and
                        // is_encrypted 0, the same defaults MessageEntry uses.
                        db.execSQL("ALTER TABLE messages ADD COLUMN is_decrypted integer default 1;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN is_decrypted integer default 1;");
                        db.execSQL("ALTER TABLE messages ADD COLUMN is_encrypted integer default 0;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN is_encrypted integer default 0;");
                        // Plain CREATE INDEX, so this statement fails if an index with this name
                        // already exists.
                        db.execSQL("CREATE INDEX number_subscriber ON subscriber(number);");
                        break;

                    case 13:
                        Timber.i("migrating to version 13");
                        db.execSQL(
                                "create table if not exists group_message_eligible_table( " +
                                        "callerid text primary key not null, " +
                                        " groupid text not null, " +
                                        " eligibleCount integer default 0)");
                        break;
                    case 14:
                        Timber.i("migrating to version 14");
                        // Direct and group message tables get the same four quote columns, all
                        // null until set.
                        db.execSQL("ALTER TABLE messages ADD COLUMN ocid text default null;");
                        db.execSQL("ALTER TABLE messages ADD COLUMN qcid text default null;");
                        db.execSQL("ALTER TABLE messages ADD COLUMN quote_preview_content text default null;");
                        db.execSQL("ALTER TABLE messages ADD COLUMN quote_from_user text default null;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN ocid text default null;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN qcid text default null;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_preview_content text default null;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_from_user text default null;");
                        break;
                    case 15:
                        Timber.i("migrating to version 15");
                        db.execSQL("ALTER TABLE messages ADD COLUMN quote_file_path text default null;");
                        db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_file_path text default null;");
                        break;
                    case 16:
                        Timber.i("migrating to version 16");
                        db.execSQL(
                                "ALTER TABLE group_table ADD COLUMN is_broadcast_group integer default 0");
                        db.execSQL(
                                "ALTER TABLE messages ADD COLUMN is_broadcast_message integer default 0");
                        break;
                    case 17:
                        Timber.i("migrating to version 17");
                        db.execSQL(
                                "ALTER TABLE messages ADD COLUMN groupid_for_multicast_map text default null");
                        break;
                    case 18:
                        Timber.i("migrating to version 18");
                        // Existing log rows get an empty string rather than null.
                        db.execSQL("ALTER TABLE log ADD COLUMN cdrId text default '';");
                        break;
                }
                // Runs after every step, so the stored version always names the last applied step;
                // on a run from 0 to 18 it writes 1, 2 and so on up to 18.
                db.setVersion(version);
            }
        }
    }

    /**
     * Deletes rows from twelve tables on the database passed in, not one opened by this helper;
     * contacts, block, location_request_table and message_history_time_table keep their rows, and
     * tables, columns and stored version stay.
     */
    public void clearAllTables(SQLiteDatabase messageDb) {
        // The statements run one by one with no transaction here, so if one throws, the rest are
        // skipped while earlier deletes stay applied.
        try {
            // The condition 1=1 matches every row, so each statement empties its table.
            messageDb.execSQL("DELETE FROM log where 1=1;");
            messageDb.execSQL("DELETE FROM sms_log where 1=1;");
            messageDb.execSQL("DELETE FROM subscriber where 1=1;");
            messageDb.execSQL("DELETE FROM messages where 1=1;");
            messageDb.execSQL("DELETE FROM group_messages where 1=1;");
            messageDb.execSQL("DELETE FROM subscriber_lookup_table where 1=1;");
            messageDb.execSQL("DELETE FROM group_table where 1=1;");
            messageDb.execSQL("DELETE FROM topuplog where 1=1;");
            messageDb.execSQL("DELETE FROM recharge_table where 1=1;");
            messageDb.execSQL("DELETE FROM subscribed_packages where 1=1;");
            messageDb.execSQL("DELETE FROM group_message_eligible_table where 1=1;");
            messageDb.execSQL("DELETE FROM message_status_table where 1=1;");
        } catch (Exception e){
            // The exception is only printed, not rethrown, so the caller cannot tell whether every
            // table was cleared.
            e.printStackTrace();
        }
    }
}
