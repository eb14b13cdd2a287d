package com.obdetia.xgps190.cydevia.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Supplies WiFiApManager with a class usable as the hidden ConnectivityManager.OnStartTetheringCallback.
 * Instances of that class, built by reflection with an int constructor, forward the tethering result
 * to the MyOnStartTetheringCallback given here.
 */
public class CallbackMaker {
    private static volatile MyOnStartTetheringCallback sCallback;

    public CallbackMaker(Context context, MyOnStartTetheringCallback callback) {
        sCallback = callback;
    }

    public Class<?> getCallBackClass() {
        return TetheringCallback.class;
    }

    static class TetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
        TetheringCallback(int id) {
        }

        @Override
        public void onTetheringStarted() {
            MyOnStartTetheringCallback callback = sCallback;
            if (callback != null)
                callback.onTetheringStarted();
        }

        @Override
        public void onTetheringFailed() {
            MyOnStartTetheringCallback callback = sCallback;
            if (callback != null)
                callback.onTetheringFailed();
        }
    }
}
