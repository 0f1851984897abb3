package com.ixdevio.ixdevio.lib;

public final class IxdevioPreferences {
    /**
     * getInstance is an instance method, so _prefs caches per object.
     */
    private IxdevioPreferences _prefs;
    public IxdevioPreferences getInstance(){
        if (_prefs == null)
            _prefs = new IxdevioPreferences();
        return _prefs;
    }

    private IxdevioPreferences(){
    }
}
