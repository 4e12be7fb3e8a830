package com.elvalio.api.fileApi;

/** How ApiClient sends the form fields: appended to the URL or as a form body. */
public enum FormDataType {
    URL_PARAM,
    BODY_FORM_DATA
}
