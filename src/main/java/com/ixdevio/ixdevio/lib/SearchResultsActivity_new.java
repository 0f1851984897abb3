/*
 * Hosts SearchResultsFragment, which takes a query from its text box and pages through the search
 * API. Each page's URL is built by PassportServer and sent on the VolleyBall queue. Results are
 * appended to items and shown by ResultsAdapter. A scroll to the end asks for the next page only
 * while the last page was full and no request is running. The fields searched, page, morePages and
 * loading carry this state between the scroll listener and the response callbacks. Answers for an
 * earlier query are recognised by comparing query strings, and are dropped.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.SearchItem;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches pods and people. A tap on a result opens the pod or the profile.
 */
public class SearchResultsActivity_new extends FragmentBasedIxdevioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_search);
        setContentView(R.layout.fragment_container);
        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SearchResultsFragment(), "customtag").commit();
        }
    }

    /**
     * A query box over the results; more pages load as the list reaches its end.
     */
    public static class SearchResultsFragment extends Fragment {
        /**
         * Package-visible, unlike the other fields, and read by the adapter by position.
         */
        List<SearchItem> items = new ArrayList<SearchItem>();
        private EditText query;
        private TextView empty;
        private final ResultsAdapter adapter = new ResultsAdapter();
        /**
         * The trimmed query last searched; each response compares its own query against this.
         */
        private String searched = "";
        /**
         * The last page applied from a response; it starts at 0, so the first request asks for
         * page 1.
         */
        private int page = 0;
        /**
         * True only after a response that filled a whole page; it gates loading further pages.
         */
        private boolean morePages = false;
        /**
         * onScroll fires many times while the end is visible; this flag keeps it to one request at
         * a time.
         */
        private boolean loading = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_search_results, container, false);
            query = (EditText) v.findViewById(R.id.search_query);
            empty = (TextView) v.findViewById(R.id.search_empty);
            query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    search();
                    return true;
                }
            });
            v.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    search();
                }
            });
            ListView list = (ListView) v.findViewById(R.id.search_results);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new SearchResultClickListener(this));
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // Example: first 10, visible 8, total 18 gives 18 >= 18, so page + 1 is
                    // requested. On an empty list morePages is false, so nothing is requested.
                    if (morePages && !loading && first + visible >= total) {
                        requestPage(page + 1);
                    }
                }
            });
            return v;
        }

        /**
         * Clears the old results at once and hides the empty text until an answer arrives.
         * morePages is reset so scrolling cannot load pages of the old query.
         */
        private void search() {
            searched = query.getText().toString().trim();
            items.clear();
            adapter.notifyDataSetChanged();
            empty.setVisibility(View.GONE);
            morePages = false;
            // An empty query leaves the list cleared and sends no request.
            if (!searched.isEmpty()) {
                requestPage(1);
            }
        }

        private void requestPage(final int pageNumber) {
            String api;
            try {
                api = new PassportServer(getActivity()).getSearchApi(searched, PassportServer.SearchTypes.ALL, pageNumber);
            } catch (UnsupportedEncodingException e) {
                // When the URL cannot be encoded, nothing is sent and loading is left as it was.
                return;
            }
            loading = true;
            // Captured for the callbacks, so they can tell whether the user has searched again
            // since.
            final String forQuery = searched;
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api)
                    .setResponseListener(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The answer to an older query is dropped.
                            if (!forQuery.equals(searched) || !isAdded()) {
                                return;
                            }
                            loading = false;
                            // The page advances only on success. After an error, page is
                            // unchanged, so the next scroll to the end asks for the same page
                            // again.
                            page = pageNumber;
                            JSONArray results = response.optJSONArray("results");
                            // A missing results array counts as zero results, which also ends
                            // paging.
                            int count = results == null ? 0 : results.length();
                            for (int i = 0; i < count; i++) {
                                try {
                                    // An entry that fails to parse is skipped, but it still counts
                                    // toward count.
                                    items.add(new SearchItem(results.getJSONObject(i)));
                                } catch (JSONException e) {
                                }
                            }
                            // A page is full when it holds exactly SEARCH_LIMIT results. If the
                            // limit were 20, a page of 20 would allow another request, and a page
                            // of 13 would end paging.
                            morePages = count == Integer.parseInt(PassportServer.SEARCH_LIMIT);
                            adapter.notifyDataSetChanged();
                            // The empty text appears only after an answer, and only when no items
                            // are held.
                            empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    })
                    .setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Cleared even when the fragment has been detached, and without
                            // checking which query failed.
                            loading = false;
                            if (isAdded()) {
                                // Shown only while the fragment is attached, since getActivity
                                // would otherwise be null.
                                new NetworkErrorDialogFragment().show(getActivity().getFragmentManager(), "networkError");
                            }
                        }
                    });
            VolleyBall.getInstance().getQueue().add(builder.build());
        }

        /**
         * One row per result: picture, title and subtitle.
         */
        private class ResultsAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // Rows are inflated only when no recycled view is offered.
                if (row == null) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_list_item, parent, false);
                }
                SearchItem item = items.get(position);
                ((TextView) row.findViewById(R.id.ul_title)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.ul_subtitle)).setText(item.getSubtitle());
                ImageView thumb = (ImageView) row.findViewById(R.id.ul_thumb);
                // Pod results fall back to the pod icon, and every other type falls back to the
                // default avatar.
                int placeholder = "pod".equals(item.getType()) ? R.drawable.missing_pod_icon : R.drawable.default_avatar;
                Picasso picasso = Picasso.with(BaseApplication.getContext());
                if (item.getImageUrl().isEmpty()) {
                    // A recycled row may still have a pending load from an earlier item that would
                    // replace the placeholder, so it is cancelled first.
                    picasso.cancelRequest(thumb);
                    thumb.setImageResource(placeholder);
                } else {
                    // Loaded through addServerIfNeeded, resized to a square of feed_avatar_size
                    // and centre-cropped, with the placeholder shown until the image arrives.
                    picasso.load(PassportServer.addServerIfNeeded(item.getImageUrl()))
                            .placeholder(placeholder)
                            .resizeDimen(R.dimen.feed_avatar_size, R.dimen.feed_avatar_size)
                            .centerCrop()
                            .into(thumb);
                }
                return row;
            }
        }
    }
}
