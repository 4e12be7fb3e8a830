/*
 * Enumerates content kinds a Message stores in its mimeType field.
 */
package com.elvalio.itelmobiledialer.model;

public enum MimeType {
    Audio,
    Video,
    Image,
    Document,
    Contact,
    Link,
    Unknown,
    Location,
    LocationRequest,
    Call,
    Dummy
}
