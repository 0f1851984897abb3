/*
 * Keeps a static handle to the running Application, set in onCreate, so code lacking a Context can
 * reach it.
 */
package com.ixdevio.stuff_from_passport_lib.api;

import android.app.Application;

public class PassportApplication extends Application {
    private static PassportApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PassportApplication getContext() {
        return instance;
    }
}
