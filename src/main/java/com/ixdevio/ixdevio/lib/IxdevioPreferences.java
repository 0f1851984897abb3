package com.ixdevio.ixdevio.lib;

public final class IxdevioPreferences {
    /**
     * The one instance, made on first use.
     */
    private static IxdevioPreferences _prefs;
    public static IxdevioPreferences getInstance(){
        if (_prefs == null)
            _prefs = new IxdevioPreferences();
        return _prefs;
    }

    private IxdevioPreferences(){
    }
}
