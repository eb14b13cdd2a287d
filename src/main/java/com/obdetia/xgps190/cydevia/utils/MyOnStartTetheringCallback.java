/*
 * Callback contract with one hook for a tethering start that succeeded and one for a start that
 * failed.
 */
package com.obdetia.xgps190.cydevia.utils;

public abstract class MyOnStartTetheringCallback {
    public abstract void onTetheringStarted();
    public abstract void onTetheringFailed();
}
