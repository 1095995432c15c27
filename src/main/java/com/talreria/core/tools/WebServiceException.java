package com.talreria.core.tools;

import java.util.HashMap;

/**
 * An error answer of the content service: a plist whose top dict has an "ErrorCode".
 */
public class WebServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebServiceException(HashMap<String, ?> data) {
        super("Web service error " + data.get("ErrorCode") + (data.get("ErrorMessage") == null ? "" : ": " + data.get("ErrorMessage")));
    }
}
