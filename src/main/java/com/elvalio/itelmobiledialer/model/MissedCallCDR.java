/*
 * Gson maps JSON keys onto these private fields, renaming callerID to number, connectTimestamp to
 * callTime and call_cost to callCost.
 */
package com.elvalio.itelmobiledialer.model;

import com.google.gson.annotations.SerializedName;

public class MissedCallCDR {

    @SerializedName("cdrID")
    private String cdrID;

    @SerializedName("callerID")
    private String number;

    @SerializedName("connectTimestamp")
    private long callTime;

    @SerializedName("duration")
    private long duration;

    @SerializedName("callType")
    private int callType;

    @SerializedName("call_cost")
    private double callCost;
}
