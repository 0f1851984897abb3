/*
 * Loads the comments for one id in pages and serves them to a ListView in reverse order. comments
 * holds the newest entry at index 0, and positionToCommentIndex maps list position p to index
 * numberOfComments-(p+1), so the newest comment is the last row. Construction requests 10
 * comments. The first reply chains a request with limit 30, and later replies follow
 * next_page_url. The scroll listener fetches more pages as the user nears the top of the loaded
 * range and stops scrolling above it. Response handlers call view.setSelection directly, so
 * setView must supply a ListView before the first reply arrives.
 */
package com.ixdevio.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.Comment;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentController {

    private final String scid;
    private final int NUMBER_COMMENTS_PER_PAGE = 30;

    private List<Comment> comments = new ArrayList<>();
    private ListView view = null;
    /**
     * -999 stands for an unknown total. setNumberOfComments only takes effect while the value is
     * still negative.
     */
    private int numberOfComments = -999;

    private String nextPageUrl = "";
    private boolean moreToGet = true;


    public CommentController(String scid) {
        this.scid = scid;

        getInitialPages(10);
    }

    private void getInitialPages(int limit) {
        Uri.Builder api = new Uri.Builder();
        api.appendEncodedPath("n").appendEncodedPath(scid).appendEncodedPath("_").appendEncodedPath("comments").appendQueryParameter("limit", Integer.toString(limit));

        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
                        .setAcceptHeader("application/vnd.ixdevio-comments+json;v=1,application/vnd.ixdevio-errors+json")
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonComments = response.getJSONArray("comments");

                            // The chained second request asks for 30 comments from the start
                            // again. By the time its reply arrives, first is false, so the 10
                            // comments already held are skipped and indices 10 to 29 are added.
                            int startComment = first ? 0 : 10;
                            for (int i = startComment; i < jsonComments.length(); i++) {
                                comments.add(new Comment(jsonComments.getJSONObject(i)));
                            }

                            nextPageUrl = JsonUtils.getStringIfExists(response, "next_page_url", "");
                            if (nextPageUrl.isEmpty()) {
                                moreToGet = false;
                                // When there is no next page, the number loaded so far becomes the
                                // total count.
                                numberOfComments = comments.size();
                            }
                            refreshAdapter();
                            // Selects the last row, which holds the newest comment.
                            view.setSelection(numberOfComments - 1);

                            if (moreToGet) {
                                if (first) {
                                    getInitialPages(NUMBER_COMMENTS_PER_PAGE);
                                } else {
                                    getNextPage();
                                }
                            }

                            // first is cleared only after the chained request has been queued. Its
                            // reply is handled later, so it already sees first as false.
                            first = false;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    public void setView(ListView view) {
        this.view = view;
        if (view != null) {
            view.setVerticalScrollBarEnabled(false);
        }
    }

    public void setNumberOfComments(int number) {
        if (numberOfComments < 0) {
            numberOfComments = number;
        }
    }

    public void displayAndRefreshCountInView(Context context, TextView view, Object viewTag, boolean arrowOn, boolean plural) {

    }

    public AbsListView.OnScrollListener createScrollListener(Context context) {
        return new CommentScroller(context);
    }

    public void AddComment(Context context, String comment) {
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getCommentBuilder(1, scid, comment);
        VolleyBall.getInstance().getQueue().add(builder.build());
        // The comment is inserted locally at index 0 without waiting for the server. Incrementing
        // the count makes it appear as the new last row.
        comments.add(0, new Comment(comment));
        numberOfComments = (numberOfComments + 1);
        refreshAdapter();
        view.setSelection(numberOfComments - 1);
    }

    public void removeComment(int position) {

        final Comment comment = getComment(position);
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory
                .getBuilder_url(comment.getUrl())
                .setAcceptHeader("application/vnd.ixdevio-errors+json")
                .setMethod(Request.Method.DELETE)
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response_empty) {
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());

        // The index is computed before numberOfComments is decremented, so it matches the position
        // the caller saw. The local removal happens immediately, and the delete reply is ignored.
        int index = positionToCommentIndex(position);
        comments.remove(index);
        numberOfComments = (numberOfComments - 1);
        refreshAdapter();
    }

    public void getAllComments(Context context) {


    }

    public Comment getComment(int position) {
        int index = positionToCommentIndex(position);
        if (index < 0 ||  index >= comments.size() ) {
            return null;
        } else {
            return comments.get(index);
        }
    }

    public int size() {
        // Reports 0 rows until the first reply has been handled, while numberOfComments may still
        // be the -999 placeholder.
        return first ? 0 : numberOfComments;
    }

    private int positionToCommentIndex(int position) {
        // For example, with 45 comments, position 44 maps to index 0 (the newest) and position 0
        // maps to index 44.
        return (numberOfComments - (position + 1));
    }

    private int minimumIndex() {
        // This is the first list position that has a loaded comment, lowered by one while more
        // pages remain. For example, with 100 in total, 40 loaded and more to get, the result is
        // 100 - 40 - 1 = 59.
        int index = numberOfComments - comments.size();
        if (moreToGet) {
            index = index - 1;
        }
        return index;
    }

    boolean first = true;

    private void refreshAdapter() {
        // Assumes the list's adapter is a BaseAdapter. Without a view this does nothing.
        if (view != null) {
            ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
        }
    }

    private void getNextPage() {
        if (!nextPageUrl.isEmpty()) {
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(nextPageUrl)
                    .setAcceptHeader("application/vnd.ixdevio-comments+json;v=1,application/vnd.ixdevio-errors+json")
                    .setResponseListener( new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONArray jsonComments = response.getJSONArray("comments");
                                for (int i = 0; i < jsonComments.length(); i++) {
                                    comments.add(new Comment(jsonComments.getJSONObject(i)));
                                }
                                nextPageUrl = JsonUtils.getStringIfExists(response, "next_page_url", "");
                                moreToGet = !nextPageUrl.isEmpty();
                                refreshAdapter();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // The URL is cleared before the request is queued, so further scroll events cannot
            // queue the same page again until the reply stores the next URL.
            nextPageUrl = "";
            VolleyBall.getInstance().getQueue().add(builder.build());
        }
    }

    private class CommentScroller implements AbsListView.OnScrollListener {

        private final Context context;
        private boolean stillWaitingToSettle = true;
        private int lastIndex = 0;

        public CommentScroller(Context context) {
            super();
            this.context = context;

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Scroll callbacks are ignored until the last row is visible, which happens after the
            // initial selection of the newest comment. Early layout passes therefore do not
            // trigger paging.
            if (stillWaitingToSettle) {
                if (totalItemCount == 0 || firstVisibleItem + visibleItemCount != totalItemCount) {
                    return;
                }
                stillWaitingToSettle = false;
                Log.d("commentscrolling", "~~~ settled ~~~");
                logScrollData(firstVisibleItem, visibleItemCount, totalItemCount);
                Log.d("commentscrolling", "~~~ settled ~~~");
            }

            if (lastIndex != firstVisibleItem) {
                lastIndex = firstVisibleItem;

                logScrollData(firstVisibleItem, visibleItemCount, totalItemCount);

                // Fetches once the top row is within 60 positions of minimumIndex. With a minimum
                // of 59, any top row up to 119 triggers a fetch.
                if ((firstVisibleItem - 60) <= minimumIndex()) {
                    getNextPage();
                }
                // Positions below the minimum have no loaded comment, and getComment returns null
                // for them, so the list is moved back to the first loaded row.
                if (firstVisibleItem < minimumIndex()) {
                    Log.d("commentscrolling", "Restricting scrool to " + minimumIndex());
                    view.setSelection(minimumIndex());
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        private void logScrollData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            Log.d("commentscrolling", "scrolling - FVI:" + firstVisibleItem + " VIC:" + visibleItemCount + " TIC:" + totalItemCount);
        }
    }
}
