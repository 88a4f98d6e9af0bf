// Stands in for the Facebook SDK's GraphResponse: the JSON a Graph request answered, null on error.
package com.facebook;

import org.json.JSONObject;

/**
 * Has no getError(); the SDK's GraphResponse carries a FacebookRequestError when a request fails.
 */
public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
