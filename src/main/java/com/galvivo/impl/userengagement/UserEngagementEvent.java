package com.galvivo.impl.userengagement;

import org.json.JSONObject;

/**
 * User engagement (deep link) 이벤트.
 */
public class UserEngagementEvent {

    /**
     * Adds the query parameters of the pending engagement event to a request. There is none to
     * add here, so the request comes back as it was given (the same object).
     */
    public static JSONObject appendQueryParameters(JSONObject request) {
        return request;
    }
}
