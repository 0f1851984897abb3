/*
 * Shows a static placeholder screen: a POD-type header bar chosen before the base onCreate runs,
 * an empty view with the coming-soon text, and the unsupported-module-type title.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.views.HeaderBarView;

public class ComingSoonActvity extends ActivityBasedIxdevioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        headerBarType = HeaderBarView.HeaderBarTypes.POD;
        super.onCreate(savedInstanceState);
        setEmptyView(R.string.coming_soon);
        setTitle(getString(R.string.unsupported_module_type_title));
    }
}
