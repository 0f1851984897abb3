/*
 * Keeps per-key lists of mixed collections from the "collections" endpoint and broadcasts
 * "com.ixdevio.collection_updated" when a list changes. Each JSON entry whose "type" is "CATEGORY"
 * becomes an IxdevioCategoryCollection, and any other entry becomes an IxdevioPodCollection read
 * from its "items" array. requestCollection triggers refreshCollection only when the base Store's
 * requestItem agrees. followPod fans a follow change out to every stored collection.
 */
package com.ixdevio.model;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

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

public class IxdevioCollectionsStore  extends Store<List<IxdevioCollection<?>>> {
	/**
	 * Created eagerly. After freeInstance, the next getInstance call creates a new, empty store.
	 */
	private static IxdevioCollectionsStore _instance = new IxdevioCollectionsStore();
	private IxdevioCollectionsStore(){
	}
	public static IxdevioCollectionsStore getInstance(){
		if (_instance == null){
			_instance = new IxdevioCollectionsStore();
		}
		return _instance;
	}
	public static void freeInstance(){
		_instance =null;
	}
	public static int size(){
		return _instance == null? 0 : _instance.items.size();
	}
	public static final String BM_REFRESH_VIEW = "com.ixdevio.collection_updated";

	@Override
	protected String _addOrUpdateFromJson(String key,JSONObject collectionsJson,boolean broadcast)
			throws JSONException {
		StoreItem<List<IxdevioCollection<?>>> oldItem = items.get(key);
		// Collections about to be replaced are taken off the VolleyBall bus first, so the replaced
		// objects no longer take part in bus events.
		if (oldItem != null){
			for (IxdevioCollection<?> c : oldItem.getItem()){
				VolleyBall.getInstance().getBus().unregister(c);
			}
		}
		List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
		JSONArray collectionsArray =collectionsJson.getJSONArray("collections");
    for (int i=0;i< collectionsArray.length();i++){
			 JSONObject collectionJson =collectionsArray.getJSONObject(i);
			 //maybe its a category container.
			 if ("CATEGORY".equals(collectionJson.getString("type"))){
				 collections.add(new IxdevioCategoryCollection(collectionJson));
			 }else{
				 collections.add(new IxdevioPodCollection(collectionJson,"items"));
			 }
		}
		items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
		if(broadcast){
			broadcastRefreshMessage(SUCCESS);
		}
		return key;
	}
	@Override
	protected String getBroadcastAction() {
		return BM_REFRESH_VIEW;
	}
	public void requestCollection(String key) {
		if(requestItem(key)){
			refreshCollection(key);
		}
	}
	public void followPod(String scid, boolean followed)
	{
		// Walks every key's list, not just one, so each stored copy of a pod sees the change.
		for (StoreItem<List<IxdevioCollection<?>>> si: items.values())
		{
			List<IxdevioCollection<?>> collections = si.getItem();
			for(IxdevioCollection<?> coll : collections)
			{
				coll.followPod(scid, followed);
			}
		}
	
	}
  private int getNumberOfPodsPer(){
		Context ctx = PassportApplication.getContext();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		ctx.getResources().getDimension(R.dimen.explore_standardMargin);
		float totalPodWidth = ctx.getResources().getDimension(R.dimen.explore_totalWidth);
		// Screen width is divided by the pod width as a float. For example, 720 / 250 = 2.88
		// rounds up to 3, and the method returns 6.
		int ItemsPerPage = (int) Math.ceil(size.x / totalPodWidth);
		return (ItemsPerPage) * 2;
  }
	public void refreshCollection(String key){
		Uri.Builder api = new Uri.Builder();
		api.appendEncodedPath("collections")
		 .appendQueryParameter("item_count",Integer.toString(Math.min(25, getNumberOfPodsPer())));
		ApiWrapperFactory.RequestBuilder builder =ApiWrapperFactory.getBuilder_api(api.toString())
				.setAcceptHeader("application/vnd.ixdevio-node-collections+json;v=2")
				.setErrorListener(new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError response) {
						// Transport errors only broadcast NETWORK_ERROR and keep whatever was
						// stored before.
						broadcastRefreshMessage(NETWORK_ERROR);
					}
				}).setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject collectionsJson) {
				try {
					List<IxdevioCollection<?>> collections = new ArrayList<IxdevioCollection<?>>();
					JSONArray collectionsArray =collectionsJson.getJSONArray("collections");
			    for (int i=0;i< collectionsArray.length();i++){
						 JSONObject collectionJson =collectionsArray.getJSONObject(i);
							// maybe its a category container.
						 if ("CATEGORY".equals(collectionJson.getString("type"))){
							 collections.add(new IxdevioCategoryCollection(collectionJson ));
						 }else{
							 collections.add(new IxdevioPodCollection(collectionJson,"items"));
						 }
						 
					}
					// Stored only after every entry parses; any JSONException broadcasts NETWORK_ERROR
					// and keeps the old item.
					items.put(key, new StoreItem<List<IxdevioCollection<?>>>(collections));
					broadcastRefreshMessage(SUCCESS);
				} catch (JSONException e) {
					broadcastRefreshMessage(NETWORK_ERROR);
				} 
			}
		});
		
		VolleyBall.getInstance().getQueue().add(builder.build());
	}
	
}
