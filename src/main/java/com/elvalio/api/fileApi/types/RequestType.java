/*
 * Tells a file API upload from a download.
 */
package com.elvalio.api.fileApi.types;

public enum RequestType {
    UPLOAD,
    DOWNLOAD
}
