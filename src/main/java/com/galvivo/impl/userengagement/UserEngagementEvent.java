package com.galvivo.impl.userengagement;

import android.net.Uri;
import android.text.TextUtils;

import com.galvivo.Promotion;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * User engagement (deep link) 이벤트.
 * <p>
 * An engagement URI is "interwork://host/path?query" with one of the host and path pairs below;
 * its query parameters are the event's parameters.
 */
public class UserEngagementEvent {

    private static final String SCHEME = "interwork";

    /** host, path and the event type they stand for */
    private static final Object[][] EVENT_URIS = {
            {"promotion", "/show", Promotion.EngagementEventType.PROMOTION_VIEW},
            {"offerwall", "/show", Promotion.EngagementEventType.OFFERWALL_VIEW},
            {"coupon", "/redeem", Promotion.EngagementEventType.COUPON},
            {"game", "/event", Promotion.EngagementEventType.EVENT},
            {"iap", "/iapupdated", Promotion.EngagementEventType.IAP_UPDATED},
            {"iap", "/promote", Promotion.EngagementEventType.IAP_PROMOTE},
    };

    /** Parameters of the engagement event being handled, until a request takes them. */
    private static JSONObject pendingParameters = null;

    public final String uri;
    public final Promotion.EngagementEventType type;
    public final JSONObject params = new JSONObject();

    private UserEngagementEvent(String uri, Promotion.EngagementEventType type) {
        this.uri = uri;
        this.type = type;
    }

    /**
     * The event of an engagement URI, or null when uri is none.
     */
    public static UserEngagementEvent parse(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Uri parsed = Uri.parse(uri);
        // An opaque uri such as "interwork:promotion" has no host and is rejected.
        if (!SCHEME.equals(parsed.getScheme()) || parsed.isOpaque()) {
            return null;
        }
        for (Object[] eventUri : EVENT_URIS) {
            if (eventUri[0].equals(parsed.getHost()) && eventUri[1].equals(parsed.getPath())) {
                UserEngagementEvent event = new UserEngagementEvent(uri, (Promotion.EngagementEventType) eventUri[2]);
                try {
                    for (String name : parsed.getQueryParameterNames()) {
                        // A repeated name keeps its first value only.
                        event.params.put(name, parsed.getQueryParameter(name));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return event;
            }
        }
        // A known scheme with an unlisted host or path gives null as well.
        return null;
    }

    /**
     * Keeps the parameters of the event being handled for the next request.
     */
    public static synchronized void setPendingParameters(JSONObject params) {
        pendingParameters = params;
    }

    /**
     * Adds the query parameters of the pending engagement event to a request, where the request
     * has no value of that name yet, and returns the same object. The parameters go with one
     * request only.
     */
    public static synchronized JSONObject appendQueryParameters(JSONObject request) {
        if (pendingParameters == null) {
            return request;
        }
        try {
            Iterator<String> names = pendingParameters.keys();
            while (names.hasNext()) {
                String name = names.next();
                // A value the request already has wins over the pending one.
                if (!request.has(name)) {
                    request.put(name, pendingParameters.get(name));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even after a failure, so the parameters reach at most one request.
        pendingParameters = null;
        return request;
    }
}
