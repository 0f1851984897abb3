/*
 * Builds Node objects from JSON. Text input is parsed through the New Relic JSONObject wrapper,
 * and a missing "type" key throws JSONException before any Node is made.
 */
package com.ixdevio.model.node;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeFactory {
    public static Node makeNode(String json) throws JSONException {
        return makeNode(JSONObjectInstrumentation.init(json));
    }

    public static Node makeNode(JSONObject json) throws JSONException {
        //TODO actually use json.type
        json.getString("type");
        return new Node(json);
    }
}
