package com.galvivo.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버 요청 본문용 JSONObject. Besides the usual puts it can add the signed-in identity
 * fields named by {@link KEY}.
 */
public class JSONObjectCI extends JSONObject {

    /** 요청에 넣을 수 있는 계정 정보 */
    public enum KEY {
        /** "vid": the signed-in account's vid used by the social server (property auth.account_vid). */
        VID_SOCIAL
    }

    public JSONObjectCI() {
        super();
    }

    /**
     * Puts each listed identity field. A missing value is sent as an empty string.
     */
    public JSONObjectCI put(KEY[] keys) throws JSONException {
        // A key listed twice writes the same field again, and the last write stays.
        for (KEY key : keys) {
            switch (key) {
                case VID_SOCIAL:
                    // Read at each call, so the vid of the account signed in at that moment is
                    // sent. An unset property still sends the key, with "".
                    String vid = Property.getInstance().getValue("auth.account_vid");
                    put("vid", vid != null ? vid : "");
                    break;
            }
        }
        return this;
    }
}
