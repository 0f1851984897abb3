package com.ixdevio.text_validation;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ErrorWrapper of each checked field of a form, so the whole form can be checked at
 * once and a server's error can be shown under the field it names.
 */
public class MyValidator {
    private final List<ErrorWrapper> wrappers = new ArrayList<ErrorWrapper>();

    /**
     * Wraps the field; its input is trimmed before the rules run. newStyle shows messages as text
     * only, without changing the field's background.
     */
    public ErrorWrapper getAWrapper(TextView field, TextView errorView, boolean newStyle) {
        ErrorWrapper wrapper = new ErrorWrapper(field, errorView, true, newStyle);
        wrappers.add(wrapper);
        return wrapper;
    }

    /**
     * Every field is checked, so each one shows its own error; true only when all pass.
     */
    public boolean validateAll() {
        boolean allValid = true;
        for (ErrorWrapper wrapper : wrappers) {
            allValid = wrapper.validate() && allValid;
        }
        return allValid;
    }

    public void setErrorOnView(TextView field, String message) {
        for (ErrorWrapper wrapper : wrappers) {
            if (wrapper.view == field) {
                wrapper.setError(message);
            }
        }
    }
}
