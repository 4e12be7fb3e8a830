/*
 * Models a contact built either from a bare phone number or from a cursor row whose columns depend
 * on the given ContactType. Database app rows take their name from DataCache.codeMap when it holds
 * the number, otherwise from the row, and fall back to the number itself. Equality and hashing
 * both hinge on the look up key.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.prefs.DataCache;
import app.prefs.UserPrefs;

import java.io.Serializable;

public class Contact implements Serializable{

    public enum ContactType {CONTACTS_CONTACTS_CONTACT, DATABASE_CONTACT_APP, DATABASE_CONTACT_NON_APP, ONLY_NUMBER}

    /**
     * Stays null for contacts made from a bare number, so equals never treats them as
     * device-contacts entries.
     */
    private ContactType contactType;
    public String phoneNumber;
    public String name;
    public String imageUri;
    public String lookUpKey = null;
    public String processedNumber;

    /**
     * phoneNumber must not be null, since equals is called on it; a number equal to
     * UserPrefs.getUsername() is named Myself, and any other number becomes its own name.
     */
    public Contact(String phoneNumber) {
        if (phoneNumber.equals(UserPrefs.getUsername()))
            this.name = "Myself";
        else
            this.name = phoneNumber;
        this.phoneNumber = phoneNumber;
        imageUri = null;
        lookUpKey = null;
    }

    public Contact(ContactType contactType, Cursor cursor ){
        // A null cursor returns at once, leaving every field, including contactType, null.
        if( cursor == null ) return;
        this.contactType = contactType;

        // Only DATABASE_CONTACT_APP and CONTACTS_CONTACTS_CONTACT read the cursor;
        // DATABASE_CONTACT_NON_APP and ONLY_NUMBER set nothing beyond contactType.
        if( contactType == ContactType.DATABASE_CONTACT_APP ){
            try {
                phoneNumber = cursor.getString( cursor.getColumnIndex( "processed_number" ) );

                if ( DataCache.codeMap.containsKey( phoneNumber) ) {
                    name = DataCache.codeMap.get( phoneNumber );
                }else{
                    name = cursor.getString( cursor.getColumnIndex( "name" ) );
                }

                // Covers both a null and an empty name: a blank name column for 555 gives the name
                // 555.
                if( TextUtils.isEmpty( name ) )
                    name = phoneNumber;

                imageUri = cursor.getString( cursor.getColumnIndex( "photo_uri" ) );
                lookUpKey = cursor.getString( cursor.getColumnIndex( "lookup_key" ) );
                processedNumber = cursor.getString( cursor.getColumnIndex( "processed_number" ) );
            } catch ( SQLException e ){
                e.printStackTrace();
            }
        } else if( contactType == ContactType.CONTACTS_CONTACTS_CONTACT ){
            // The number is an empty string rather than null, so equals still compares it;
            // processedNumber stays null.
            this.phoneNumber = "";
            name = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME ) );
            imageUri = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI ) );
            lookUpKey = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY ) );
        }
    }

    @Override
    public boolean equals( Object obj ) {
        boolean matchByLookUp = false;
        boolean matchByPhoneNumber = false;
        boolean isAppContactPresent = false;

        if( obj instanceof Contact){
            Contact receivedContact = (Contact) obj;

            if( this.lookUpKey != null && receivedContact.lookUpKey != null ){
                if( this.lookUpKey.equals( receivedContact.lookUpKey ) )
                    matchByLookUp = true;
            }

            if( this.phoneNumber != null && receivedContact.phoneNumber != null ){
                if( this.phoneNumber.equals( receivedContact.phoneNumber ) )
                    matchByPhoneNumber = true;
            }

            // For example, a device-contacts entry and a database entry both keyed k are equal
            // whatever their numbers, while two database entries keyed k are equal only if their
            // numbers also match.
            isAppContactPresent =   this.contactType == ContactType.CONTACTS_CONTACTS_CONTACT ||
                                    receivedContact.contactType == ContactType.CONTACTS_CONTACTS_CONTACT;
            // a device-contacts entry has no phone number, so the look up key alone decides
            if( matchByLookUp && ( isAppContactPresent || matchByPhoneNumber ) )
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equals always requires matching look up keys, so the key alone decides the hash
        return lookUpKey == null ? 0 : lookUpKey.hashCode();
    }

    @Override
    public String toString() {
        return  "Name : " + name +
                "\nPhone No : " + phoneNumber +
                "\nLook Up Key : " + lookUpKey +
                "\nImage Uri : " + imageUri;
    }
}
