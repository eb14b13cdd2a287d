package com.obdetia.xgps190.network;

/**
 @model model name
 @system_version HUD system firmware version
 @ble_version HUD BLE firmware version
 @url firmware download URL
 @size file size
 */
public class ResponseHudClass {
    /**
     * Snake-case names must match the response keys, so renaming a field breaks deserialization.
     * The getters expose camel-case names.
     */
    String model;
    String system_version;
    String ble_version;
    String url;
    /**
     * Stays 0 when the response omits it.
     */
    int size;

    public ResponseHudClass(String model,
                            String system_version,
                            String ble_version,
                            String url,
                            int size) {
        this.model = model;
        this.system_version = system_version;
        this.ble_version = ble_version;
        this.url = url;
        this.size = size;
    }

    public ResponseHudClass() {
    }

    public String getUrl() {
        return url;
    }

    public String getSystemVersion() {
        return system_version;
    }

    public String getBleVersion() {
        return ble_version;
    }

    public int getSize() {
        return size;
    }
}
