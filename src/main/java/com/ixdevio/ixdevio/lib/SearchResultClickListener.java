/*
 * Opens a search result when a row is tapped, looking up the entry by position in the fragment's
 * items list. A "user" entry starts UserProfileActivity with its uuid extra. A "pod" entry
 * launches NodeLauncherActivity with just that scid at index 0. Any other type, including a null
 * type, which the literal-first equals calls let fall through, does nothing.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixdevio.model.node.NodeLauncherActivity;

class SearchResultClickListener implements AdapterView.OnItemClickListener {

    final SearchResultsActivity_new.SearchResultsFragment fragment;

    SearchResultClickListener(SearchResultsActivity_new.SearchResultsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if ("user".equals(fragment.items.get(position).getType())) {
            Intent i = new Intent(fragment.getActivity(), UserProfileActivity.class);
            i.putExtra("uuid", fragment.items.get(position).getItemUuid());
            fragment.startActivity(i);
        }
        else if ("pod".equals(fragment.items.get(position).getType())) {
            NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
            launcher.addScid(fragment.items.get(position).getScid());
            launcher.setStartingIndex(0);
            launcher.launch(fragment.getActivity());
        }
    }
}
