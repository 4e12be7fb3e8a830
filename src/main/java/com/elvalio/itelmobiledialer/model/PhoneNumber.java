/*
 * Wraps a phone number string whose type is always set to Home. Equality compares only the number
 * string, and hashCode hashes the same string, giving 0 for null, so equal numbers share a hash.
 */
package com.elvalio.itelmobiledialer.model;

public class PhoneNumber {

    public enum PhoneNumberType{Mobile, Work, Home, Main, Other}

    private String phoneNo;
    private PhoneNumberType phoneNumberType;

    public PhoneNumber(String phoneNo) {
        this.phoneNo = phoneNo;
        this.phoneNumberType = PhoneNumberType.Home;
    }

    @Override
    public final boolean equals( Object obj ) {
        if( obj instanceof PhoneNumber){
            PhoneNumber n = (PhoneNumber) obj;
            return phoneNo.equals( n.phoneNo );
        }else{
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return phoneNo == null ? 0 : phoneNo.hashCode();
    }

    public final String getPhoneNo() {
        return phoneNo;
    }
}
