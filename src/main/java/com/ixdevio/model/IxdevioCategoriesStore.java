/*
 * Keeps per-key lists of category collections fetched from the "pod_categories" endpoint and
 * announces changes with a "com.ixdevio.categories_updated" broadcast. requestCollection asks the
 * base Store through requestItem whether a fetch is needed, and refreshCollection then sends a
 * Volley request whose page size comes from the screen width. Successful responses are parsed into
 * IxdevioPodCollection entries under the given key, while _addOrUpdateFromJson builds
 * IxdevioCategoryCollection entries from the same "categories" array. The nested getter offers the
 * same request and parsing to callers that drive the Store's getter flow.
 */
package com.ixdevio.model;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.StoreItem;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioCategoriesStore  extends Store<List<IxdevioCollection<?>>> {
	/**
	 * Created eagerly, but freeInstance can null it, after which getInstance builds a fresh, empty
	 * store.
	 */
	private static IxdevioCategoriesStore _instance = new IxdevioCategoriesStore();
	private IxdevioCategoriesStore(){
	}
	public static IxdevioCategoriesStore getInstance(){
		if (_instance == null){
			_instance = new IxdevioCategoriesStore();
		}
		return _instance;
	}
	public static void freeInstance(){
		_instance =null;
	}
	public static int size(){
		// Returns 0 after freeInstance rather than creating a store just to measure it.
		return _instance == null? 0 : _instance.items.size();
	}
	public static final String BM_REFRESH_VIEW = "com.ixdevio.categories_updated";

	@Override
	protected String _addOrUpdateFromJson(String key,JSONObject collectionsJson,boolean broadcast)
			throws JSONException {
		// The whole list is built first, so a JSONException on any entry leaves the key's old item
		// untouched.
		List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
		JSONArray collectionsArray =collectionsJson.getJSONArray("categories");
    for (int i=0;i< collectionsArray.length();i++){
			 JSONObject collectionJson =collectionsArray.getJSONObject(i);
			 collections.add(new IxdevioCategoryCollection(collectionJson));
		}
		items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
		if(broadcast){
			broadcastRefreshMessage(SUCCESS);
		}
		return key;
	}
	@Override
	protected String getBroadcastAction() {
		// The action this store reports for its refresh broadcasts, which listeners for category
		// updates filter on.
		return BM_REFRESH_VIEW;
	}
	public void requestCollection(String key) {
		// The refresh runs only when requestItem returns true, so a call can end without any
		// network request.
		if(requestItem(key)){
			refreshCollection(key);
		}
	}
  /**
   * Doubles the number of pods that fit across the display. For example, a width of 1080 px and a
   * pod width of 300 px give 1080 / 300 = 3.6, which rounds up to 4, so 8 is returned.
   */
  private int getNumberOfPodsPer(){
		Context ctx = PassportApplication.getContext();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		ctx.getResources().getDimension(R.dimen.explore_standardMargin);
		float totalPodWidth = ctx.getResources().getDimension(R.dimen.explore_totalWidth);
		// size.x is divided by a float, so the division keeps its fraction until Math.ceil rounds
		// it up.
		int ItemsPerPage = (int) Math.ceil(size.x / totalPodWidth);
		return (ItemsPerPage) * 2;
  }
	public void refreshCollection(String key){
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("pod_categories")
		 .appendQueryParameter("pods_per",Integer.toString(getNumberOfPodsPer()));
		ApiWrapperFactory.RequestBuilder builder =ApiWrapperFactory.getBuilder_api(api.toString())
				.setErrorListener(new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError response) {
						// Any transport error only broadcasts NETWORK_ERROR and leaves the stored item
						// as it was.
						broadcastRefreshMessage(NETWORK_ERROR);
					}
				}).setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject collectionsJson) {
				// Parse failures are reported as NETWORK_ERROR, the same signal as a transport
				// error, and nothing is stored.
				try {
					List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
					JSONArray collectionsArray =collectionsJson.getJSONArray("categories");
			    for (int i=0;i< collectionsArray.length();i++){
						 JSONObject collectionJson =collectionsArray.getJSONObject(i);
						 // Each entry's pods are read from its "pods" array.
						 collections.add(new IxdevioPodCollection(collectionJson,"pods"));
							
					}
					items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
					broadcastRefreshMessage(SUCCESS);
				} catch (JSONException e) {
					broadcastRefreshMessage(NETWORK_ERROR);
				} 
			}
		});
		
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
	public IxdevioCategoriesStoreItemGetter getGetter(){
		return new IxdevioCategoriesStoreItemGetter();
	}
	/**
	 * Builds a GET request with a versioned Accept header and parses the reply into the store
	 * without broadcasting.
	 */
	public class IxdevioCategoriesStoreItemGetter  implements StoreItemGetter {
		@Override
		public StoreRequestBuilder getRequestBuilder() {
			Uri.Builder api = new Uri.Builder();
			api.appendEncodedPath("pod_categories")
			 .appendQueryParameter("pods_per",Integer.toString(getNumberOfPodsPer()));
			StoreRequestBuilder builder = new StoreRequestBuilder(api.toString(),Request.Method.GET,null);
			builder.setAccept("application/vnd.ixdevio-node-categories+json;v=1");
			return builder;
		}

		@Override
		public void processResponse(String key, JSONObject responceJson)
				throws Exception {
			List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
			JSONArray collectionsArray =responceJson.getJSONArray("categories");
	    for (int i=0;i< collectionsArray.length();i++){
				 JSONObject collectionJson =collectionsArray.getJSONObject(i);
				 collections.add(new IxdevioPodCollection(collectionJson,"pods"));
					
			}
			items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
		}

		@Override
		public boolean isItemComplete(Object item) {
			// Any stored item counts as complete, whatever it holds.
			return true;
		}
	}
	
}
