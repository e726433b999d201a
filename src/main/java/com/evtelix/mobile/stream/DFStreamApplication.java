/*
 * Keeps a static reference to the running Application, set in onCreate, so getInstance returns
 * null until the framework has created it.
 */
package com.evtelix.mobile.stream;

import android.app.Application;

public class DFStreamApplication extends Application {

    private static DFStreamApplication sInstance;

    public static DFStreamApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
    }

}
