package com.elvalio.itelmobiledialer.testunit;

/**
 * The loader events that the lists report to TestEventTracker.
 */
public enum TestType {
    ALL_CONTACTS_LOADER, APP_CONTACTS_LOADER, BROADCAST_CHANGE_LOADER, BROADCAST_CHANGE_LOADER_salam,
    CALL_LOG_LOADER, FAVORITES_CONTACT_LOADER, SUBSCRIBER_LOADER
}
