package com.ixdevio.text_validation;

import android.widget.TextView;

import com.mobsandgeeks.saripaar.Rule;
import com.ixdevio.applications.BaseApplication;

/**
 * A rule too slow for the main thread (e.g. a server lookup), run by ErrorWrapper in the
 * background when its field loses focus. The result is the text to show as a success: the given
 * text when the rule passes, "" (nothing to show) when it fails.
 */
public class AsyncFocusChangeRule {
    private final Rule<TextView> rule;
    private final String successText;
    /**
     * Saripaar rules check a view, so the text is put into this one; it is made here, on the
     * main thread.
     */
    private final TextView scratchView;

    public AsyncFocusChangeRule(Rule<TextView> rule, String successText) {
        this.rule = rule;
        this.successText = successText;
        scratchView = new TextView(BaseApplication.getContext());
    }

    public synchronized String validate(String text) {
        scratchView.setText(text);
        return rule.isValid(scratchView) ? successText : "";
    }
}
