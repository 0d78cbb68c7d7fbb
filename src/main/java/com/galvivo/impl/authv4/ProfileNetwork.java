/*
 * Posts the signed-in player's provider profile to the profile server through one lazily created
 * shared instance. The JSON body holds the app id, the stored device id, the player id, the
 * provider value and the given image url and name. Any null value is sent as JSON null, so every
 * key is always present. The player's token goes in the Authorization header, and HttpClient
 * returns its answer to the caller's listener.
 */
package com.galvivo.impl.authv4;

import com.galvivo.AuthV4;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

/**
 * Uploads the profile (picture url and name) a provider gave after sign-in to the profile
 * server.
 */
public class ProfileNetwork {

    /**
     * volatile makes double-checked locking work: another thread never sees a reference to a
     * half-built instance.
     */
    private static volatile ProfileNetwork instance = null;

    public static ProfileNetwork getInstance() {
        if (null == instance) {
            synchronized (ProfileNetwork.class) {
                // Checked again under the lock so that two threads passing the first check
                // together don't build two instances.
                if (null == instance) {
                    instance = new ProfileNetwork();
                }
            }
        }
        return instance;
    }

    private ProfileNetwork() {
    }

    /**
     * Posts the signed-in player's profile from the given provider to PROFILE_API /profile/upload,
     * with the player token as Authorization. The listener gets HttpClient's answer as it is.
     */
    public void upload(AuthV4.ProviderType providerType, String imageUrl, String name, HttpClient.HttpRequestListener listener) {
        // Read once for both the body and the header. With no player, player_id is JSON null and
        // no Authorization header is added, but the request is still sent.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject data = new JSONObjectCI();
        try {
            data.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            data.put("did", AuthV4Network.checkNull(Property.getInstance().getValue("authv4.did")));
            data.put("player_id", playerInfo != null ? playerInfo.playerId : JSONObject.NULL);
            data.put("idp", providerType != null ? providerType.getValue() : JSONObject.NULL);
            data.put("player_image_url", AuthV4Network.checkNull(imageUrl));
            data.put("player_name", AuthV4Network.checkNull(name));
        } catch (Exception e) {
            // The request still goes out with whatever keys were put before the failure.
            LoggerImpl.wB(AuthV4.TAG, "[ProfileNetwork] upload, invalid data: " + e.toString());
        }

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/profile/upload");
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(data.toString(), Crypto.CryptoHashType.SHA256, listener);
    }
}
