/*
 * Creates a WebView page that loads the URL given to makeFullScreenFragment. The default
 * WebViewClient keeps followed links inside this WebView instead of handing them to another app.
 */
package node_fullscreen_viewers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of FullScreenRssViewPagerActivity: the article's web page; links followed in it stay in
 * the page.
 */
public class FullScreenRssViewerFragment extends Fragment {
    private static final String URL_ARG = "url";

    public static FullScreenRssViewerFragment makeFullScreenFragment(String url) {
        FullScreenRssViewerFragment f = new FullScreenRssViewerFragment();
        Bundle args = new Bundle();
        // The URL is kept in the arguments so it survives the fragment being recreated.
        args.putString(URL_ARG, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        // A new WebView is built and loaded every time the view is created, with no layout file.
        webView.loadUrl(getArguments().getString(URL_ARG));
        return webView;
    }
}
