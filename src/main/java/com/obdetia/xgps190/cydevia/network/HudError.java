package com.obdetia.xgps190.cydevia.network;

/**
 * Result of a request on the HUD link.
 */
public enum HudError {
    SUCCESS,
    BLUETOOTH_NOT_SUPPORTED,
    BLUETOOTH_DISABLED,
    INVALID_ADDRESS,
    ALREADY_CONNECTED,
    GATT_CONNECT_FAILED
}
