/*
 * A category collection whose items are read as Category objects from the JSON "items" array,
 * after the base class reads the shared fields.
 */
package com.ixdevio.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioCategoryCollection  extends IxdevioCollection<Category> {

	public IxdevioCategoryCollection(JSONObject collectionJson) throws JSONException {
		super(collectionJson);
		ItemsContainer.JSONConsumer<Category> jc = new ItemsContainer.JSONConsumer<Category>();
		items = jc.consumeJSONArray(collectionJson, "items", Category.class);
	}

	public Category getCategory(int index) {
		// Returns null when no items were parsed.
		return get(index);
	}

}
