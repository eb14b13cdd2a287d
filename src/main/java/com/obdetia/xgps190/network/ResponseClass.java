/*
 * Firmware lookup reply holding a result code, model, message and download URL, set by the
 * all-fields constructor or left at defaults by the no-argument one.
 */
package com.obdetia.xgps190.network;

public class ResponseClass {
    int result;
    String model;
    String message;
    String url;

    public String getModel() {
        return model;
    }

    public ResponseClass(int result, String model, String message, String url) {
        this.result = result;
        this.model = model;
        this.message = message;
        this.url = url;
    }

    public ResponseClass() {
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public int getResultCode() {
        return result;
    }
}
