package com.elvalio.api.fileApi;

/** Why a file API upload or download could not be made. */
public final class FileApiError {
    public final String message;

    public FileApiError(String message) {
        this.message = message;
    }
}
