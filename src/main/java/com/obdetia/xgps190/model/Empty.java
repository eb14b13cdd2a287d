/*
 * Holds a result code, message, download URL and model; the result code has no getter.
 */
package com.obdetia.xgps190.model;

public class Empty {
    int result;
    String message;
    String url;
    String model;

    public Empty() {

    }

    public String getURL() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getModel() {
        return model;
    }
}
