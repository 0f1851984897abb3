/*
 * Wraps one shared Apache HTTP client for talking to the passport server: relative paths are
 * prefixed with the static server string, requests go through Connection objects, and replies come
 * back as strings or files. Login posts credentials through ServerLoginer, and after a 2xx reply
 * the cookies held by the shared client are copied into the default java.net cookie store and into
 * PersistedData. hookupSavedCookies goes the other way, loading stored cookies into both in-memory
 * stores. MyCookie adapters give the three cookie kinds one shape, so each copy routine accepts
 * any source. Downloads use a per-URL disk cache path, and logOut ends the session asynchronously.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class PassportServer {

    public static final String HEADER_ACCEPT = "Accept";
    private final String TAG = "IxdevioServer";
    public static final String SEARCH_LIMIT = "10";
    public static final String ACTIVITY_FEED_API_V2 = "application/vnd.ixdevio-activity+json;v=2, application/vnd.ixdevio-errors+json";
    /**
     * Static, so setServerString changes the prefix for every relative URL built afterwards by any
     * instance, Connection included.
     */
    private static String serverString = "https://www.passport.example";
    /**
     * Off by default, so _downloadFile fetches again even when a cached file exists, until
     * setUseCache(true) is called.
     */
    private boolean useDiskCache = false;

    public static boolean isNetworkAvailable() {
        // Uses the application context, so it can be called without an instance; Connection
        // repeats the same check with the context it is given.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Prefixes relative urls with the server address
    public static String addServerIfNeeded(String url) {
        // A null url is returned as null, and a string that URI.create rejects is returned
        // unchanged. For example, "/pods" becomes getServerString() + "/pods", while a url that
        // already has a scheme is kept as it is.
        if(url != null) {
            try {
                URI uri = URI.create(url);
                if (uri.getScheme() == null) {
                    url = getServerString() + url;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return url;
    }

    /**
     * toString returns the wire value that getSearchApi puts in the type parameter, so USERS
     * yields type=user.
     */
    public enum SearchTypes { ALL("all"), PODS("pod"), USERS("user");
        private final String text;

        private SearchTypes(String text){ this.text = text; }

        @Override
        public String toString() { return this.text; }

    }

    public PassportServer(Context context) {
        this.context = context;
    }


    /**
     * Only the query text is URL-encoded; the type comes from SearchTypes.toString. For example,
     * "a b", USERS and page 2 give "/search_mobile?type=user&q=a+b&limit=10&page=2".
     */
    public String getSearchApi(String searchString, SearchTypes searchType, int page) throws UnsupportedEncodingException {
        String encodedString = URLEncoder.encode(searchString,"utf-8");
        return  "/search_mobile" + "?type=" + searchType + "&q=" + encodedString + "&limit=" + SEARCH_LIMIT + "&page=" + Integer.toString(page);
    }

    /**
     * Existing query parameters in baseApi are kept, and the new ones are appended after them. For
     * example, "/pods" with number 20, offset "x7" and user null gives
     * "/pods?limit=20&offset_scid=x7".
     */
    public String getApiForPodListCall(String baseApi, int number, String dir, String offset, String user){
        Uri uri = Uri.parse(baseApi);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("limit", Integer.toString(number));
        if(offset != null) builder.appendQueryParameter("offset_scid", offset);
        if(user != null) builder.appendQueryParameter("user_uuid", user);
        return builder.toString();
    }

    public File downloadFile(String url){
        return _downloadFile(url, null);
    }
    public File downloadFileIfIsType(String url, String type){
        // The type is lowercased here and the server's content type is lowercased in
        // _downloadFile, so the substring match ignores case.
        return _downloadFile(url, type.toLowerCase());
    }

    public void setUseCache(boolean val){
        useDiskCache = val;
    }


    /**
     * Returns the cached file without any network call only when both the cache holds the url and
     * disk caching is on. Otherwise it downloads to the cache path. It returns null when the
     * status is not 2xx, when the network or I/O fails, or when the content type does not contain
     * fileType.
     */
    private File _downloadFile(String url, String fileType){
        cacheFileGetter cfg = new cacheFileGetter(url);
        if(cfg.isInCache() && useDiskCache) {
            return cfg.getFile();
        }
        Connection con = null;
        try {
            con = new Connection(context, url, Connection.RESTActions.get);
            con.checkResponseCode();
            // getContentType returns "" when the header is missing, so a typed request is
            // rejected, while an untyped one (fileType null) still saves the file.
            String type = con.getContentType().toLowerCase();
            // only keep the download when the content type matches the requested one
            if (fileType == null || type.contains(fileType)) {
                File file = cfg.getFile();
                con.getResponse(file);
                return file;
            }
        } catch (IOException e) {
        }finally{
            // close consumes the entity even when the type check rejects the download, so the
            // pooled connection is released.
            if(con != null) con.close();
        }
        return null;
    }


	/**
	 * An inner (non-static) class, because login needs the enclosing instance's context to open a
	 * Connection.
	 */
	public class ServerLoginer{
		final List<NameValuePair> credentials;
		/**
		 * Holds either the preResult given to the int constructor or, after login, the raw HTTP
		 * status code.
		 */
		private int result = 2;
		public int getResult() { return result;}
		private String response = null;

        public ServerLoginer(int preResult){
            result = preResult;
            credentials = null;
        }

        public ServerLoginer(List<NameValuePair> _credentials){
	    	credentials = _credentials;
	    	
	    }
	    	
		public String getResponse(){return response;}

        /**
         * Returns at once when the object was built with a preResult, leaving result unchanged.
         * Otherwise it posts the form to /login and records the status and body. Cookies are
         * spread only for 2xx codes; for example, 204/100 is 2.
         */
        public void login() {
            if(credentials == null) return;
            Connection con = null;

            UrlEncodedFormEntity params;
            try {
                params = new UrlEncodedFormEntity(credentials);
                String url = getServerString() + "/login";
                con = new Connection(context, url, Connection.RESTActions.post);
                con.writePostData(params);
                result = con.checkResponseCodeWithErrorCode();
                response = con.getResponse();
                // Cookies are copied only after a successful reply, so a failed login leaves the
                // stored cookies as they were.
                if(result/100 == 2) handleCookies();
            } catch (MalformedURLException e) {
            } catch(Exception e){
                e.printStackTrace();
            } finally{
                if(con != null) con.close();
            }
        }
	}
	
	public ServerLoginer getServerLoginer_google(String login, String google_code){
		// Uses length(), so null arguments are not treated as empty here, unlike getServerLoginer,
		// which uses TextUtils.isEmpty. An empty login or code gives a ServerLoginer that will not
		// post.
		if(login.length() != 0  && google_code.length() != 0){
	    	List<NameValuePair>  creds = new ArrayList<NameValuePair>(3);           
	    	creds.add(new BasicNameValuePair("login", login));    
	    	creds.add(new BasicNameValuePair("google_oauth_code", google_code));    	
	    	// set_cookie=1 goes with both login variants, and the cookies the server sets land in
	    	// the shared client's cookie store that handleCookies reads.
	    	creds.add(new BasicNameValuePair("set_cookie", "1"));   
	        return new ServerLoginer(creds);
        }else{
        	return new ServerLoginer(1);
        }
	}
    public ServerLoginer getServerLoginer(String login, String password){
        if(!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)){
            List<NameValuePair>  creds = new ArrayList<NameValuePair>(3);
            creds.add(new BasicNameValuePair("login", login));
            creds.add(new BasicNameValuePair("password", password));
            creds.add(new BasicNameValuePair("set_cookie", "1"));
            return new ServerLoginer(creds);
        }else{
            return new ServerLoginer(1);
        }
    }

    /**
     * Loads each stored "name#_##value#_##domain#_##path" string into both in-memory stores. It
     * returns 2 in every case.
     */
    public int hookupSavedCookies(){

        // Makes sure the shared Apache client exists before cookies are added to its store.
        Connection.getClient();
        PersistedData pd = new PersistedData();
        Set<String> raw = pd.getAuthCookies();
        List<MyCookie> cookies = new ArrayList<MyCookie>(3);
        for (String cookie : raw){
            cookies.add(new MyCookie_PD(cookie));
        }
        addCookiesToVolley(cookies);
        addCookiesToApache(cookies);

        return 2;
    }

	private void handleCookies(){
        VolleyBall.getInstance();
		DefaultHttpClient client = Connection.getClient();
		if(client != null){
			// Reads every cookie in the shared client after login, not just the ones from the
			// login reply, and mirrors them to the other two stores.
			CookieStore apacheStore = client.getCookieStore();	
			List<Cookie> apacheCookies= apacheStore.getCookies();
            spreadApacheCookies(apacheCookies);
		}
	}
    public void spreadApacheCookies(List<Cookie> apacheCookies) {
        List<MyCookie> cookies = new ArrayList<MyCookie>(3);
        for (Cookie cookie : apacheCookies) {
            cookies.add(new MyCookie_Apache(cookie));
        }
        addCookiesToVolley(cookies);
        addCookiesToPersistedData(cookies);
    }
    /**
     * The counterpart of spreadApacheCookies for cookies taken from the java.net store: each
     * source feeds only the two other stores.
     */
    public void spreadVolleyCookies(List<HttpCookie> volleyCookies) {
        List<MyCookie> cookies = new ArrayList<MyCookie>(3);
        for (HttpCookie cookie : volleyCookies) {
            cookies.add(new MyCookie_Volley(cookie));
        }
        addCookiesToApache(cookies);
        addCookiesToPersistedData(cookies);
    }

    private void addCookiesToPersistedData(List<MyCookie> cookies) {

        // Each cookie becomes one joined string; the HashSet collapses exact duplicates. For
        // example, name sid, value abc, domain d and path / give "sid#_##abc#_##d#_##/". A null
        // field is written as the text "null".
        Set<String> toStore = new HashSet<String>(3);
        PersistedData pd = new PersistedData();
        for (MyCookie cookie : cookies) {
            toStore.add(cookie.getName() + "#_##" + cookie.getValue() + "#_##"+ cookie.getDomain()+ "#_##"  + cookie.getPath());
        }
        // The whole set is handed to putAuthCookies in one call, then committed.
        pd.putAuthCookies(toStore).commit();
    }

    private void addCookiesToApache(List<MyCookie> cookies) {

        DefaultHttpClient client = Connection.getClient();
        // The null check never fails in practice, because getClient creates the client on demand.
        if(client != null){
            CookieStore apacheStore = client.getCookieStore();
            for(MyCookie cookie :cookies) {
                BasicClientCookie apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
                apacheCookie.setDomain(cookie.getDomain());
                apacheCookie.setPath(cookie.getPath());
                apacheStore.addCookie(apacheCookie);
            }
        }
    }
    private void addCookiesToVolley(List<MyCookie> cookies) {
        // Requires a java.net CookieManager to be installed as the default CookieHandler; the cast
        // and getCookieStore depend on it.
        CookieManager cm = (CookieManager) CookieHandler.getDefault();
        java.net.CookieStore sc = cm.getCookieStore();
        for (MyCookie cookie : cookies) {
            HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
            httpCookie.setDomain(cookie.getDomain());
            httpCookie.setPath(cookie.getPath());
            // Every cookie is filed under the server URI, whatever domain it carries, so the
            // java.net store offers it for requests to that server.
            URI uri = URI.create(getServerString());
            sc.add(uri, httpCookie);
        }
    }


	//Should used when expecting json result
	public String postJsonStringFromApi(String api, HttpEntity postData) throws IOException{
		// Any failure, including a non-2xx status that checkResponseCode turns into an
		// IOException, is caught here, so callers get null rather than an exception.
		Connection con = null;
		try{
			String url = getServerString() + api;
			con = new Connection(context, url, Connection.RESTActions.post);
			con.AddHeader("Accept", "application/vnd.ixdevio-node+json;v=1");
			// A pending content type is sent with one post only and then reset to null, so it
			// never carries over to a later request.
			if(contentType!=null){
				con.AddHeader("content-type", contentType);
				contentType = null;
			}
			con.writePostData(postData);
			con.checkResponseCode();
			return con.getResponse();
		}catch(MalformedURLException e){
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(con != null) con.close();
		}
		return null;
	}

	public static String getServerString() {
		return serverString;
	}

	public static void setServerString(String serverString) {
		PassportServer.serverString = serverString;
	}


	public interface JsonSerializer{
		String serialize();
	}
	private String contentType = null;
	public boolean isLoggedIn(){
        return PassportUser.getLoggedInUserUuid() != null;
	}
	protected final Context context; 
	public static class Connection{
		
		static public enum RESTActions{get, put, post, delete};
		final static  String TAG = "connecton";
		final private Context context;
		private static DefaultHttpClient httpClient = null;
		final private HttpUriRequest uriRequest;
		private HttpResponse response = null;

		/**
		 * Resolves relative URLs the same way addServerIfNeeded does, but throws
		 * MalformedURLException when inUrl is null or fails to parse. It throws IOException when
		 * no network is connected or connecting. Actions other than post, delete and put fall back
		 * to GET.
		 */
		public Connection(Context context, String inUrl, final RESTActions restAction, Header header)
				throws MalformedURLException, IOException{
			String urlStr = null;
            if(inUrl != null) {
                try {
                    URI test = new URI(inUrl);
                    if (test.getScheme() == null) {
                        urlStr = PassportServer.getServerString() + inUrl;

                    } else {
                        urlStr = inUrl;
                    }
                } catch (URISyntaxException e) {
                }
            }
			if(urlStr == null) throw new MalformedURLException();
			this.context = context;
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnectedOrConnecting())
			{
				Log.e(TAG, "checkConnection - no connection found");
				throw new IOException("Not connected");
			}
	    	// executeIfNeeded uses the static httpClient field directly, so the client must exist
	    	// before any request is run.
	    	getClient();
	    	if(restAction == RESTActions.post){
				uriRequest = new HttpPost(urlStr);
			}else if(restAction == RESTActions.delete){
				uriRequest = new HttpDelete(urlStr);	
			}else if(restAction == RESTActions.put){
				uriRequest = new HttpPut(urlStr);	
			}else {
				uriRequest = new HttpGet(urlStr);
			}
	    	if(header != null) uriRequest.addHeader(header);
	    	uriRequest.addHeader("User-Agent", "android Ixdevio[10]");
		}
		/**
		 * A single static client is created lazily and shared by all Connections. It uses a
		 * thread-safe connection manager built from the scheme registry of a DefaultHttpClient
		 * made with params, so requests give up after the 9 s timeouts. Its cookie store is the
		 * Apache side of the cookie syncing.
		 */
		static DefaultHttpClient getClient(){
	    	if(httpClient == null) {
				System.setProperty("http.keepAlive", "true");
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 9000);
				HttpConnectionParams.setSoTimeout(params, 9000);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    		DefaultHttpClient client = new DefaultHttpClient(params);
	    		ClientConnectionManager manager = client.getConnectionManager();
	    		HttpParams httpparams = client.getParams();
	    			// The first client only supplies its scheme registry and params; the shared
	    			// client is the second one, built on the thread-safe manager.
	    			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpparams, manager.getSchemeRegistry()), httpparams);
	    	}
	    	return httpClient;
	    }
		
		
		/**
		 * Reports whether the shared client holds at least one cookie; with no client yet, it
		 * returns false.
		 */
		static boolean hasCookies(){
			 if(httpClient != null){
	            CookieStore store = httpClient.getCookieStore();
	            if(store != null && store.getCookies().size() != 0) return true;
			}
			return false;
		}
		/**
		 * Shutting down and dropping the client discards its cookie store, so the next getClient
		 * starts with no session.
		 */
		static void logOut(){
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		}
	 	public Connection(Context context, String urlString, final RESTActions restAction)
   				throws MalformedURLException, IOException{
    		this(context, urlString, restAction, null);	
	 	}
	    public void writePostData(String[] paramName, String[] paramVal)
				throws IOException {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i < paramName.length; i++) {
				params.add(new BasicNameValuePair(paramName[i], paramVal[i]));
			}
		}
	    public void AddHeader(String key, String value) {
			uriRequest.addHeader(key, value);
	    }
	    /**
	     * The casts require the matching action: writePostData only on a post Connection and
	     * writePutData only on a put one, otherwise ClassCastException.
	     */
	    public void writePostData(HttpEntity data) throws IOException{
	    	((HttpPost)uriRequest).setEntity(data);
	    }
	    public void writePutData(HttpEntity data) throws IOException{
	    	((HttpPut)uriRequest).setEntity(data);
	    }
	    /**
	     * Returns the status code as is and never throws for non-2xx, so callers such as login can
	     * branch on it.
	     */
	    public int checkResponseCodeWithErrorCode() throws IOException{
			executeIfNeeded();
	    	return response.getStatusLine().getStatusCode();
	    }
	    public void checkResponseCode() throws IOException{
			int responseCode = -1;
        	try{
				executeIfNeeded();
	        	responseCode = response.getStatusLine().getStatusCode();
        	}catch(IOException e){
        		e.printStackTrace();
        		throw e;
        	}
			// Accepts only 200 to 299. Otherwise it throws with the status line as the message,
			// for example "HTTP/1.1 404 Not Found".
			if(responseCode/100 !=2) throw new IOException(response != null ? response.getStatusLine().toString() :"Unknown error");
	    }
	    public String getContentType(){
	    	 Header contentType = response.getEntity().getContentType();
	    	 return contentType == null ? "" : contentType.getValue();
	    }
	    /**
	     * Must follow a status check, since response is only set by executeIfNeeded. Lines are
	     * rejoined with "\n", so "\r\n" endings become "\n" and a non-empty result always ends in
	     * a newline. A read error is logged and the text read so far is returned.
	     */
	    public String getResponse() throws IOException{
	    	 InputStream is = response.getEntity().getContent();
	           
	         BufferedReader r = new BufferedReader(new InputStreamReader(is));
	         StringBuilder total = new StringBuilder();
	         String line;
	         try {
	            	while ((line = r.readLine()) != null) {
	            	    total.append(line + "\n");
	            	}
		    }catch(IOException e){
		    	e.printStackTrace();
		    }finally{
		    	try{
		    		is.close();
		    	}catch(IOException e){
		    		e.printStackTrace();
		    	}
		    }
		    return total.toString();
	    }
	    
	    /**
	     * The request is sent at most once per Connection. Later status checks, getResponse and
	     * getInputStream all read this same response.
	     */
	    private void executeIfNeeded() throws IOException{
	   	   try {
	    		   if (response == null)
		    	   {
		    			response = httpClient.execute(uriRequest);
		    	   }
	        } catch (IOException e) {
	        		throw e;
	        }
	    	
	    }
	    public void getResponse(File file) throws IOException{
	    	// Writing to a temp file in the cache dir first means the target only receives a
	    	// complete download.
	    	File temp = File.createTempFile("dlc", "tmp", context.getCacheDir());
	    	BufferedInputStream is;
	    	try{
	        	is = new BufferedInputStream(getInputStream());
	        	FileUtils.copyInputStreamToFile(is, temp);
	        	// renameTo can fail, for example across file systems, so the temp file is copied
	        	// instead. The finally block removes the temp file whether it was moved, copied,
	        	// or left after an error.
	        	boolean didMove = temp.renameTo(file.getAbsoluteFile());
	        	if(!didMove){
	        		FileUtils.copyFileToFile(temp, file);
	        	}
	    	}finally{
	    		if(temp.exists()){
	    			temp.delete();
	    		}
	    	}
	    }
	    /**
	     * Consuming the entity releases the connection back to the thread-safe pool. With no
	     * response yet, there is nothing to release.
	     */
	    public void close(){
	    	if(response != null){
	    		HttpEntity entity = response.getEntity();
	    		try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
	    }
	    public InputStream getInputStream() throws IOException{
	    	return response.getEntity().getContent();
	    }
	}

    /**
     * One shape over the Apache, java.net and persisted cookie kinds, so each add routine accepts
     * cookies from any source.
     */
    interface MyCookie{

        public String getName();
        public String getValue();
        public String getDomain();
        public String getPath();
    }

    private static class MyCookie_Apache implements MyCookie{
        private final Cookie cookie;

        public MyCookie_Apache(Cookie cookie){
            this.cookie = cookie;
        }

        @Override
        public String getName() {
            return cookie.getName();
        }

        @Override
        public String getValue() {
            return cookie.getValue();
        }

        @Override
        public String getDomain() {
            return cookie.getDomain();
        }

        @Override
        public String getPath() {
            return cookie.getPath();
        }
    }
    private static class MyCookie_Volley implements MyCookie{
        private final HttpCookie cookie;

        public MyCookie_Volley(HttpCookie cookie){
            this.cookie = cookie;
        }

        @Override
        public String getName() {
            return cookie.getName();
        }

        @Override
        public String getValue() {
            return cookie.getValue();
        }

        @Override
        public String getDomain() {
            return cookie.getDomain();
        }

        @Override
        public String getPath() {
            return cookie.getPath();
        }
    }
    // Cookie persisted as name#_##value#_##domain#_##path
    private static class MyCookie_PD implements MyCookie{

        /**
         * The initial four-slot array is replaced by the split result. String.split drops trailing
         * empty strings, so an entry with an empty path yields three parts and getPath has no
         * fourth element to read.
         */
        String[] components = new String[4];
        public MyCookie_PD(String components){
            this.components = components.split("#_##");
        }

        @Override
        public String getName() {
            return components[0];
        }

        @Override
        public String getValue() {
            return components[1];
        }

        @Override
        public String getDomain() {
            return components[2];
        }

        @Override
        public String getPath() {
            return components[3];
        }
    }

    /**
     * Static, so every instance sees one flag. It is true from logOut until onPostExecute runs.
     */
    static boolean logOutPending = false;
    /**
     * shouldLogIn is cleared and committed before the task starts, so the stored flag changes even
     * if the task never succeeds.
     */
    public void logOut(){
        PersistedData pd = new PersistedData();
        pd.putShouldLogIn(false);
        pd.commit();
        logOutPending = true;
        AsyncTask<Void, Void, String> logOutHandler = new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                // Stored user data is cleared and the shared client dropped only for a non-empty
                // reply whose status is 0. logOutPending is reset on every path, on the UI thread.
                if(result != null){
                    if(!TextUtils.isEmpty(result)){
                        LenientJson response = new LenientJson(result);
                        if(response.getInt("status") == 0){
                            PersistedData pd = new PersistedData();
                            pd.clearUserUuidUsernamePicture();
                            pd.putFirstLogin(false).commit();
                            PassportServer.Connection.logOut();
                        }
                    }
                }
                PassportServer.logOutPending = false;
            }

        };
        logOutHandler.execute();

    }
    /**
     * Opens the disk cache in the "http" directory with a 10 * 1024 * 1024 = 10485760 byte limit
     * and maps the url to a file path through createFilePath. The cache is opened anew for each
     * download.
     */
    private class cacheFileGetter {
        final private File cacheDir;
        final private DiskLruCache cache;
        private final String path;
        private final String urlString;
        private final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
        private final String HTTP_CACHE_DIR = "http";

        public File getFile(){
            return new File(path);
        }

        public boolean isInCache(){
            // The url itself is the key, so two url strings that differ only in query order count
            // as different entries.
            return cache.containsKey(urlString);
        }

        public cacheFileGetter(String urlString){
            cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
            cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
            this.urlString = urlString;
            this.path = cache.createFilePath(urlString);
        }
    }
}
