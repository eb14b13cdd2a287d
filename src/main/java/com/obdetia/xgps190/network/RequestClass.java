package com.obdetia.xgps190.network;

/**
 * The firmware-info request. Field names are the request's JSON keys.
 */
public class RequestClass {
    String model;
    String firmwareVersion;

    public RequestClass(String model, String firmwareVersion) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
    }
}
