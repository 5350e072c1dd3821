// Stand-in for the Facebook SDK 3 sign-in service (see Session): a Graph reply's JSON object.
package com.facebook;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject json;

    GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
