/*
 * Copies one call-log row from a database Cursor into public fields. Every column is looked up by
 * name on the cursor's current row. The caller must position the cursor on a row before
 * constructing an entry, and that row must carry all the named columns.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;

public class CallLogSingleEntry {

    public int id;
    public int callLogType;
    public int callType;
    public boolean isVideoCall;
    public int callDuration;
    public long time;
    public double callRate;
    public String number;
    public String name;
    public String imagePath;
    public String lookUpKey;
    public String keyNumber;
    public String subscribedNumber;

    public CallLogSingleEntry( Cursor cursor){
        int id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
        String number = cursor.getString( cursor.getColumnIndex( "number" ) );
        String name = cursor.getString( cursor.getColumnIndex( "name" ) );
        String imagePath = cursor.getString( cursor.getColumnIndex( "photo_uri" ) );
        String lookUpKey = cursor.getString( cursor.getColumnIndex( "lookup_key" ) );
        // keyNumber reads the same number column as number, so the two start out equal.
        String keyNumber = cursor.getString( cursor.getColumnIndex( "number" ) );
        int callLogType = cursor.getInt( cursor.getColumnIndex( "type" ) );
        long time = cursor.getLong( cursor.getColumnIndex( "date" ) );
        // Any non-zero stored value, such as 1, marks a video call; 0 leaves it false.
        boolean isVideoCall = cursor.getInt( cursor.getColumnIndex( "is_video_call" ) ) != 0;
        int callType = cursor.getInt( cursor.getColumnIndex( "call_type" ) );
        double callRate = cursor.getDouble( cursor.getColumnIndex( "call_rate" ) );
        int callDuration = cursor.getInt( cursor.getColumnIndex( "duration" ) );
        String subscribedNumber = cursor.getString( cursor.getColumnIndex( "subscribed_number" ) );

        // All values are read into locals before any field is assigned, so a read that throws
        // leaves no field set.
        this.id = id;
        this.callLogType = callLogType;
        this.callType = callType;
        this.callDuration = callDuration;
        this.time = time;
        this.isVideoCall = isVideoCall;
        this.callRate = callRate;
        this.number = number;
        this.name = name;
        this.imagePath = imagePath;
        this.lookUpKey = lookUpKey;
        this.keyNumber = keyNumber;
        this.subscribedNumber = subscribedNumber;
    }
}
