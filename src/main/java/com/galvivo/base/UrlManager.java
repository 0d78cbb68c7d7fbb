/*
 * Keeps a two-level table of service base URLs: the outer key is a zone string ("test", "sandbox"
 * or "real") and the inner key is a short service string taken from UrlKeys. The single shared
 * instance fills all three zone tables in its constructor from UrlConsts and keeps them for the
 * life of the process. getUrl and setUrl ask Configuration for the current zone on every call, so
 * a zone switch changes which table they use on the next call without rebuilding anything.
 * getMirrorUrl is separate from the table: it rewrites a given URL to a mirror origin listed in a
 * JSON-valued property.
 */
package com.galvivo.base;

import android.text.TextUtils;

import com.galvivo.Configuration;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UrlManager {

	public String TAG = UrlManager.class.getSimpleName();
	
	/**
	 * Created eagerly when the class is initialized, and the constructor is private, so JVM
	 * class-initialization rules make this the only instance and getInstance needs no locking.
	 */
	private static final UrlManager urlManager = new UrlManager();

	/**
	 * Outer keys must equal what Configuration.ZoneType.getValue() returns, or lookups for that
	 * zone find no table. The inner maps are plain mutable HashMaps that setUrl writes into, which
	 * is why getUrl and setUrl both synchronize on this instance.
	 */
	private Map<String, Map<String, String>> mapUrl;

	/**
	 * Every UrlKeys constant gets one entry in each of the three zone blocks below (26 keys per
	 * zone). Adding a key means adding three UrlConsts constants and one line in each block; a key
	 * left out of a block makes getUrl return null for it in that zone only.
	 */
	private UrlManager() {
		mapUrl = new HashMap<>();

		// The freshly put map is fetched back so the following puts fill the same object that now
		// sits inside mapUrl.
		mapUrl.put("test", new HashMap<String, String>());
		Map<String, String> mapTest = mapUrl.get("test");
		mapTest.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_TEST.getUrl());
		mapTest.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_TEST.getUrl());
		mapTest.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_TEST.getUrl());
		mapTest.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_TEST.getUrl());
		mapTest.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_TEST.getUrl());
		mapTest.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_TEST.getUrl());
		mapTest.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_TEST.getUrl());
		mapTest.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_TEST.getUrl());
		mapTest.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_TEST.getUrl());
		mapTest.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_TEST.getUrl());
		mapTest.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_TEST.getUrl());
		mapTest.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_TEST.getUrl());
		mapTest.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_TEST.getUrl());
		mapTest.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_TEST.getUrl());
		mapTest.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_TEST.getUrl());
		mapTest.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_TEST.getUrl());
		mapTest.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_TEST.getUrl());
		mapTest.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_TEST.getUrl());
		mapTest.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_TEST.getUrl());
		mapTest.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_TEST.getUrl());
		mapTest.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_TEST.getUrl());

		// Same 26 keys as the test block, paired with the sandbox constants; the order of the puts
		// does not matter because keys are distinct.
		mapUrl.put("sandbox", new HashMap<String, String>());
		Map<String, String> mapSandbox = mapUrl.get("sandbox");
		mapSandbox.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_SANDBOX.getUrl());
		mapSandbox.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_SANDBOX.getUrl());
		
		// Same 26 keys again, paired with the real constants.
		mapUrl.put("real", new HashMap<String, String>());
		Map<String, String> mapReal = mapUrl.get("real");
		mapReal.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_REAL.getUrl());
		mapReal.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_REAL.getUrl());
		mapReal.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_REAL.getUrl());
		mapReal.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_REAL.getUrl());
		mapReal.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_REAL.getUrl());
		mapReal.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_REAL.getUrl());
		mapReal.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_REAL.getUrl());
		mapReal.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_REAL.getUrl());
		mapReal.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_REAL.getUrl());
		mapReal.put(UrlKeys.PUSH_NEW.getValue(), UrlConsts.PUSH_NEW_REAL.getUrl());
		mapReal.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_REAL.getUrl());
		mapReal.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_REAL.getUrl());
		mapReal.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_REAL.getUrl());
		mapReal.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_REAL.getUrl());
		mapReal.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_REAL.getUrl());
		mapReal.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_REAL.getUrl());
		mapReal.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_REAL.getUrl());
		mapReal.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_REAL.getUrl());
		mapReal.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_REAL.getUrl());
		mapReal.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_REAL.getUrl());
		mapReal.put(UrlKeys.CUSTOMER_CENTER.getValue(), UrlConsts.CUSTOMER_CENTER_REAL.getUrl());

	}

	public static UrlManager getInstance() {
		return urlManager;
	}

	/**
	 * Each constant's string is the inner-map key, so getUrl(UrlKeys) and getUrl(String) reach the
	 * same entry, for example IAPV4 and the raw string "iapv4". The strings must stay distinct:
	 * two constants sharing a string would share one map entry, and the later put in the
	 * constructor would win.
	 */
	public enum UrlKeys {
		ACTIVEUSER("au"),
		LOGINCENTER("lc"),
		SOCIAL_API("sc_api"),
		SOCIAL_WEB("sc_web"),
		SOCIAL_API_CN("sc_api_cn"),
		SOCIAL_WEB_CN("sc_web_cn"),
		SOCIAL_FRIEND_API("sc_fri_api_cn"),
		SOCIAL_FRIEND_WEB("sc_fri_web_cn"),
		PROMOTION("pmtn"),
		NEW_PROMOTION("new_pmtn"),
		PROMOTION_OFFERWALL("pmtn_wall"),
		PROMOTION_ACQUISITION("pmtn_acquisition"),
		USER_ENGAGEMENT_COUPON("ue_coupon"),
		PUSH("push"),
		PUSH_NEW("push_new"),
		IAP("iap"),
		IAPV4("iapv4"),
		IAP_LEBI_API("iap_lebi"),
		IAP_LEBI_WEB("iap_lebi_charge"),
		ANALYTICS("analytics"),
		AUTHV4("authv4"),
		PROVISION("provision"),
		PROFILE_WEB("profile_web"),
		PROFILE_API("profile_api"),
		MEMBERSHIP("membership"),
		CUSTOMER_CENTER("customer_center");

		private String value;

		UrlKeys(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Three constants per service, one per zone, named SERVICE_ZONE. The constructor picks them by
	 * name and stores only their url, keyed by UrlKeys; value repeats that key's string. The
	 * stored strings differ in shape: some are a bare scheme and host, some end in a path, and
	 * some end in a slash (the acquisition entries end in "/ua/"), so callers that append paths
	 * get what the stored string allows.
	 */
	private static enum UrlConsts {
		//activeuser
		ACTIVEUSER_TEST(UrlKeys.ACTIVEUSER.getValue(), "http://test.activeuser.corp-net.example"),
		ACTIVEUSER_SANDBOX(UrlKeys.ACTIVEUSER.getValue(), "https://sandbox-activeuser.svc-cn.example"),
		ACTIVEUSER_REAL(UrlKeys.ACTIVEUSER.getValue(), "https://activeuser.svc-cn.example"),

		//logincenter
		LOGINCENTER_TEST(UrlKeys.LOGINCENTER.getValue(), "http://test-logincenter.corp-net.example"),
		LOGINCENTER_SANDBOX(UrlKeys.LOGINCENTER.getValue(), "https://sandbox-logincenter.svc-cn.example"),
		LOGINCENTER_REAL(UrlKeys.LOGINCENTER.getValue(), "https://logincenter.svc-cn.example"),

		//social
		SOCIAL_API_TEST(UrlKeys.SOCIAL_API.getValue(), "http://test-api.corp-main.example"),
		SOCIAL_API_SANDBOX(UrlKeys.SOCIAL_API.getValue(), "https://sandbox-api.corp-main.example"),
		SOCIAL_API_REAL(UrlKeys.SOCIAL_API.getValue(), "https://api.corp-main.example"),
		SOCIAL_API_CN_TEST(UrlKeys.SOCIAL_API_CN.getValue(), "http://test-api.svc-cn.example"),
		SOCIAL_API_CN_SANDBOX(UrlKeys.SOCIAL_API_CN.getValue(), "https://sandbox-api.svc-cn.example"),
		SOCIAL_API_CN_REAL(UrlKeys.SOCIAL_API_CN.getValue(), "https://api.svc-cn.example"),

		SOCIAL_WEB_TEST(UrlKeys.SOCIAL_WEB.getValue(), "http://test-hub.corp-main.example"),
		SOCIAL_WEB_SANDBOX(UrlKeys.SOCIAL_WEB.getValue(), "https://sandbox-hub.corp-main.example"),
		SOCIAL_WEB_REAL(UrlKeys.SOCIAL_WEB.getValue(), "https://hub.corp-main.example"),
		SOCIAL_WEB_CN_TEST(UrlKeys.SOCIAL_WEB_CN.getValue(), "http://test-hub.svc-cn.example"),
		SOCIAL_WEB_CN_SANDBOX(UrlKeys.SOCIAL_WEB_CN.getValue(), "https://sandbox-hub.svc-cn.example"),
		SOCIAL_WEB_CN_REAL(UrlKeys.SOCIAL_WEB_CN.getValue(), "https://hub.svc-cn.example"),

		SOCIAL_FRIEND_API_TEST(UrlKeys.SOCIAL_FRIEND_API.getValue(), "http://test-friend-api.svc-cn.example/api"),
		SOCIAL_FRIEND_API_SANDBOX(UrlKeys.SOCIAL_FRIEND_API.getValue(), "https://sandbox-friend-api.svc-cn.example/api"),
		SOCIAL_FRIEND_API_REAL(UrlKeys.SOCIAL_FRIEND_API.getValue(), "https://friend-api.svc-cn.example/api"),
		SOCIAL_FRIEND_WEB_TEST(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "http://test-friend-hub.svc-cn.example"),
		SOCIAL_FRIEND_WEB_SANDBOX(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "https://sandbox-friend-hub.svc-cn.example"),
		SOCIAL_FRIEND_WEB_REAL(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "https://friend-hub.svc-cn.example"),


		//Promotion
		PROMOTION_TEST(UrlKeys.PROMOTION.getValue(), "http://test.mercury.corp-main.example"),
		PROMOTION_SANDBOX(UrlKeys.PROMOTION.getValue(), "https://sandbox-m-mercury.svc-cn.example"),
		PROMOTION_REAL(UrlKeys.PROMOTION.getValue(), "https://m-mercury.svc-cn.example"),

		//New Promotion
		NEW_PROMOTION_TEST(UrlKeys.NEW_PROMOTION.getValue(), "http://test-promotion.svc-cn.example"),
		NEW_PROMOTION_SANDBOX(UrlKeys.NEW_PROMOTION.getValue(), "https://sandbox-promotion.svc-cn.example"),
		NEW_PROMOTION_REAL(UrlKeys.NEW_PROMOTION.getValue(), "https://promotion.svc-cn.example"),

		//promotion offerwall
		PROMOTION_OFFERWALL_TEST(UrlKeys.PROMOTION_OFFERWALL.getValue(), "http://test.wall.corp-main.example"),
		PROMOTION_OFFERWALL_SANDBOX(UrlKeys.PROMOTION_OFFERWALL.getValue(), "https://sandbox-m-wall.svc-cn.example"),
		PROMOTION_OFFERWALL_REAL(UrlKeys.PROMOTION_OFFERWALL.getValue(), "https://m-wall.svc-cn.example"),

		//promotion user acquisition
		PROMOTION_ACQUISITION_TEST(UrlKeys.PROMOTION_ACQUISITION.getValue(), "http://test-promotion.svc-cn.example/ua/"),
		PROMOTION_ACQUISITION_SANDBOX(UrlKeys.PROMOTION_ACQUISITION.getValue(), "https://sandbox-promotion.svc-cn.example/ua/"),
		PROMOTION_ACQUISITION_REAL(UrlKeys.PROMOTION_ACQUISITION.getValue(), "https://promotion.svc-cn.example/ua/"),

		//user engagement coupon
		USER_ENGAGEMENT_COUPON_TEST(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "http://test-coupon.svc-cn.example/ci/coupon_page/version2/submit"),
		USER_ENGAGEMENT_COUPON_SANDBOX(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "https://sandbox-coupon.svc-cn.example/ci/coupon_page/version2/submit"),
		USER_ENGAGEMENT_COUPON_REAL(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "https://coupon.svc-cn.example/ci/coupon_page/version2/submit"),

		//Push
		PUSH_TEST(UrlKeys.PUSH.getValue(), "http://test-push.svc-cn.example/api"),
		PUSH_SANDBOX(UrlKeys.PUSH.getValue(), "https://sandbox-push.svc-cn.example/api"),
		PUSH_REAL(UrlKeys.PUSH.getValue(), "https://push.svc-cn.example/api"),

		//Push New
		PUSH_NEW_TEST(UrlKeys.PUSH_NEW.getValue(), "https://test-notification.svc-cn.example/push"),
		PUSH_NEW_SANDBOX(UrlKeys.PUSH_NEW.getValue(), "https://sandbox-notification.svc-cn.example/push"),
		PUSH_NEW_REAL(UrlKeys.PUSH_NEW.getValue(), "https://notification.svc-cn.example/push"),

		//iap
		IAP_TEST(UrlKeys.IAP.getValue(), "http://test-iapsvc.corp-net.example/api/call"),
		IAP_SANDBOX(UrlKeys.IAP.getValue(), "https://sandbox-iapsvc.svc-cn.example/api/call"),
		IAP_REAL(UrlKeys.IAP.getValue(), "https://iapsvc.svc-cn.example/api/call"),
		
		//iap v4
		IAPV4_TEST(UrlKeys.IAPV4.getValue(), "http://test-iapsvc.corp-net.example/api_v4/call"),
		IAPV4_SANDBOX(UrlKeys.IAPV4.getValue(), "https://sandbox-iapsvc.svc-cn.example/api_v4/call"),
		IAPV4_REAL(UrlKeys.IAPV4.getValue(), "https://iapsvc.svc-cn.example/api_v4/call"),

		//iap lebi
		IAP_LEBI_API_TEST(UrlKeys.IAP_LEBI_API.getValue(), "http://test-m-billapi.svc-cn.example/module/api"),
		IAP_LEBI_API_SANDBOX(UrlKeys.IAP_LEBI_API.getValue(), "https://sandbox-m-billapi.svc-cn.example/module/api"),
		IAP_LEBI_API_REAL(UrlKeys.IAP_LEBI_API.getValue(), "https://m-billapi.svc-cn.example/module/api"),
		IAP_LEBI_WEB_TEST(UrlKeys.IAP_LEBI_WEB.getValue(), "https://test-m-bill.svc-cn.example/cn/login/BillLogin.jsp"),
		IAP_LEBI_WEB_SANDBOX(UrlKeys.IAP_LEBI_WEB.getValue(), "https://sandbox-m-bill.svc-cn.example/cn/login/BillLogin.jsp"),
		IAP_LEBI_WEB_REAL(UrlKeys.IAP_LEBI_WEB.getValue(), "https://m-bill.svc-cn.example/cn/login/BillLogin.jsp"),

		//analytics
		ANALYTICS_TEST(UrlKeys.ANALYTICS.getValue(), "http://test-analytics-log.svc-log.example"),
		ANALYTICS_SANDBOX(UrlKeys.ANALYTICS.getValue(), "https://sandbox-analytics-log.svc-log.example"),
		ANALYTICS_REAL(UrlKeys.ANALYTICS.getValue(), "https://analytics-log.svc-log.example"),


		// AUTHV4
		AUTHV4_TEST(UrlKeys.AUTHV4.getValue(), "http://test-auth.svc-cn.example"),
		AUTHV4_SANDBOX(UrlKeys.AUTHV4.getValue(), "https://sandbox-auth.svc-cn.example"),
		AUTHV4_REAL(UrlKeys.AUTHV4.getValue(), "https://auth.svc-cn.example"),

		// PROVISION
		PROVISION_TEST(UrlKeys.PROVISION.getValue(), "http://test-provision.svc-cn.example"),
		PROVISION_SANDBOX(UrlKeys.PROVISION.getValue(), "https://sandbox-provision.svc-cn.example"),
		PROVISION_REAL(UrlKeys.PROVISION.getValue(), "https://provision.svc-cn.example"),

		// PROFILE
		PROFILE_WEB_TEST(UrlKeys.PROFILE_WEB.getValue(), "http://test-profile.svc-cn.example"),
		PROFILE_WEB_SANDBOX(UrlKeys.PROFILE_WEB.getValue(), "https://sandbox-profile.svc-cn.example"),
		PROFILE_WEB_REAL(UrlKeys.PROFILE_WEB.getValue(), "https://profile.svc-cn.example"),
		PROFILE_API_TEST(UrlKeys.PROFILE_API.getValue(), "http://test-api-profile.svc-cn.example"),
		PROFILE_API_SANDBOX(UrlKeys.PROFILE_API.getValue(), "https://sandbox-api-profile.svc-cn.example"),
		PROFILE_API_REAL(UrlKeys.PROFILE_API.getValue(), "https://api-profile.svc-cn.example"),

		// Membership
		MEMBERSHIP_TEST(UrlKeys.MEMBERSHIP.getValue(), "http://test-member.svc-cn.example"),
		MEMBERSHIP_SANDBOX(UrlKeys.MEMBERSHIP.getValue(), "https://sandbox-member.svc-cn.example"),
		MEMBERSHIP_REAL(UrlKeys.MEMBERSHIP.getValue(), "https://member.svc-cn.example"),

		//Customer Center
		CUSTOMER_CENTER_TEST(UrlKeys.CUSTOMER_CENTER.getValue(), "https://test-customer.svc-cn.example/inquiry"),
		CUSTOMER_CENTER_SANDBOX(UrlKeys.CUSTOMER_CENTER.getValue(), "https://sandbox-customer.svc-cn.example/inquiry"),
		CUSTOMER_CENTER_REAL(UrlKeys.CUSTOMER_CENTER.getValue(), "https://customer.svc-cn.example/inquiry");

		private String value;
		private String url;

		/**
		 * value is the matching UrlKeys string and url the base address for one zone.
		 */
		UrlConsts(String value, String url) {
			this.value = value;
			this.url = url;
		}

		public String getValue() {
			return value;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Looks up the table for the current zone, then the key inside it. It returns null when the
	 * zone has no table and also when the key is absent (HashMap.get). Example: zone value
	 * "sandbox" with key "push" selects the sandbox table and returns what PUSH_SANDBOX holds.
	 * Holding the lock keeps this read from overlapping a put from setUrl on the same HashMap.
	 */
	public synchronized String getUrl(String key) {
		// The zone is read on each call rather than cached, so the result follows the zone in
		// effect at call time; a null zone would throw NullPointerException on the next line.
		Configuration.ZoneType zone = Configuration.getZone();
		Map<String, String> m = mapUrl.get(zone.getValue());
		if (m == null)
			return null;

		// Fetches the same map already held in m, still under the lock, so the second lookup sees
		// the same table.
		return mapUrl.get(zone.getValue()).get(key);
	}
	
	/**
	 * Delegates to the string form, which takes the lock. A null key throws NullPointerException
	 * at key.getValue().
	 */
	public String getUrl(UrlKeys key) {
		return getUrl(key.getValue());
	}

	public String getMirrorUrl(String surl) {
		// Default "" makes a missing property behave exactly like an empty one, so the method
		// returns null without parsing.
		String sMirrorDomain = Property.getInstance().getValue("authv4.mirror_server_domain", "");
		String mirrorUrl = null;

		// TextUtils.isEmpty is true for both null and "", so parsing is skipped in either case.
		if (!TextUtils.isEmpty(sMirrorDomain)) {
			JSONObject jsonMirrorData;
			try {
				jsonMirrorData = new JSONObject(sMirrorDomain);
				URL url = new URL(surl);
				// Host and path are joined with no separator; getPath already starts with "/" when
				// a path exists and is "" when it does not, so a URL with no path matches a key
				// that is the bare host. getHost leaves out the port, so the port plays no part in
				// matching.
				String hostPlusPath = url.getHost() + url.getPath();

				// keys are "host + path" of the original url, values are the mirror domain
				Iterator<String> iter = jsonMirrorData.keys();
				// Stops at the first key that matches. JSONObject keys are unique, so at most one
				// can match.
				while (iter.hasNext()) {
					String key = iter.next();
					// An exact, case-sensitive comparison; a trailing slash in the URL path must
					// also appear in the JSON key.
					if (TextUtils.equals(key, hostPlusPath)) {
						String targetDomain = jsonMirrorData.getString(key);
						// The scheme of the input is kept and the mirror value is used verbatim,
						// so a value that carries a port or path passes that through, and an http
						// input yields an http mirror.
						mirrorUrl = url.getProtocol()+"://"+targetDomain;
						break;
					}
				}

			} catch (Exception e) {
				// Covers malformed JSON, a malformed or null URL and a non-string value. The error
				// is printed and not rethrown, so the caller sees only a null result.
				e.printStackTrace();
			}
		}

		return mirrorUrl;
	}
	
	/**
	 * Overrides or adds one entry in the current zone's table only; the other zones keep their own
	 * values. Any key is accepted, including strings outside UrlKeys. Because the singleton holds
	 * the map, the override lasts for the rest of the process. It stays with its zone, so it is
	 * hidden after a zone switch and returns when that zone is active again. A null url is stored
	 * as is, after which getUrl returns null for that key.
	 */
	public synchronized void setUrl(String key, String url) {
		Configuration.ZoneType zone = Configuration.getZone();
		Map<String, String> m = mapUrl.get(zone.getValue());
		// With no table for the current zone the call does nothing, so an override made under an
		// unknown zone is silently lost.
		if (m == null)
			return;

		mapUrl.get(zone.getValue()).put(key, url);
	}

}
