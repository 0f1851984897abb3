/*
 * Provides one process-wide holder for networking and messaging objects, created eagerly when the
 * class loads. Its constructor sets the JVM default cookie handler and redirect following, then
 * builds two Volley request queues, an 8 MiB bitmap LRU cache and an Otto event bus. One queue
 * uses Volley's default stack and the other routes connections through OkHttp. Callers reach
 * everything through getInstance() and the getters. A Picasso instance is built lazily on first
 * request and reused after that.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.newrelic.agent.android.instrumentation.OkHttpInstrumentation;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Node;

public class VolleyBall {

    private final Bus bus;
    private final ImageLoader.ImageCache imageCache;
    private final RequestQueue queue;
    private final RequestQueue hackQueueDontUse;

    Picasso myPicasso = null;

    /**
     * Created at class load, so the global cookie and redirect settings take effect the first time
     * the class is used. Both application contexts must already be available at that point.
     */
    private static VolleyBall _instance = new VolleyBall();

    public static VolleyBall getInstance() {
        return _instance;
    }

    public static class OttoEvent {
    }

    public Picasso getAPicasso() {
        // Built on the first call and reused afterwards. The executor has exactly one thread and
        // an unbounded queue, so image jobs run one at a time in submission order.
        if (myPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(BaseApplication.getContext());
            builder.executor(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable);
                }
            }));
            myPicasso = builder.build();

        }
        return myPicasso;
    }

    private VolleyBall() {

        // Installs a process-wide CookieHandler with the default in-memory store. It applies to
        // every HttpURLConnection in the process, including connections made by both request
        // queues.
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );
        // setFollowRedirects is a static method of HttpURLConnection, so calling it through the
        // HTTPS subclass changes the setting for every connection, not only HTTPS ones.
        HttpsURLConnection.setFollowRedirects(true);

        hackQueueDontUse = Volley.newRequestQueue(PassportApplication.getContext());
        queue = Volley.newRequestQueue(BaseApplication.getContext(), new OkHttpStack());
        // 8 * 1024 * 1024 = 8,388,608. MyImageCache.sizeOf measures entries in bytes, so this caps
        // the total bitmap bytes held, not the number of entries.
        imageCache = new MyImageCache(8 * 1024 * 1024);

        // ThreadEnforcer.ANY lets register and post be called from any thread. Subscribers then
        // run on whichever thread posted the event.
        bus = new Bus(ThreadEnforcer.ANY);
    }

    public Bus getBus() {
        return bus;
    }

    public RequestQueue getHackDontUseQueue() {
        return hackQueueDontUse;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public ImageLoader.ImageCache getCache() {
        return imageCache;
    }

    private ArrayList<String> lowLowPriorityQueue = new ArrayList<>();
    private NodeListener listener = null;

    /**
     * Each id is appended, so duplicates are kept. A NodeListener is created only when none
     * exists, and only requestFailed resets it to null.
     */
    public void addScidToLowLowPriorityQueue(String scid) {
        lowLowPriorityQueue.add(scid);
        if (listener == null) {
            listener = new NodeListener();
        }
    }

    private class NodeListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {

        }

        @Override
        public void requestFailed(int errorCode) {
            listener = null;
        }
    }

    private static class MyImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        private final String TAG = this.getClass().getSimpleName();

        public MyImageCache(int size) {
            super(size);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height is the size of the pixel buffer. For example, a 100x100
            // ARGB_8888 bitmap has 400 row bytes, so 400 * 100 = 40,000 bytes, and about 209 such
            // bitmaps fit in the 8 MiB cap.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }
    }

    /**
     * This is here in case you wanna use the okhttp stack for stuff.
     * using it as the NetworkStack of the RequestQueue instead of the normal HTTPStack.
     */
    private static class OkHttpStack extends HurlStack {
        private final OkHttpClient client;

        public OkHttpStack() {
            this(new OkHttpClient());
        }

        public OkHttpStack(OkHttpClient client) {
            // Rejecting null here makes a missing client fail at construction rather than on the
            // first request.
            if (client == null) {
                throw new NullPointerException("Client must not be null.");
            }
            this.client = client;
        }

        /**
         * HurlStack calls this once per request. The OkHttp client opens the connection and the
         * instrumentation helper wraps it, so Volley still works with an ordinary
         * HttpURLConnection.
         */
        @Override protected HttpURLConnection createConnection(URL url) throws IOException {
            return OkHttpInstrumentation.open(this.client.open(url));
        }
    }
}
