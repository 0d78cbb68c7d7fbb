/*
 * Sends requests to a social server and parses its replies. Request methods join a UrlManager base
 * (SOCIAL_API_CN for profile and PGS calls, SOCIAL_FRIEND_API for friend, message and address-book
 * calls) with a fixed path, usually seed a JSONObjectCI body with the VID_SOCIAL key, and hand it
 * to HttpClient.requestHttp with the caller's listener. The static restoreCookie methods store
 * device fields and four encodeHashAES values as cookies for the social domain. The nested
 * Response classes turn a reply string into an error code and a ResultAPI, plus profiles or a
 * badge for some calls.
 */
package com.galvivo.impl.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveGraph {
	/**
	 * Created eagerly at class load; with the private constructor below, getInstance always
	 * returns this one object.
	 */
	private static HiveGraph hiveGraph = new HiveGraph();
	public static HiveGraph getInstance() {
		return hiveGraph;
	}
	
	/**
	 * Cookie domain for the social host: without a leading dot up to API level GINGERBREAD_MR1,
	 * with one on later levels. restoreCookie writes under it and setHttpClientCookie reads it.
	 */
	public static final String PEPPERMINT_QPYOU_COOKIE_URL	= (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)? "social.example" : ".social.example";
	private HiveGraph() {}

	/**
	 * PGS 사용에 대한 서버 등록
	 *
	 * @param listener 
	 */
	public void deviceUsePGS(HttpClient.HttpRequestListener listener) {
		Context context	= Configuration.getContext();
		JSONObjectCI request;
		String url;

		// The retry count comes from the social.pgs.retry_count property, "0" when unset; a
		// non-integer value makes parseInt throw out of this method before any request is built.
		int retryCount = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
		
		request = new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A failing put is only printed, so the request still goes out, missing any field not yet
		// added.
		try {
			request.put("appid" , Configuration.getAppId());
			request.put("mcc", Android.getMobileCountryCode(context));	// mobile country code
			request.put("dcc", Android.getNetworkCountryIso(context));	// country code
			request.put("retrypgs" , retryCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		url	= UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/device/use_pgs";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		
		// Unlike the other requests, this one gets no cookie lookup or content-type and accept
		// headers, and asks requestHttp for MD5 hashing.
		new HttpClient(url).requestHttp(request.toString(), Crypto.CryptoHashType.MD5, listener);
	}

	/**
	 * 로그인하고 있는 사용자 본인의 프로필 정보를 요청한다.
	 *
	 * @param listener 
	 */
	public void userMe(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/user/me";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		HttpClient client	= new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		JSONObjectCI request;
		request	= new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(request.toString(), listener);
	}

	/**
	 * 매개변수에 지정한 handleID 리스트에 대한 사용자 프로필 정보를 요청한다.
	 *
	 * @param handleIdList handle id 리스트
	 * @param listener
	 */
	public HttpClient.HttpClientResponse users(Collection<String> handleIdList, HttpClient.HttpRequestListener listener) {
		String url	= UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/users";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		JSONObjectCI request;
		request	= new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The handle IDs go out as one JSON array under uid_list, in the collection's
			// iteration order.
			request.put("uid_list", new JSONArray(handleIdList));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpClient client	= new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		
		// Unlike most calls, this passes the JSONObjectCI itself rather than its text, and returns
		// requestHttp's response to the caller.
		return client.requestHttp(request, listener);
	}

	/**
	 * 로그인하고 있는 사용자 본인의 프로필을 수정한다.
	 *
	 * @param request 프로필 정보가 담겨 있는 JsonObject
	 * @param listener
	 */
	public void userModify(JSONObject request, HttpClient.HttpRequestListener listener) {
		// The caller's object is sent unchanged, with no VID_SOCIAL entry added here; a null
		// request throws NullPointerException at toString.
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/user/modify_info";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);

		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		
		client.requestHttp(request.toString(), listener);
	}

	/**
	 * 친구 리스트를 요청한다.
	 * 
	 * @param friendType : friend type
	 * @param listener : response handler
	 */
	public void getFriends(SocialHive.FriendType friendType, HttpClient.HttpRequestListener listener) {
		String url, subPath;
		// Friend and invitation lists share this base and differ only in path; for example IN_GAME
		// requests the base followed by /friends/game.
		subPath	= UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);

		// A null friendType throws NullPointerException here, as any switch over a null enum does.
		switch (friendType) {
		case ALL_GAME:
			url	= subPath + "/friends";
			break;

		case IN_GAME:
			url	= subPath + "/friends/game";
			break;

		case OUT_GAME:
			url	= subPath + "/friends/other";
			break;

		case INVITED:
			url	= subPath + "/message/get_invitations";
			break;

		// An unhandled type is logged and the method returns without sending anything, so the
		// listener is never called.
		default:
			LoggerImpl.wB(null, "Unknown request : " + friendType );
			LoggerImpl.iB("SOCIAL_URL_TEST", "unknown friendType");
			return;
		}

		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		JSONObjectCI request;
		request	= new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(request.toString(), listener);
	}

	/**
	 * 메시지 보내기
	 *
	 * @param message 메시지 정보
	 * @param bInvite 
	 * @param listener
	 */
	public HttpClient.HttpClientResponse messageWrite(SocialHive.MessageContent message, boolean bInvite, HttpClient.HttpRequestListener listener)
	{
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API) + "/message/write";
		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		JSONObjectCI request;
		request = new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reading a null message throws NullPointerException, which the JSONException catch does
		// not handle; a failing put leaves the remaining fields out.
		try {
			request.put("uid", message.uid);
			request.put("text", message.message);
			request.put("picture", message.imageUrl);
			request.put("thumbnail", message.thumbnailUrl);
			request.put("push", message.usePush);
			request.put("invite", bInvite);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The cast requires appendQueryParameters to hand back a JSONObjectCI; any other
		// JSONObject would raise ClassCastException here.
		request = (JSONObjectCI) UserEngagementEvent.appendQueryParameters(request);

		
		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		return (client.requestHttp(request.toString(), listener));
	}
	
	/**
	 * 주소록 동기화 수
	 * 
	 * @param listener : response handler
	 */
	public void getAddressBookSyncCount(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksynccount";

		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		JSONObjectCI request;
		request	= new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(request.toString(), listener);
	}
	
	/**
	 * 주소록 동기화
	 * 
	 * @param request : request body
	 * @param listener : response handler
	 */
	public void setAddressBookSync(JSONObject request, HttpClient.HttpRequestListener listener) {
		// As in userModify, the caller's body is sent unchanged, without the VID_SOCIAL entry.
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksync";

		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

		client.requestHttp(request.toString(), listener);
	}

	/**
	 * 메시지 noti 수를 요청한다.
	 * 
	 * @param listener : response handler
	 */
	public void messageNotiCount(HttpClient.HttpRequestListener listener) {
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API) + "/message/noticount";

		LoggerImpl.iB("SOCIAL_URL_TEST", url);
		HttpClient client = new HttpClient(url);
		setHttpClientCookie(client);
		client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
		client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		JSONObjectCI request;
		request	= new JSONObjectCI();
		try {
			request.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID_SOCIAL});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		client.requestHttp(request.toString(), listener);
	}

	/*
	 * 쿠키정보
	 */
	public synchronized static void restoreCookie() {
		// Passing null makes the other overload start from an empty map. Both overloads are static
		// synchronized, so they share the class lock and never run at the same time.
		restoreCookie(null);
	}
	
	/**
	 * A map passed in is filled in place, so the caller sees the added entries, and its own values
	 * for these keys are overwritten.
	 */
	public synchronized static void restoreCookie(HashMap<String, String> cookie) {
		// One timestamp is shared by all four hub_ck values, and its MD5 leads each of them.
		String curTimeStamp	= String.valueOf(System.currentTimeMillis());
		String domain		= PEPPERMINT_QPYOU_COOKIE_URL;

		if (cookie == null) {
			cookie = new HashMap<String, String>();
		}

		cookie.put("native_version"	, "Hub v.2.5.5");
		cookie.put("appid"          , Configuration.getAppId());
		cookie.put("device"			, Android.getDeviceModel());
		cookie.put("platform"		, "android");
		cookie.put("osversion"		, Build.VERSION.RELEASE);
		cookie.put("did"			, Property.getInstance().getValue("auth.did"));

		String deviceInfo	= Android.getDeviceID(Configuration.getContext());
		String androidID = Android.getAndroidId(Configuration.getContext());
		String adsID = Android.getAdvertisingId();
		
		// All four values are computed before any is stored, so if one encoding throws, no hub_ck
		// entry is added, while the other cookies are still set.
		try {
			// Null IDs are replaced by the text "null" before encoding, since getBytes on null
			// would throw; hub_ck1 always encodes that text.
			String hubCk1	= encodeHashAES(curTimeStamp, "null");
			String hubCk2 	= encodeHashAES(curTimeStamp, (deviceInfo == null)? "null" : deviceInfo);
			String hubCk3	= encodeHashAES(curTimeStamp, (androidID == null)? "null" : androidID);
			String hubCk4 	= encodeHashAES(curTimeStamp, (adsID == null)? "null" : adsID);
			
			cookie.put("hub_ck1", hubCk1);
			cookie.put("hub_ck2", hubCk2);
			cookie.put("hub_ck3", hubCk3);
			cookie.put("hub_ck4", hubCk4);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		LoggerImpl.i(null, "mac=" + null +", imei=" + deviceInfo +", androidId=" + androidID +", adsId=" + adsID);
		LoggerImpl.iR(null, "mac="	+ null + ", androidId=" + androidID +", adsId=" + adsID);
		
		WebCookieManager.setCookie(domain, cookie);
	}

	/**
	 * 소셜 도메인의 쿠키를 조회한다. (클라이언트에는 적용하지 않음)
	 */
	private synchronized void setHttpClientCookie(HttpClient client) {
		CookieManager.getInstance().getCookie(PEPPERMINT_QPYOU_COOKIE_URL);
	}

	/**
	 * 타임스탬프 해시 + 원본 해시 + AES 암호화 데이터를 이어 붙인다.
	 */
	public static String encodeHashAES(String curTimeStamp, String source)
			throws Exception {
		// The result is three pieces joined in order: the MD5 of the timestamp, the MD5 of the
		// source, and the bytes Crypto.encryptAES makes from the timestamp and the source, turned
		// into a String with the platform's default charset, which replaces byte sequences not
		// valid in it. A null timestamp or source throws NullPointerException at getBytes.
		String header = null;

		Crypto.CryptoHashType digestFormat = Crypto.CryptoHashType.MD5;

		header = Crypto.createHash(digestFormat, curTimeStamp.getBytes("UTF-8"));

		String sourceHeader = Crypto.createHash(digestFormat,
				source.getBytes("UTF-8"));
		
		byte[] encodeByteData = Crypto.encryptAES(digestFormat, curTimeStamp,
				source.getBytes("UTF-8"), 2);

		String encodeData = new String(encodeByteData);
		header += sourceHeader + encodeData;

		return header;
	}

	/**
	 * Social-server response base class
	 */
	public static class Response {
		/**
		 * Stays -1 unless error_code is read as an int; parse failures leave it at -1.
		 */
		public int errorCode        = -1;
		public String errorMessage  = null;
		public String originalJson  = null;
		public JSONObject responseJson  = null;
		public ResultAPI resultApi = new ResultAPI();
		
		/**
		 * The outer catch is reached only by the empty check, since the inner catch takes every
		 * parse error. Empty or null source: errorCode -1, errorMessage "[JSONException] ..." and
		 * resultApi left at its default ResultAPI(). Text that is not JSON, or lacks an int
		 * error_code: resultApi becomes a "JSON parse error" failure and errorMessage stays null.
		 * For {"error_code":5,"error_msg":"busy"}, errorCode is 5, errorMessage "busy", and
		 * resultApi a SocialHIVEResponseFail failure; error_code 0 gives Success.
		 */
		public Response(String source) {
			originalJson = source;
			
			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				try {
					responseJson = new JSONObject(originalJson);
					errorCode = responseJson.getInt("error_code");
					if(errorCode == 0)
						resultApi = new ResultAPI(0, ResultAPI.Code.Success, "");
					else {
						errorMessage = responseJson.optString("error_msg");
						resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFail, errorMessage);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFail, "JSON parse error");
				}
			} catch(JSONException e) {
				e.printStackTrace();
				errorCode = -1;
				errorMessage = "[JSONException] " + e.toString();
			}
		}
	}

	/**
	 * users에 대한 Response 정보
	 */
	public static class ResponseUsers extends Response {
		public ArrayList<SocialHive.ProfileHive> profileList = new ArrayList<SocialHive.ProfileHive>();
		
		public ResponseUsers(String responseContent) {
			super(responseContent);

			// Profiles are read only on success; a missing "user_list" gives none. Entries of
			// "user_list" that are not objects are skipped.
			if(errorCode == 0) {
				if(responseJson == null) return;
				
				JSONArray userList = responseJson.optJSONArray("user_list");
				for(int i = 0 ; userList != null && i < userList.length(); i++) {
					JSONObject value = userList.optJSONObject(i);
					if(value == null) continue;
					SocialHive.ProfileHive profileTemp = new SocialHive.ProfileHive();
					// Missing text fields differ: uid, id, picture and country fall back to "",
					// the others to null.
					profileTemp.uid = value.optString("uid");
					profileTemp.identifier = value.optString("id");
					profileTemp.userName = value.optString("name",null);
					profileTemp.email = value.optString("email", null);
					profileTemp.facebookId = value.optString("fbid", null);
					profileTemp.profileImageUrl = value.optString("picture");
					profileTemp.country = value.optString("country");
					profileTemp.birthday = value.optString("birthday", null);
					profileTemp.gender = value.optString("gender", null);
					profileTemp.comment = value.optString("comment", null);
					// Any nonzero is_test_account counts as a test account; a missing or
					// non-numeric one reads as 0, so false.
					profileTemp.testAccount = (value.optInt("is_test_account") == 0)? false: true;
					profileTemp.cached = value.optBoolean("cached");

					profileList.add(profileTemp);
				}
			} else {
				// Only error 1201 swaps in a result with code -99; other failures keep the base
				// class's ResultAPI.
				if(errorCode == 1201) {
					resultApi = new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFail, "hive-Users ERROR Failed");
				}
			}
		}
	}

	/**
	 * userMe에 대한 Response 정보
	 */
	public static class ResponseUserMe extends Response {
		/** 타겟 사용자의 프로필 정보 */
		public SocialHive.ProfileHive profile = null;
		
		public ResponseUserMe(String responseContent) {
			super(responseContent);
			
			// On success the profile is read from the top level of the reply, not from a list as
			// in ResponseUsers. Every nonzero code, including -1 from an empty or unparsable
			// reply, replaces resultApi with a -99 failure whose message names the case: 1101,
			// 1300, or any other.
			if(errorCode == 0) {
				if(responseJson == null) return;
				
				profile = new SocialHive.ProfileHive();
				// vid comes from the stored auth.account_vid property, not from the reply.
				profile.vid = Property.getInstance().getValue("auth.account_vid");
				profile.uid = responseJson.optString("uid");
				profile.identifier = responseJson.optString("id"); 
				profile.userName = responseJson.optString("name", null);
				profile.email = responseJson.optString("email", null);
				profile.facebookId = responseJson.optString("fbid", null);
				profile.profileImageUrl = responseJson.optString("picture");
				profile.country = responseJson.optString("country");
				profile.birthday = responseJson.optString("birthday", null);
				profile.gender = responseJson.optString("gender", null);
				profile.comment = responseJson.optString("comment", null);
				profile.testAccount = (responseJson.optInt("is_test_account") == 0)? false: true;
				profile.cached = responseJson.optBoolean("cached");
			} else if(errorCode == 1101) {
				resultApi = new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-DB ERROR Failed");
			} else if(errorCode == 1300) {
				resultApi = new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-Authorization Failed");
			} else {
				resultApi = new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFail, "hive-getMyProfile-DB ERROR or Authorization Failed");
			}
		}
	}	
	
	/**
	 * 메시지 작성에 대한 Response 메세지
	 */
	public static class ResponseMessageWrite extends Response {
		/**
		 * Adds nothing to the base parse: the caller reads errorCode and resultApi alone.
		 */
		public ResponseMessageWrite(String responseContent) {
			super(responseContent);
		}
	}


	/**
	 * noti count를 위한 Response 메세지
	 */
	public static class ResponseMessageNotiCount extends Response {
		public SocialHive.SocialBadge badge = null;
		public ResponseMessageNotiCount(String responseContent) {
			super(responseContent);

			// errorCode is 0 only after error_code was read from responseJson, so it is non-null
			// here. badge stays null on any failure; a missing data object or messages_count gives
			// a count of 0.
			if(errorCode == 0) {
				JSONObject data = responseJson.optJSONObject("data");
				badge = new SocialHive.SocialBadge();
				if(data != null) {
					badge.messageCount = data.optInt("messages_count");
				} else {
					badge.messageCount = 0;
				}
			} 
		}
	}
}
