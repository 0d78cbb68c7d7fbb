/*
 * Forwards engine calls, each named by a method string with a JSON parameter object, to the
 * com.galvivo.AuthV4 API and its Helper, and turns each result into JSON. executeNative on the
 * outer class or on Helper is the entry point. A few queries answer at once with a JSON string.
 * The rest run on the UI thread of HiveActivity.getRecentActivity(), return "" and later send
 * their reply by calling callEngine with the caller's targetObject and the serialized response.
 * Each reply starts from HivePlugin.createResponse(result, jsonParam) and gets extra keys from the
 * private converters at the end of the class.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.AuthV4.AuthV4MaintenanceInfo;
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo;
import com.galvivo.AuthV4.PlayerInfo;
import com.galvivo.AuthV4.ProfileInfo;
import com.galvivo.AuthV4.ProviderInfo;
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.HiveActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4
{
	/**
	 * Bridge for every asynchronous reply from the outer class's listeners. It is assigned only in
	 * the constructor.
	 */
	private ICallEngine callEngine;

	/**
	 * Wraps the com.galvivo.AuthV4.Helper calls. As a non-static inner class it reaches the outer
	 * instance's playerInfoToJson, idpListToJSONArray and getAgeGateU13, so a Helper can only
	 * exist through an AuthV4 object. Almost every listener here has the same shape: build the
	 * response, attach the converted PlayerInfo under "playerInfo" and send it to targetObject.
	 */
	public class Helper
	{
		/**
		 * Shadows the outer callEngine field. Listeners created inside Helper send through this
		 * one, which the AuthV4 constructor fills with the same object as the outer field.
		 */
		private ICallEngine callEngine;

		public Helper (ICallEngine callEngine)
		{
			this.callEngine = callEngine;
		}

		/**
		 * Resolves a provider from jsonParam, then asks the Helper to sync that account. The reply
		 * arrives later through callEngine with the PlayerInfo attached; the String returned here
		 * is always "".
		 */
		public String syncAccount(final String targetObject, final JSONObject jsonParam)
		{
			// optString gives "" for a missing key, so a call without providerType returns at
			// once, and no SDK call or reply happens.
			String providerTypeStr = jsonParam.optString("providerType");
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			// Locale.US keeps the upper-casing independent of the device locale, so "guest" always
			// becomes "GUEST" and matches ProviderType.GUEST by enum name.
			providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			// A string that names no constant makes valueOf throw IllegalArgumentException here,
			// before the SDK is called, so no reply is sent.
			ProviderType providerType = ProviderType.valueOf(providerTypeStr);

			com.galvivo.AuthV4.Helper.syncAccount(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					// Built inside the callback so the reply echoes the jsonParam captured from
					// the original call. If playerInfo is null, playerInfoToJson returns an empty
					// object and "playerInfo" is still attached as {}.
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
					  resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Reads nothing from jsonParam; the Helper decides how to sign in and answers through the
		 * listener.
		 */
		public String signIn(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.signIn(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * The reply carries "playerInfo" like the other Helper calls, unlike the outer signOut,
		 * whose reply has no player data.
		 */
		public String signOut(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.signOut(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
					  resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Parses providerType in the same way as syncAccount before asking the Helper to connect
		 * that provider.
		 */
		public String connect(final String targetObject, final JSONObject jsonParam)
		{
			String providerTypeStr = jsonParam.optString("providerType");
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			ProviderType providerType = ProviderType.valueOf(providerTypeStr);

			com.galvivo.AuthV4.Helper.connect(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Same providerType parsing as syncAccount; an empty or unknown name stops before the SDK
		 * call.
		 */
		public String disconnect(final String targetObject, final JSONObject jsonParam)
		{
			String providerTypeStr = jsonParam.optString("providerType");
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
			if ("".equals(providerTypeStr) || providerTypeStr == null)
				return "";
			ProviderType providerType = ProviderType.valueOf(providerTypeStr);

			com.galvivo.AuthV4.Helper.disconnect(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Opens the leaderboard UI through the Helper; the reply comes when the listener fires,
		 * not when this method returns.
		 */
		public String showLeaderboard(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.showLeaderboard(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Opens the achievements UI; the reply follows the shared Helper shape with "playerInfo".
		 */
		public String showAchievements(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.showAchievements(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Picks one of two showConflict overloads, depending on whether the caller supplied player
		 * data. Both use the same listener.
		 */
		public String showConflict(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.AuthV4HelperListener listener = new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			};

			// optJSONObject returns null when playerData is absent or is not an object. Either
			// case, like an empty {}, takes the overload without view info. Example: {"player_id":
			// 77, "game_data": {...}} takes the else branch with playerId 77 and game_data
			// converted by Android.jsonToMap.
			JSONObject playerDataJson = jsonParam.optJSONObject("playerData");
			if (playerDataJson == null || playerDataJson.length() == 0) {
				com.galvivo.AuthV4.Helper.showConflict(listener);
			} else {
				Map<String, Object> playerDataMap = Android.jsonToMap(playerDataJson);
				// player_id must be present; org.json gives an Integer or a Long, so it is read as a
				// Number. A missing value fails.
				long playerId = ((Number)playerDataMap.get("player_id")).longValue();
				Map<String, Object> gameDataMap = Android.jsonToMap(playerDataJson.optJSONObject("game_data"));
				// The view info is built from the player id and gets its game data before it is
				// handed to showConflict.
				ConflictSingleViewInfo conflictSingleViewInfo = new ConflictSingleViewInfo(playerId);
				conflictSingleViewInfo.setGameData(gameDataMap);
				com.galvivo.AuthV4.Helper.showConflict(conflictSingleViewInfo, listener);
			}

			return "";
		}

		/**
		 * Starts an account switch through the Helper; the result and the new PlayerInfo arrive in
		 * the listener.
		 */
		public String switchAccount(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.switchAccount(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}

		/**
		 * Answers synchronously with the JSON string itself. createResponse gets a null result
		 * because no ResultAPI exists on this path.
		 */
		public String getIDPList(final String targetObject, final JSONObject jsonParam)
		{
			ArrayList<ProviderType> idpList = com.galvivo.AuthV4.Helper.getIDPList();

			final JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
			JSONArray idpJsonArray = idpListToJSONArray(idpList);
			try {
				// If idpListToJSONArray returned null, putting null on an org.json object stores
				// no mapping, so the reply then has no "idpList" key.
				resultJson.put("idpList", idpJsonArray);
			}
			catch(Exception e) {}
			return resultJson.toString();
		}

		public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam)
		{
			// Missing keys give "" and 0, so a missing score submits 0 as long as leaderboardId is
			// present.
			String leaderboardId = jsonParam.optString("leaderboardId");
			long score = jsonParam.optLong("score");

			// Without a leaderboard id nothing is submitted and no reply is ever sent, even if a
			// handler was requested.
			if (TextUtils.isEmpty(leaderboardId))
				return "";

			// Only whether handler is non-empty matters. With it a listener is attached and a
			// reply is sent; without it the submit runs with no reply to targetObject.
			String handler = jsonParam.optString("handler");
			if (TextUtils.isEmpty(handler))
				com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(leaderboardId, score);
			else
				com.galvivo.AuthV4.Helper.leaderboardsSubmitScore(leaderboardId, score, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
					@Override
					public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
					{
						final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
						JSONObject playerInfoJson = playerInfoToJson(playerInfo);
						try {
							resultJson.put("playerInfo", playerInfoJson);
						}
						catch(Exception e) { e.printStackTrace(); }
						String jsonString = resultJson.toString();
						callEngine.callEngine(targetObject, jsonString);
					}
				});

			return "";
		}

		/**
		 * Reveals an achievement by id. The empty-id and handler rules are the same as in
		 * leaderboardsSubmitScore.
		 */
		public String achievementsReveal(final String targetObject, final JSONObject jsonParam)
		{
			String achievementId = jsonParam.optString("achievementId");

			if (TextUtils.isEmpty(achievementId))
				return "";

			String handler = jsonParam.optString("handler");
			if (TextUtils.isEmpty(handler))
				com.galvivo.AuthV4.Helper.achievementsReveal(achievementId);
			else
				com.galvivo.AuthV4.Helper.achievementsReveal(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
					@Override
					public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
					{
						final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
						JSONObject playerInfoJson = playerInfoToJson(playerInfo);
						try {
							resultJson.put("playerInfo", playerInfoJson);
						}
						catch(Exception e) { e.printStackTrace(); }
						String jsonString = resultJson.toString();
						callEngine.callEngine(targetObject, jsonString);
					}
				});

			return "";
		}

		/**
		 * Unlocks an achievement by id. A missing id returns with no call; a reply is sent only
		 * when handler is non-empty.
		 */
		public String achievementsUnlock(final String targetObject, final JSONObject jsonParam)
		{
			String achievementId = jsonParam.optString("achievementId");

			if (TextUtils.isEmpty(achievementId))
				return "";

			String handler = jsonParam.optString("handler");
			if (TextUtils.isEmpty(handler))
				com.galvivo.AuthV4.Helper.achievementsUnlock(achievementId);
			else
				com.galvivo.AuthV4.Helper.achievementsUnlock(achievementId, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
					@Override
					public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
					{
						final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
						JSONObject playerInfoJson = playerInfoToJson(playerInfo);
						try {
							resultJson.put("playerInfo", playerInfoJson);
						}
						catch(Exception e) { e.printStackTrace(); }
						String jsonString = resultJson.toString();
						callEngine.callEngine(targetObject, jsonString);
					}
				});

			return "";
		}

		public String achievementsIncrement(final String targetObject, final JSONObject jsonParam)
		{
			String achievementId = jsonParam.optString("achievementId");
			// optInt gives 0 when "value" is missing or not numeric, so such a call increments by
			// 0 steps.
			int numSteps = jsonParam.optInt("value");

			if (TextUtils.isEmpty(achievementId))
				return "";

			String handler = jsonParam.optString("handler");
			if (TextUtils.isEmpty(handler))
				com.galvivo.AuthV4.Helper.achievementsIncrement(achievementId, numSteps);
			else
				com.galvivo.AuthV4.Helper.achievementsIncrement(achievementId, numSteps, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
					@Override
					public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
					{
						final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
						JSONObject playerInfoJson = playerInfoToJson(playerInfo);
						try {
							resultJson.put("playerInfo", playerInfoJson);
						}
						catch(Exception e) { e.printStackTrace(); }
						String jsonString = resultJson.toString();
						callEngine.callEngine(targetObject, jsonString);
					}
				});

			return "";
		}

		/**
		 * Entry point for Helper calls. Only getIDPList and getAgeGateU13 answer synchronously with a JSON string.
		 * All other methods are posted to the UI thread, return "" now and reply later through
		 * callEngine. Unknown method names are ignored silently.
		 */
		public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
		{
			if ("getIDPList".equals(method))
				return getIDPList(targetObject, jsonParam);
			if ("getAgeGateU13".equals(method))
				return getAgeGateU13(targetObject, jsonParam);

			// Checked only for calls that need the UI thread. Without a recent activity the call
			// is logged and dropped, and targetObject never gets a reply.
			if (HiveActivity.getRecentActivity() == null) {
				LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
				return "";
			}

			// runOnUiThread runs the Runnable at once when the caller is already on the UI thread
			// and queues it otherwise. In both cases the result reaches the engine only through
			// callEngine, never through this method's return value.
			HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("syncAccount".equals(method)) {
						syncAccount(targetObject, jsonParam);
					} else if ("signIn".equals(method)) {
						signIn(targetObject, jsonParam);
					} else if ("signOut".equals(method)) {
						signOut(targetObject, jsonParam);
					} else if ("connect".equals(method)) {
						connect(targetObject, jsonParam);
					} else if ("disconnect".equals(method)) {
						disconnect(targetObject, jsonParam);
					} else if ("leaderboardsSubmitScore".equals(method)) {
						leaderboardsSubmitScore(targetObject, jsonParam);
					} else if ("showLeaderboard".equals(method)) {
						showLeaderboard(targetObject, jsonParam);
					} else if ("achievementsReveal".equals(method)) {
						achievementsReveal(targetObject, jsonParam);
					} else if ("achievementsUnlock".equals(method)) {
						achievementsUnlock(targetObject, jsonParam);
					} else if ("achievementsIncrement".equals(method)) {
						achievementsIncrement(targetObject, jsonParam);
					} else if ("showAchievements".equals(method)) {
						showAchievements(targetObject, jsonParam);
					} else if ("showConflict".equals(method)) {
						showConflict(targetObject, jsonParam);
					} else if ("switchAccount".equals(method)) {
						switchAccount(targetObject, jsonParam);
					} else if ("resolveConflict".equals(method)) {
						resolveConflict(targetObject, jsonParam);
					}
				}
			});
			return "";
		}

		/**
		 * Resolves a pending conflict through the Helper. Unlike the outer resolveConflict, the
		 * reply also carries "playerInfo".
		 */
		public String resolveConflict(final String targetObject, final JSONObject jsonParam)
		{
			com.galvivo.AuthV4.Helper.resolveConflict(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
				@Override
				public void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					JSONObject playerInfoJson = playerInfoToJson(playerInfo);
					try {
						resultJson.put("playerInfo", playerInfoJson);
					}
					catch(Exception e) {}
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

			return "";
		}
	}

	/**
	 * Created once per AuthV4 with the same ICallEngine. The outer executeNative never routes to
	 * it, so Helper method names must be dispatched through helper.executeNative.
	 */
	public Helper helper;
	/**
	 * Both reply paths get the same engine object. Building Helper first is harmless because its
	 * constructor only stores the reference.
	 */
	public AuthV4(ICallEngine callEngine)
	{
		helper = new Helper(callEngine);
		this.callEngine = callEngine;
	}

	/**
	 * Initializes the SDK and replies with isAutoSignIn, did and the list of provider types.
	 */
	public String setup(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.setup(new com.galvivo.AuthV4.AuthV4SetupListener() {
			@Override
			public void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<ProviderType> list)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				try {
					// Keys are added in order, so if list is null the loop throws, the catch
					// swallows it, and the reply keeps isAutoSignIn and did but has no
					// "providerTypeList".
					resultJson.put("isAutoSignIn", isAutoSignIn);
					resultJson.put("did", did);
					JSONArray idpJsonArray = new JSONArray();
					for (ProviderType providerType : list) {
							// Each entry is the ProviderType object itself, not the integer code
							// that providerInfoToJson writes for the same enum.
							idpJsonArray.put(providerType);
					}
					resultJson.put("providerTypeList", idpJsonArray);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Unlike Helper.signIn, this variant needs an explicit providerType; an empty or unknown name
	 * stops before the SDK call.
	 */
	public String signIn(final String targetObject, final JSONObject jsonParam)
	{
		String providerTypeStr = jsonParam.optString("providerType");
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		ProviderType providerType = ProviderType.valueOf(providerTypeStr);

		com.galvivo.AuthV4.signIn(providerType, new com.galvivo.AuthV4.AuthV4SignInListener() {
			@Override
			public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject playerInfoJson = playerInfoToJson(playerInfo);
				try {
					resultJson.put("playerInfo", playerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * The reply carries only what createResponse builds from the result, with no player data.
	 */
	public String signOut(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.signOut(new com.galvivo.AuthV4.AuthV4SignOutListener() {
			@Override
			public void onAuthV4SignOut(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Parses providerType like signIn and asks the SDK to connect it.
	 */
	public String connect(final String targetObject, final JSONObject jsonParam)
	{
		String providerTypeStr = jsonParam.optString("providerType");
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		ProviderType providerType = ProviderType.valueOf(providerTypeStr);

		com.galvivo.AuthV4.connect(providerType, new com.galvivo.AuthV4.AuthV4ConnectListener() {
			@Override
			public void onAuthV4Connect(ResultAPI result, PlayerInfo playerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject playerInfoJson = playerInfoToJson(playerInfo);
				try {
					// The player goes under "conflictPlayer" here, not "playerInfo", so the engine
					// side must read a different key for connect replies.
					resultJson.put("conflictPlayer", playerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * The reply holds only the createResponse content, because the disconnect listener gets no
	 * PlayerInfo.
	 */
	public String disconnect(final String targetObject, final JSONObject jsonParam)
	{
		String providerTypeStr = jsonParam.optString("providerType");
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		ProviderType providerType = ProviderType.valueOf(providerTypeStr);

		com.galvivo.AuthV4.disconnect(providerType, new com.galvivo.AuthV4.AuthV4DisconnectListener() {
			@Override
			public void onAuthV4Disconnect(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	public String selectConflict(final String targetObject, final JSONObject jsonParam)
	{
		// optLong gives 0 when selectedPlayerId is missing or not numeric, and that 0 is passed on
		// as is. The reply uses the sign-in listener shape, so it carries "playerInfo".
		long selectedPlayerId = jsonParam.optLong("selectedPlayerId");
		com.galvivo.AuthV4.selectConflict(selectedPlayerId, new com.galvivo.AuthV4.AuthV4SignInListener() {
			@Override
			public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject playerInfoJson = playerInfoToJson(playerInfo);
				try {
					resultJson.put("playerInfo", playerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Synchronous: returns the JSON string directly, built with a null result because no ResultAPI
	 * exists.
	 */
	public String isAutoSignIn(final String targetObject, final JSONObject jsonParam)
	{
		boolean isAutoSignIn = com.galvivo.AuthV4.isAutoSignIn();

		final JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
		try {
			resultJson.put("isAutoSignIn", isAutoSignIn);
		}
		catch(Exception e) {}
		return resultJson.toString();
	}

	/**
	 * Synchronous like isAutoSignIn; also reachable through Helper.executeNative, because Helper
	 * can call this outer method.
	 */
	public String getAgeGateU13(final String targetObject, final JSONObject jsonParam)
	{
		boolean isAgeGateU13 = com.galvivo.AuthV4.getAgeGateU13();

		final JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
		try {
			resultJson.put("ageGateU13", isAgeGateU13);
		}
		catch(Exception e) {}
		return resultJson.toString();
	}

	/**
	 * Synchronous. The player goes under the key "getPlayerInfo", not "playerInfo", and a null
	 * PlayerInfo becomes {}.
	 */
	public String getPlayerInfo(final String targetObject, final JSONObject jsonParam)
	{
		PlayerInfo playerInfo = com.galvivo.AuthV4.getPlayerInfo();

		final JSONObject resultJson = HivePlugin.createResponse(null, jsonParam);
		JSONObject playerInfoJson = playerInfoToJson(playerInfo);
		try {
			resultJson.put("getPlayerInfo", playerInfoJson);
		}
		catch(Exception e) {}
		return resultJson.toString();
	}

	@SuppressWarnings("unchecked")
	public String getProfile(final String targetObject, final JSONObject jsonParam)
	{
		// The for-each casts each entry to String and parses it: ["100","205"] becomes [100L,
		// 205L]. A non-String entry throws ClassCastException and a non-numeric string throws
		// NumberFormatException, both before the SDK call, so no reply follows.
		List<String> playerIdStrings = (List<String>) (List) Android.jsonToList(jsonParam.optJSONArray("playerIdList"));
		ArrayList<Long> playerIdList = new ArrayList<Long>();
		for (String playerId : playerIdStrings)
			playerIdList.add(Long.parseLong(playerId));

		com.galvivo.AuthV4.getProfile(playerIdList, new com.galvivo.AuthV4.AuthV4GetProfileListener() {
			@Override
			public void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profileInfoList)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONArray profileJsonArray = new JSONArray();
				try {
					// One object per profile, in list order. A null list throws inside the try, so
					// the reply has no "profileInfoList" key.
					for (ProfileInfo profileInfo : profileInfoList) {
						profileJsonArray.put(profileInfoToJson(profileInfo));
					}
					resultJson.put("profileInfoList", profileJsonArray);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Shows the SDK's sign-in UI and replies with the signed-in player under "playerInfo".
	 */
	public String showSignIn(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.showSignIn(new com.galvivo.AuthV4.AuthV4SignInListener() {
			@Override
			public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject playerInfoJson = playerInfoToJson(playerInfo);
				try {
					resultJson.put("playerInfo", playerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	public String showConflictSelection(final String targetObject, final JSONObject jsonParam)
	{
		// A missing, non-object or empty currentPlayerData stays null, so the SDK gets null rather
		// than an empty map; conflictPlayerData below follows the same rule.
		JSONObject currentPlayerDataJson = jsonParam.optJSONObject("currentPlayerData");
		Map<String, Object> currentPlayerData = null;
		if (currentPlayerDataJson != null && currentPlayerDataJson.length() > 0) {
			currentPlayerData = Android.jsonToMap(currentPlayerDataJson);
		}

		JSONObject conflictPlayerDataJson = jsonParam.optJSONObject("conflictPlayerData");
		Map<String, Object> conflictPlayerData = null;
		if (conflictPlayerDataJson != null && conflictPlayerDataJson.length() > 0) {
			conflictPlayerData = Android.jsonToMap(conflictPlayerDataJson);
		}

		com.galvivo.AuthV4.showConflictSelection(currentPlayerData, conflictPlayerData, new com.galvivo.AuthV4.AuthV4SignInListener() {
			@Override
			public void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject playerInfoJson = playerInfoToJson(playerInfo);
				try {
					resultJson.put("playerInfo", playerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	public String showProfile(final String targetObject, final JSONObject jsonParam)
	{
		// optLong gives 0 when playerId is missing, and that value is passed to showProfile
		// unchanged.
		long playerId = jsonParam.optLong("playerId");
		com.galvivo.AuthV4.showProfile(playerId, new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
			@Override
			public void onAuthV4ShowProfile(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Opens the cafe view; the reply carries only the result.
	 */
	public String showCafe(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.showCafe(new com.galvivo.AuthV4.AuthV4ShowCafeListener() {
			@Override
			public void onAuthV4ShowCafe(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Opens the inquiry view; the reply carries only the result.
	 */
	public String showInquiry(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.showInquiry(new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
			@Override
			public void onAuthV4ShowInquiry(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Opens the terms view; the reply carries only the result.
	 */
	public String showTerms(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.showTerms(new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
			@Override
			public void onAuthV4ShowTerms(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Parses providerType like signIn. The reply nests providerInfo with its type as the integer
	 * from getProviderTypeInt.
	 */
	public String checkProvider(final String targetObject, final JSONObject jsonParam)
	{
		String providerTypeStr = jsonParam.optString("providerType");
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		ProviderType providerType = ProviderType.valueOf(providerTypeStr);

		com.galvivo.AuthV4.checkProvider(providerType, new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
			@Override
			public void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject providerInfoJson = providerInfoToJson(providerInfo);
				try {
					resultJson.put("providerInfo", providerInfoJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	public String checkMaintenance(final String targetObject, final JSONObject jsonParam)
	{
		// optBoolean gives false when isShow is missing or not a boolean.
		boolean isShow = jsonParam.optBoolean("isShow");

		com.galvivo.AuthV4.checkMaintenance(
			isShow,
			new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
				@Override
				public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceList)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					try {
						JSONArray maintenanceListJson = new JSONArray();
						// Each entry becomes one object from maintenanceInfoToJson. A null list
						// throws inside the try, so the reply omits "AuthV4MaintenanceInfoList".
						for (AuthV4MaintenanceInfo maintenanceInfo : maintenanceList)
							maintenanceListJson.put(maintenanceInfoToJson(maintenanceInfo));
						resultJson.put("AuthV4MaintenanceInfoList", maintenanceListJson);
					}
					catch (Exception e) { }
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

		return "";
	}

	/**
	 * Uses the same listener type and the same reply key as checkMaintenance, so the engine side
	 * can parse both replies one way.
	 */
	public String checkBlacklist(final String targetObject, final JSONObject jsonParam)
	{
		boolean isShow = jsonParam.optBoolean("isShow");

		com.galvivo.AuthV4.checkBlacklist(
			isShow,
			new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
				@Override
				public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceList)
				{
					final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
					try {
						JSONArray maintenanceListJson = new JSONArray();
						for (AuthV4MaintenanceInfo maintenanceInfo : maintenanceList)
							maintenanceListJson.put(maintenanceInfoToJson(maintenanceInfo));
						resultJson.put("AuthV4MaintenanceInfoList", maintenanceListJson);
					}
					catch (Exception e) { }
					String jsonString = resultJson.toString();
					callEngine.callEngine(targetObject, jsonString);
				}
			});

		return "";
	}

	public String setProviderChangedListener(final String targetObject, final JSONObject jsonParam)
	{
		// The SDK keeps this listener. Each time it fires, a reply goes to this call's
		// targetObject and echoes this call's jsonParam.
		com.galvivo.AuthV4.setProviderChangedListener(new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
			@Override
			public void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				try {
					resultJson.put("providerInfo", providerInfoToJson(providerInfo));
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * No listener and no reply; the returned "" is the only result the engine sees.
	 */
	public String reset(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.reset();

		return "";
	}

	public String getProviderFriendsList(final String targetObject, final JSONObject jsonParam)
	{
		String providerTypeStr = jsonParam.optString("providerType");
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
		if ("".equals(providerTypeStr) || providerTypeStr == null)
			return "";
		ProviderType providerType = ProviderType.valueOf(providerTypeStr);

		// The callback's own providerType parameter shadows the local one, and the reply is built
		// from the callback's value.
		com.galvivo.AuthV4.getProviderFriendsList(providerType, new com.galvivo.AuthV4.AuthV4ProviderFriendsListener() {
			@Override
			public void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, Map<String, Long> providerPlayers)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject providerPlayersJson = new JSONObject();
				try {
					// Written with name() first, so a null providerType throws here and the reply
					// carries neither "providerType" nor "providerUserIdList".
					resultJson.put("providerType", providerType.name());
					for (String providerUserId : providerPlayers.keySet()) {
						Long playerId = providerPlayers.get(providerUserId);
						// Copies the map as provider user id to player id: {"abc": 42} becomes
						// "providerUserIdList": {"abc": 42}.
						providerPlayersJson.put(providerUserId, playerId);
					}
					resultJson.put("providerUserIdList", providerPlayersJson);
				}
				catch(Exception e) {}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	public String resolveConflict(final String targetObject, final JSONObject jsonParam)
	{
		// The reply holds only the result, unlike Helper.resolveConflict, which also sends
		// "playerInfo".
		com.galvivo.AuthV4.resolveConflict(new com.galvivo.AuthV4.AuthV4ResolveConflictListener() {
			@Override
			public void onAuthV4ResolveConflict(ResultAPI result)
			{
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Replies with the permission view data converted to JSON under "data"; the reply is sent even
	 * when viewData is null.
	 */
	public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam)
	{
		com.galvivo.AuthV4.requestPermissionViewData(new PermissionView.PermissionViewDataListener() {
			@Override
			public void onPermissionViewData(ResultAPI result, PermissionView.PermissionViewData viewData) {
				final JSONObject resultJson = HivePlugin.createResponse(result, jsonParam);
				JSONObject dataJson = new JSONObject();
				// When viewData is null the reply is sent without a "data" key.
				if (viewData != null) {
					try {
						dataJson.put("contents", viewData.contents);

						JSONArray permissionsArray = new JSONArray();
						// Each permission becomes an object with four fields; permissionCategory
						// is written as its id.
						for (PermissionView.PermissionViewUnitData item : viewData.permissions) {
							JSONObject permissionJson = new JSONObject();
								permissionJson.put("contents", item.contents);
								permissionJson.put("nativePermissionName", item.nativePermissionName);
								permissionJson.put("permissionCategory", item.permissionCategory.id);
								permissionJson.put("title", item.title);
							permissionsArray.put(permissionJson);
						}
						dataJson.put("permissions", permissionsArray);

						JSONArray commonsArray = new JSONArray();
						// Commons use the same four-field layout as permissions.
						for (PermissionView.PermissionViewUnitData item : viewData.commons) {
							JSONObject commonJson = new JSONObject();
								commonJson.put("contents", item.contents);
								commonJson.put("nativePermissionName", item.nativePermissionName);
								commonJson.put("permissionCategory", item.permissionCategory.id);
								commonJson.put("title", item.title);
							commonsArray.put(commonJson);
						}
						dataJson.put("commons", commonsArray);
						// "data" is attached last, so any exception while building, such as a null
						// list or a null permissionCategory, leaves the reply with no "data" key
						// at all.
						resultJson.put("data", dataJson);
					}
					catch(Exception e) {}
				}
				String jsonString = resultJson.toString();
				callEngine.callEngine(targetObject, jsonString);
			}
		});

		return "";
	}

	/**
	 * Maps OPEN_URL to 1, EXIT to 2 and DONE to 3. Any other value, including null, becomes 0.
	 */
	private int getAuthV4MaintenanceActionTypeInt(com.galvivo.AuthV4.AuthV4MaintenanceActionType actionType)
	{
		if (actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL) return 1;
		if (actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT) return 2;
		if (actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) return 3;
		return 0;
	}

	/**
	 * GUEST maps to 0, the next nine constants to 1 through 9 in the order listed, and AUTO to 99.
	 * Any unlisted type or null also returns 0, so in the output it cannot be told apart from
	 * GUEST.
	 */
	private int getProviderTypeInt(ProviderType providerType)
	{
		if (providerType == ProviderType.GUEST) return 0;
		if (providerType == ProviderType.HIVE) return 1;
		if (providerType == ProviderType.FACEBOOK) return 2;
		if (providerType == ProviderType.GOOGLE) return 3;
		if (providerType == ProviderType.QQ) return 4;
		if (providerType == ProviderType.WEIBO) return 5;
		if (providerType == ProviderType.VK) return 6;
		if (providerType == ProviderType.WECHAT) return 7;
		if (providerType == ProviderType.APPLE) return 8;
		if (providerType == ProviderType.SIGNIN_APPLE) return 9;
		if (providerType == ProviderType.AUTO) return 99;
		return 0;
	}

	/**
	 * A null providerInfo throws at the first put and the catch returns {}. A null providerUserId
	 * leaves only "providerType", because putting null stores no mapping.
	 */
	private JSONObject providerInfoToJson(ProviderInfo providerInfo)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("providerType", getProviderTypeInt(providerInfo.providerType));
			json.put("providerUserId", providerInfo.providerUserId);
		}
		catch(Exception e) {}
		return json;
	}

	/**
	 * Keys are written in this order and a failure keeps the ones already written. A null
	 * maintenanceInfo yields {}, and the action is stored as the integer from
	 * getAuthV4MaintenanceActionTypeInt.
	 */
	private JSONObject maintenanceInfoToJson(AuthV4MaintenanceInfo maintenanceInfo)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("title", maintenanceInfo.title);
			json.put("message", maintenanceInfo.message);
			json.put("button", maintenanceInfo.button);
			json.put("action", getAuthV4MaintenanceActionTypeInt(maintenanceInfo.action));
			json.put("url", maintenanceInfo.url);
			json.put("remainingTime", maintenanceInfo.remainingTime);
			json.put("startDate", maintenanceInfo.startDate);
			json.put("endDate", maintenanceInfo.endDate);
		}
		catch(Exception e) {}
		return json;
	}

	/**
	 * A null playerInfo yields {}. A null providerInfoData keeps the five scalar keys but has no
	 * "providerInfoData".
	 */
	private JSONObject playerInfoToJson(PlayerInfo playerInfo)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("playerId", playerInfo.playerId);
			json.put("playerName", playerInfo.playerName);
			json.put("playerImageUrl", playerInfo.playerImageUrl);
			json.put("playerToken", playerInfo.playerToken);
			json.put("did", playerInfo.did);

			JSONObject providerInfoDataJson = new JSONObject();
			JSONObject providerInfoJson = null;
			// Keys come from providerType.toString(), while each value's providerType field holds
			// the integer code from providerInfoToJson.
			for (ProviderType providerType : playerInfo.providerInfoData.keySet()) {
				providerInfoJson = providerInfoToJson(playerInfo.providerInfoData.get(providerType));
				providerInfoDataJson.put(providerType.toString(), providerInfoJson);
			}
			json.put("providerInfoData", providerInfoDataJson);
		}
		catch(Exception e) {}
		return json;
	}

	/**
	 * Converts only id, name and image URL. A null profileInfo yields {}.
	 */
	private JSONObject profileInfoToJson(ProfileInfo profileInfo)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("playerId", profileInfo.playerId);
			json.put("playerName", profileInfo.playerName);
			json.put("playerImageUrl", profileInfo.playerImageUrl);
		}
		catch(Exception e) {}
		return json;
	}

	/**
	 * Returns an array of the ProviderType objects in list order. It returns null only when
	 * iteration throws, for example on a null idpList.
	 */
	private JSONArray idpListToJSONArray(ArrayList<ProviderType> idpList)
	{
		try {
				JSONArray idpJsonArray = new JSONArray();
			for (ProviderType providerType : idpList) {
				idpJsonArray.put(providerType);
			}
			return idpJsonArray;
		}
		catch (Exception e) { }
		return null;
	}

	/**
	 * Dispatch for the outer class's calls. The three queries answer synchronously; every other
	 * known name runs on the UI thread and replies later. Helper-only names such as syncAccount
	 * fall through every branch here and do nothing.
	 */
	public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
	{
		if ("isAutoSignIn".equals(method))
			return isAutoSignIn(targetObject, jsonParam);
		if ("getAgeGateU13".equals(method))
			return getAgeGateU13(targetObject, jsonParam);
		if ("getPlayerInfo".equals(method))
			return getPlayerInfo(targetObject, jsonParam);

		// Same guard as in Helper.executeNative: without a recent activity the call is logged and
		// no reply is ever sent.
		if (HiveActivity.getRecentActivity() == null) {
			LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
			return "";
		}

		// The Runnable captures method, targetObject and jsonParam, so the dispatched method sees
		// exactly what the engine passed in.
		HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("setup".equals(method)) {
					setup(targetObject, jsonParam);
				} else if ("signIn".equals(method)) {
					signIn(targetObject, jsonParam);
				} else if ("signOut".equals(method)) {
					signOut(targetObject, jsonParam);
				} else if ("connect".equals(method)) {
					connect(targetObject, jsonParam);
				} else if ("disconnect".equals(method)) {
					disconnect(targetObject, jsonParam);
				} else if ("selectConflict".equals(method)) {
					selectConflict(targetObject, jsonParam);
				} else if ("getProfile".equals(method)) {
					getProfile(targetObject, jsonParam);
				} else if ("showSignIn".equals(method)) {
					showSignIn(targetObject, jsonParam);
				} else if ("showConflictSelection".equals(method)) {
					showConflictSelection(targetObject, jsonParam);
				} else if ("showProfile".equals(method)) {
					showProfile(targetObject, jsonParam);
				}  else if ("showCafe".equals(method)) {
					showCafe(targetObject, jsonParam);
				} else if ("showInquiry".equals(method)) {
					showInquiry(targetObject, jsonParam);
				} else if ("showTerms".equals(method)) {
					showTerms(targetObject, jsonParam);
				} else if ("checkProvider".equals(method)) {
					checkProvider(targetObject, jsonParam);
				} else if ("checkMaintenance".equals(method)) {
					checkMaintenance(targetObject, jsonParam);
				} else if ("checkBlacklist".equals(method)) {
					checkBlacklist(targetObject, jsonParam);
				} else if ("setProviderChangedListener".equals(method)) {
					setProviderChangedListener(targetObject, jsonParam);
				} else if ("reset".equals(method)) {
					reset(targetObject, jsonParam);
				} else if ("getProviderFriendsList".equals(method)) {
					getProviderFriendsList(targetObject, jsonParam);
				} else if ("resolveConflict".equals(method)) {
					resolveConflict(targetObject, jsonParam);
				} else if ("requestPermissionViewData".equals(method)) {
					requestPermissionViewData(targetObject, jsonParam);
				}
			}
		});
		return "";
	}
}
