/*
 * Keeps the most recently created instance in a static field for other classes to read.
 */
package com.garlalor.divestudio;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher activity. BleBridge reaches Android through the running instance.
 */
public class MainActivity extends Activity {

    /**
     * Volatile, so a thread other than the main one reads the latest instance.
     */
    private static volatile MainActivity sInstance;

    public static MainActivity getInstance() { return sInstance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared only when still current, so destroying an older instance never erases a newer
        // one.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
}
