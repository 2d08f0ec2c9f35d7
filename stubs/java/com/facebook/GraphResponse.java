// Stand-in for the Facebook SDK's GraphResponse: the JSON answer of a stand-in GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest mRequest;
    private final JSONObject mJson;

    GraphResponse(GraphRequest request, JSONObject json) {
        mRequest = request;
        mJson = json;
    }

    /**
     * Null for an error response.
     */
    public JSONObject getJSONObject() {
        return mJson;
    }

    /**
     * The request for the next page, or null after the last page.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = mJson == null ? null : mJson.optJSONObject("paging");
        if (paging == null || !paging.has("next")) {
            return null;
        }
        return mRequest.newPageRequest(paging.optString("next"));
    }
}
