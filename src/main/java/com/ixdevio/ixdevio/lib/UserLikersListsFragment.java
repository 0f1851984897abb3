package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevio.stuff_from_passport_lib.model.PageableList;

/**
 * User list of the people who like a node, paged from the likers url.
 */
public class UserLikersListsFragment extends UserListFragment {
    static final String URL_EXTRA = "url_extra";

    public static UserLikersListsFragment newInstance(String url) {
        UserLikersListsFragment f = new UserLikersListsFragment();

        Bundle args = new Bundle();
        args.putString(URL_EXTRA, url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        users = new PageableList(getArguments().getString(URL_EXTRA));
    }

    /**
     * Paging starts once the list exists: startPaging puts its adapter on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        startPaging(UserListAdapterPaging.ACCEPT_HEADER_LIKERS);
        return rootView;
    }
}
