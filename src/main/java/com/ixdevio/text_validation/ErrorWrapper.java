/*
 * Attaches validation feedback to one TextView and shows its messages in a separate message view.
 * Rules added with addRule run in order in validate(), and the first failure is shown through
 * setError. When the field loses focus, validate() runs. If every rule passes and an async rule is
 * set, that rule runs on an AsyncTask, and a non-empty result is shown through setSuccess, but
 * only if the text has not changed since the check. Any later edit clears a shown message.
 * newStyle chooses between only restyling the message view and also swapping the field's
 * background drawable.
 */
package com.ixdevio.text_validation;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.Rule;
import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorWrapper {

    /**
     * When true, only the message view changes. When false, the field's background drawable is
     * also swapped for the normal, error or success state.
     */
    private final boolean newStyle;
    final TextView view;
    private final boolean trim;
    private final TextView errorView;

    AsyncFocusChangeRule asyncFocusChangeRule = null;

    public void setAsyncFocusChangeRule(AsyncFocusChangeRule asyncFocusChangeRule) {
        this.asyncFocusChangeRule = asyncFocusChangeRule;
    }

    private List<Rule<TextView>> rules = new ArrayList<>();

    /**
     * Set by setSuccess and setError and cleared by clearError. The text watcher reads it so that
     * clearError runs only when a message is actually showing.
     */
    private boolean errorWasSet = false;

    public ErrorWrapper(TextView inView, TextView inErrorView, boolean inTrim, boolean inNewStyle) {
        view = inView;
        errorView = inErrorView;
        trim = inTrim;
        newStyle = inNewStyle;

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // validate() is evaluated first, so the async rule runs only after every local
                    // rule has passed. When a local rule fails, its error is already on screen and
                    // no background work starts.
                    if (validate() && asyncFocusChangeRule != null) {
                        new AsyncTask<Void, Void, Void>() {
                            String message = "";
                            // the text checked, so a result for text since changed is not shown
                            final String text = view.getText().toString();

                            @Override
                            protected Void doInBackground(Void... params) {

                                // Runs off the main thread, so the async rule may block, for
                                // example on a network request, but it must not touch views.
                                message = asyncFocusChangeRule.validate(text);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // Runs on the main thread. An empty message means nothing is
                                // shown.
                                if (!message.isEmpty() && text.equals(view.getText().toString())) {
                                    setSuccess(message);
                                }
                            }
                        }.execute();
                    }
                }
            }
        });

        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // validate() with trim calls setText, which also triggers this callback. A message
                // from an earlier check is therefore cleared before the rules run again.
                if (errorWasSet) {
                    clearError();
                }
            }
        });

    }

    public void addRule(Rule<TextView> rule) {
        rules.add(rule);
    }

    public void setSuccess(String msg) {
        if (newStyle) {
            errorWasSet = true;
            errorView.setText(msg);
            errorView.setTextColor(Color.parseColor("#FF61AE23"));
            errorView.setVisibility(View.VISIBLE);
        } else {
            // The left padding is read first because setting a background drawable can replace the
            // view's padding with the drawable's own padding. Left padding is then restored and
            // the other three sides are set to 0.
            int origPaddingL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_available_username);
            view.setPadding(origPaddingL, 0, 0, 0);

            errorWasSet = true;
            errorView.setText(msg);
            errorView.setTextColor(Color.parseColor("#FF61AE23"));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void setError(String errMsg) {
        if (newStyle) {
            errorWasSet = true;
            errorView.setText(errMsg);
            errorView.setTextColor(Color.parseColor("#000000"));
            errorView.setVisibility(View.VISIBLE);
        } else {
            int origPaddingL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_error);
            view.setPadding(origPaddingL, 0, 0, 0);

            errorWasSet = true;
            errorView.setText(errMsg);
            errorView.setTextColor(Color.parseColor("#000000"));
            errorView.setVisibility(View.VISIBLE);
        }
    }




    public void clearError() {
        if (newStyle) {
            errorView.setVisibility(View.GONE);
            errorWasSet = false;
        } else {
            int origPaddingL = view.getPaddingLeft();
            view.setBackgroundResource(R.drawable.custom_field_normal);
            view.setPadding(origPaddingL, 0, 0, 0);

            errorView.setVisibility(View.GONE);
            errorWasSet = false;
        }
    }


    public boolean validate() {

        // The trimmed text is written back into the view, so the rules and any later reader of the
        // field see it without surrounding whitespace.
        if (trim) {
            view.setText(view.getText().toString().trim());
        }

        // Rules run in the order they were added and stop at the first failure, so at most one
        // message shows. With no rules, validate returns true.
        for (Rule<TextView> r : rules) {
            if (!r.isValid(view)) {
                setError(r.getFailureMessage());
                return false;
            }
        }
        return true;

    }
}
