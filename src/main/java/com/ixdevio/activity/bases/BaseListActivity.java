package com.ixdevio.activity.bases;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A screen whose current layout may hold a list with the id android.R.id.list. Unlike
 * android.app.ListActivity, other layouts without that list may be set too.
 */
public abstract class BaseListActivity extends ActivityBasedIxdevioActivity {

    /**
     * Puts the adapter on the current layout's list and reports taps on it to onListItemClick.
     */
    public void setListAdapter(ListAdapter adapter) {
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
