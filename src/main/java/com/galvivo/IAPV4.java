/*
 * Exposes in-app purchase calls as static methods. Each one logs its arguments through LoggerImpl,
 * hands the work to the single IAPV4Impl instance, and logs again once that call returns. Results
 * arrive later through the nested listener interfaces, one per operation, so a caller supplies a
 * listener instead of reading a return value. Each nested receipt class takes a market-specific
 * purchase object, copies its fields, and serializes some of them as JSON into hiveiapReceipt,
 * which is left null when serialization throws. IAPV4Product is shared by all receipts and can be
 * built from separate fields or from a JSON string.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.galvivo.impl.iap.onestore.OneStoreProduct;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.onestore.iap.api.PurchaseData;
import com.skplanet.dodo.pdu.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 인앱 구매 관련 API 클래스
 *
 */
public class IAPV4 {
	/**
	 * Log tag passed with every LoggerImpl call below; it is the simple class name, "IAPV4".
	 */
	public static final String TAG = IAPV4.class.getSimpleName();

	/**
	 * 구매 가능한 마켓 및 최초 설정 마켓을 가져오는 콜백 인터페이스
	 */
	public interface IAPV4MarketInfoListener {
		/**
		 * 마켓 정보
		 * @param result - 결과
		 * @param markets - 마켓 정보
		 */
		void onIAPV4MarketInfo(final ResultAPI result, final List<IAPV4Type> markets);
	}

	/**
	 * 구매 가능 상품의 정보를 가져오는 콜백 인터페이스
	 */
	public interface IAPV4ProductInfoListener {
		/**
		 * 구매 가능한 상품 리스트
		 * @param result - 결과
		 * @param products - 상품 정보
		 * @param count - 결과 수
		 */
		void onIAPV4ProductInfo(final ResultAPI result, final List<IAPV4Product> products, final int count);
	}

	/**
	 * 구매 요청을 위한 콜백 인터페이스
	 */
	public interface IAPV4PurchaseListener {
		/**
		 * 구매 결과 및 영수증 정보
		 * @param result - 결과
		 * @param receipt - 구매 영수증
		 */
		void onIAPV4Purchase(final ResultAPI result, final IAPV4Receipt receipt);
	}

	/**
	 * 복원 요청을 위한 콜백 인터페이스
	 */
	public interface IAPV4RestoreListener {
		/**
		 * 복원 결과 및 영수증 정보
		 * @param result - 결과
		 * @param receipts - 구매 영수증
		 */
		void onIAPV4Restore(final ResultAPI result, final List<IAPV4Receipt> receipts);
	}
	/**
	 * 구매 확정을 위한 콜백 인터페이스
	 */
	public interface IAPV4TransactionFinishListener {
		/**
		 * 확정 결과
		 * @param result - 결과
		 * @param marketPid - 구매 상품 아이디
		 */
		void onIAPV4TransacionFinish(final ResultAPI result, final String marketPid);
	}

	/**
	 * 구매 다중확정을 위한 콜백 인터페이스
	 */
	public interface IAPV4TransactionMultiFinishListener {
		/**
		 * 확정 결과
		 * @param result - 결과
		 * @param marketPids - 구매 상품 아이디 목록
		 */
		void onIAPV4TransacionMultiFinish(final List<ResultAPI> result, final List<String> marketPids);
	}

	/**
	 * 잔고 정보를 가져오는 콜백 인터페이스
	 */
	public interface IAPV4BalanceInfoListener {
		/**
		 * 잔고 정보
		 * @param result - 결과
		 * @param balance - 잔고
		 */
		void onIAPV4Balance(final ResultAPI result, final int balance);
	}

	/**
	 * 구매 프로모션 알림을 체크하는 콜백 인터페이스
	 */
	public interface IAPV4CheckPromotePurchaseListener {
		/**
		 * 프로모션 결과
		 * @param result - 결과
		 * @param productId - 프로모션 정보가 있는 상품 ID
		 */
		void onIAPV4CheckPromotePurchase(final ResultAPI result, final String productId);
	}

	/**
	 * 사용할 수 있는 구매 마켓 타입
	 */
	public enum IAPV4Type {
		/**
		 * 애플 앱스토어
		 */
		APPLE_APPSTORE(1),
		/**
		 * 구글 플레이,
		 */
		GOOGLE_PLAYSTORE(2),
		/**
		 * 포인트 결제
		 */
		HIVE_LEBI(3),
		/**
		 * 원스토어
		 */
		ONESTORE(4);

		/**
		 * Numeric market code set by each constant's constructor argument, 1 through 4 in
		 * declaration order; the only constructor always overwrites the zero initializer.
		 */
		private int value = 0;

		private IAPV4Type(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Decimal text of the market code, for example GOOGLE_PLAYSTORE yields "2".
		 */
		public String getStringValue() {
			return String.valueOf(value);
		}
	}

	/**
	 * 구매 가능한 상품 설정 정보
	 */
	public static class IAPV4Product extends DataModel {
		/**
		 * 상품 아이디
		 */
		public String marketPid;
		/**
		 * 표준 통화 코드 ISO 4217
		 */
		public String currency;
		/**
		 * 상품별 가격 정보
		 */
		public double price;
		/**
		 * 가격 표시 문자열
		 */
		public String displayPrice;
		/**
		 * 상품명
		 */
		public String title;
		/**
		 * 상품 설명
		 */
		public String description;
		/**
		 * 상품 상세 정보 문자열
		 */
		public String originalJson;

		public IAPV4Product() {
		}

		public IAPV4Product(String marketPid, String currency, double price, String displayPrice, String title,
							String description, String originalJson) {
			this.marketPid = marketPid;
			this.currency = currency;
			this.price = price;
			this.displayPrice = displayPrice;
			this.title = title;
			this.description = description;
			this.originalJson = originalJson;
		}


		/**
		 * Parses a product from a JSON object string and keeps the raw text in originalJson.
		 * Missing keys do not throw: optString yields an empty string and optDouble yields NaN. So
		 * JSON holding only market_pid gives price NaN and empty text fields. Malformed JSON makes
		 * the JSONObject constructor throw JSONException.
		 */
		public IAPV4Product(String jsonProductInfo) throws JSONException {
			// Null and zero-length input both fail here with JSONException before any parsing, so
			// callers handle one exception type for all bad input.
			if (TextUtils.isEmpty(jsonProductInfo)) {
				throw new JSONException("jsonProductInfo is null");
			}

			this.originalJson = jsonProductInfo;

			JSONObject json = new JSONObject(this.originalJson);
			marketPid = json.optString("market_pid");
			currency = json.optString("currency");
			price = json.optDouble("price");
			displayPrice = json.optString("display_price");
			title = json.optString("title");
			description = json.optString("description");
		}

		@Override
		public String toString() {
			// Leaves out originalJson, so log output shows the parsed fields without repeating the
			// raw JSON.
			return "[IAPV4Product]" +
					"\n    marketPid: " + marketPid +
					"\n    currency: " + currency +
					"\n    price: " + price +
					"\n    displayPrice: " + displayPrice +
					"\n    title: " + title +
					"\n    description: " + description +
					"\n";
		}
	}

	/**
	 * Market-neutral receipt holding the market type, the purchased product, the caller's
	 * additionalInfo, and the JSON string each market subclass builds in hiveiapReceipt. The
	 * no-argument constructor leaves every field null.
	 */
	public static class IAPV4Receipt extends DataModel {
		/**
		 * 마켓 타입
		 */
		public IAPV4Type type;
		/**
		 * 구매된 상품 정보
		 */
		public IAPV4Product product;
		/**
		 * 개발사에서 전달한 추가 정보
		 */
		public String additionalInfo;
		/**
		 * 훅 서버 전달용 결제 정보
		 */
		public String hiveiapReceipt;
		/**
		 * 구매 프로세스 추가 정보
		 */
		public String bypassInfo;

		public IAPV4Receipt() {
		}

		/**
		 * Subclass constructors call this to set the market type; hiveiapReceipt and bypassInfo
		 * are left null here.
		 */
		public IAPV4Receipt(IAPV4Type _type, IAPV4Product _product, String _additionalInfo) {
			type = _type;
			product = _product;
			additionalInfo = _additionalInfo;
		}

		@Override
		public String toString() {
			return "[IAPV4Receipt]" +
					"\n    type: " + type +
					"\n    product: " + product +
					"\n    additionalInfo: " + additionalInfo + "\n" +
					"\n    hiveiapReceipt: " + hiveiapReceipt +
					"\n";
		}
	}

	/**
	 * Google Play receipt that copies every field of a PlayStorePurchase and packages the raw
	 * purchase JSON with its signature into hiveiapReceipt.
	 */
	public static class IAPV4ReceiptGoogle extends IAPV4Receipt {
		/**
		 * Google Play 영수증 정보
		 */
		public String purchaseData;
		public String signature;

		public String itemType;
		public String orderId;
		public String packageName;
		public String sku;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String token;
		public String vid;
		public String gameCurrency;
		public double gamePrice;
		public String serverId;

		public IAPV4ReceiptGoogle() {
		}

		/**
		 * Always tags the receipt GOOGLE_PLAYSTORE. With a null playstore only the base fields are
		 * set, and hiveiapReceipt stays null.
		 */
		public IAPV4ReceiptGoogle(IAPV4Product product, String additionalInfo, PlayStorePurchase playstore) {
			super(IAPV4Type.GOOGLE_PLAYSTORE, product, additionalInfo);

			if (playstore != null) {
				this.purchaseData = playstore.getOriginalJson();
				this.signature = playstore.getSignature();

				this.itemType = playstore.getItemType();
				this.orderId = playstore.getOrderId();
				this.packageName = playstore.getPackageName();
				this.sku = playstore.getSku();
				this.purchaseTime = playstore.getPurchaseTime();
				this.purchaseState = playstore.getPurchaseState();
				this.developerPayload = playstore.getDeveloperPayload();
				this.token = playstore.getToken();

				this.vid = playstore.getVid();
				this.gameCurrency = playstore.getGameCurrency();
				this.gamePrice = playstore.getGamePrice();
				this.serverId = playstore.getServerId();

				//구글플레이 정보 JSON 생성
				try {
					// hiveiapReceipt becomes an object with exactly two keys: purchase_data,
					// holding the store's original JSON string, and signature. Each value goes
					// through IAPV4Network.checkNull before insertion.
					JSONObject purchaseObj = new JSONObject();
					purchaseObj.put("purchase_data", IAPV4Network.checkNull(purchaseData));
					purchaseObj.put("signature", IAPV4Network.checkNull(signature));

					hiveiapReceipt = purchaseObj.toString();
				} catch (Exception ex) {
					ex.printStackTrace();
					// On any exception the receipt carries no JSON, so code that reads
					// hiveiapReceipt must handle null.
					hiveiapReceipt = null;
				}
			}
		}

		@Override
		public String toString() {
			return "[IAPV4ReceiptGoogle]" +
					"\n    type: " + type +
					"\n    product: " + product +
					"\n    additionalInfo: " + additionalInfo + "\n" +
					"\n    hiveiapReceipt: " + hiveiapReceipt + "\n" +
					"\n    purchaseData: " + purchaseData +
					"\n    signature: " + signature + "\n" +
					"\n    itemType: " + itemType +
					"\n    orderId: " + orderId +
					"\n    packageName: " + packageName +
					"\n    sku: " + sku +
					"\n    purchaseTime: " + purchaseTime +
					"\n    purchaseState: " + purchaseState +
					"\n    developerPayload: " + developerPayload +
					"\n    token: " + token +
					"\n    vid: " + vid +
					"\n    gameCurrency: " + gameCurrency +
					"\n    gamePrice: " + gamePrice +
					"\n    serverId: " + serverId +
					"\n";
		}
	}

	/**
	 * Receipt for HIVE_LEBI point payments that copies LebiStorePurchaseInfo fields and builds
	 * JSON with uid, vid, an optional vid_type, tradeno and billitemid.
	 */
	public static class IAPV4ReceiptLebi extends IAPV4Receipt {
		public long tradeno;
		public long uid;
		public long vid;
		public String billItemId;
		public String gameName;
		public String appId;
		public int tradeMoney;
		public String tradeDate;
		public String itemName;
		public String originalJson;

		public IAPV4ReceiptLebi() {
		}

		/**
		 * Tags the receipt HIVE_LEBI; a null _lebi leaves the numeric fields at 0 and
		 * hiveiapReceipt null.
		 */
		public IAPV4ReceiptLebi(IAPV4Product _product, String _additionalInfo, LebiStorePurchaseInfo _lebi) {
			super(IAPV4Type.HIVE_LEBI, _product, _additionalInfo);

			if (_lebi != null) {
				tradeno = _lebi.getTradeNo();
				uid = _lebi.getUid();
				vid = _lebi.getVid();
				billItemId = _lebi.getBillItemId();
				gameName = _lebi.getGameName();
				appId = _lebi.getAppId();
				tradeMoney = _lebi.getTradeMoney();
				tradeDate = _lebi.getTradeDate();
				itemName = _lebi.getItemName();
				originalJson = _lebi.getOriginalJson();


				//레비 정보 JSON 생성
				try {
					JSONObject lebiObj = new JSONObject();
					lebiObj.put("uid", uid);
					lebiObj.put("vid", vid);
					// vid is a long, so it is compared as text against the signed-in account's
					// vid; for example vid 12345 becomes "12345".
					String check_vid = String.valueOf(vid);
					if(check_vid != null){
						// With no current account the JSON has no vid_type key; the key is also
						// absent when the account's vid differs from this receipt's vid.
						AuthV4Impl.AccountV4 acc = AuthV4Impl.getAccountV4();
						if(acc == null){
							//Target 계정 없이 사용하는 API
						}else if(check_vid.equals(acc.vid)){
							lebiObj.put("vid_type", acc.vidType);
						}
					}
					lebiObj.put("tradeno", tradeno);
					// A null or empty billItemId is written as JSONObject.NULL, so the billitemid
					// key is always present with a JSON null value instead of being dropped.
					lebiObj.put("billitemid", TextUtils.isEmpty(billItemId) ? JSONObject.NULL : billItemId);

					hiveiapReceipt = lebiObj.toString();
				} catch (Exception ex) {
					ex.printStackTrace();
					hiveiapReceipt = null;
				}
			}
		}

		@Override
		public String toString() {
			return "[IAPV4ReceiptLebi]" +
					"\n    type: " + type +
					"\n    product: " + product +
					"\n    additionalInfo: " + additionalInfo + "\n" +
					"\n    hiveiapReceipt: " + hiveiapReceipt + "\n" +
					"\n    billItemId: " + billItemId + "\n" +
					"\n    uid: " + uid +
					"\n    vid: " + vid +
					"\n    tradeno: " + tradeno + "\n" +
					"\n    gameName: " + gameName +
					"\n    appId: " + appId +
					"\n    tradeMoney: " + tradeMoney +
					"\n    tradeDate: " + tradeDate +
					"\n    itemName: " + itemName +
					"\n    originalJson: " + originalJson +
					"\n";
		}

	}

	/**
	 * Receipt for the ONESTORE market built from a Response object; in hiveiapReceipt the purchase
	 * result is nested under a result object.
	 */
	public static class IAPV4ReceiptOneStore extends IAPV4Receipt {
		public String purchaseVid;
		public String txid;

		public String api_version;
		public String identifier;
		public String method;
		public String code;
		public String message;
		public String receipt;
		public int count;
		/**
		 * 구매한 Product
		 */
		public String oneStoreProduct;

		public IAPV4ReceiptOneStore() {
		}

		/**
		 * purchaseVid is stored even when _response is null. The remaining fields need a non-null
		 * _response whose result is also non-null.
		 */
		public IAPV4ReceiptOneStore(IAPV4Product _product, String _additionalInfo, String _purchaseVid, Response _response) {
			super(IAPV4Type.ONESTORE, _product, _additionalInfo);

			purchaseVid = _purchaseVid;

			if (_response != null) {
				txid = _response.result.txid;
				api_version = _response.api_version;
				identifier = _response.identifier;
				method = _response.method;
				code = _response.result.code;
				message = _response.result.message;
				receipt = _response.result.receipt;
				count = _response.result.count;
				try {
					// Expects at least one product and converts only the first to a JSON string.
					// If the conversion throws JSONException, oneStoreProduct stays null, building
					// the JSON below then fails, and hiveiapReceipt ends up null.
					oneStoreProduct = new OneStoreProduct(_response.result.product.get(0)).toJSONObject().toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				//원스토어 정보 JSON 생성
				try {
					// The layout follows Response: api_version, identifier and method at the top
					// level, with code, message, txid, receipt, count and product inside result.
					JSONObject onestoreObj = new JSONObject();
					onestoreObj.put("api_version", IAPV4Network.checkNull(api_version));
					onestoreObj.put("identifier", IAPV4Network.checkNull(identifier));
					onestoreObj.put("method", IAPV4Network.checkNull(method));

					JSONObject result = new JSONObject();
					result.put("code", IAPV4Network.checkNull(code));
					result.put("message", IAPV4Network.checkNull(message));
					result.put("txid", IAPV4Network.checkNull(txid));
					result.put("receipt", IAPV4Network.checkNull(receipt));
					result.put("count", count);
					// The product string is parsed back into an object so that result.product
					// nests as a JSON object and not as an escaped string.
					result.put("product", new JSONObject(oneStoreProduct));

					onestoreObj.put("result", result);

					hiveiapReceipt = onestoreObj.toString();
				} catch (Exception ex) {
					ex.printStackTrace();
					hiveiapReceipt = null;
				}
			}
		}

		@Override
		public String toString() {
			return "[IAPV4ReceiptOneStore]" +
					"\n    type: " + type +
					"\n    product: " + product +
					"\n    additionalInfo: " + additionalInfo + "\n" +
					"\n    hiveiapReceipt: " + hiveiapReceipt + "\n" +
					"\n    txid: " + txid + "\n" +
					"\n    api_version: " + api_version +
					"\n    identifier: " + identifier +
					"\n    method: " + method +
					"\n    code: " + code +
					"\n    message: " + message +
					"\n    receipt: " + receipt +
					"\n    count: " + count +
					"\n    oneStoreProduct: " + oneStoreProduct +
					"\n";
		}
	}

	/**
	 * Receipt for the ONESTORE market built from the V5 client's PurchaseData. Its hiveiapReceipt
	 * pairs the raw purchase data with its signature.
	 */
	public static class IAPV4ReceiptOneStoreV5 extends IAPV4Receipt {
		public String purchaseVid;

		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public String developerPayload;
		public String purchaseId;
		public int purchaseState;
		public String signature;
		public int recurringState;
		/**
		 * API Client V5 purchaseData
		 */
		public String originPurchaseData;


		public IAPV4ReceiptOneStoreV5() {
		}

		/**
		 * Uses the same ONESTORE type as IAPV4ReceiptOneStore, so the concrete class, not the type
		 * field, tells the two receipt formats apart.
		 */
		public IAPV4ReceiptOneStoreV5(IAPV4Product _product, String _additionalInfo, String _purchaseVid, PurchaseData purchaseData) {
			super(IAPV4Type.ONESTORE, _product, _additionalInfo);

			purchaseVid = _purchaseVid;

			if (purchaseData != null) {
				purchaseTime = purchaseData.getPurchaseTime();
				signature = purchaseData.getSignature();

				orderId = purchaseData.getOrderId();
				packageName = purchaseData.getPackageName();
				productId = purchaseData.getProductId();
				developerPayload = purchaseData.getDeveloperPayload();
				purchaseId = purchaseData.getPurchaseId();
				purchaseState = purchaseData.getPurchaseState();
				recurringState = purchaseData.getRecurringState();
				originPurchaseData = purchaseData.getPurchaseData();

				//원스토어 정보 JSON 생성
				try {
					JSONObject purchaseObj = new JSONObject();
					purchaseObj.put("orderId", IAPV4Network.checkNull(orderId));
					purchaseObj.put("packageName", IAPV4Network.checkNull(packageName));
					purchaseObj.put("productId", IAPV4Network.checkNull(productId));
					purchaseObj.put("purchaseTime", purchaseTime);
					purchaseObj.put("developerPayload", IAPV4Network.checkNull(developerPayload));
					purchaseObj.put("purchaseState", purchaseState);
					purchaseObj.put("recurringState", recurringState);

					hiveiapReceipt = purchaseObj.toString();

					//원스토어 정보 JSON 생성
					try {
						// hiveiapReceipt ends as this two-key object, in the same purchase_data
						// and signature shape as the Google Play receipt.
						JSONObject onestoreObj = new JSONObject();
						// originPurchaseData is put without checkNull. org.json removes the
						// mapping when the value is null, so purchase_data is then absent.
						onestoreObj.put("purchase_data", originPurchaseData);
						onestoreObj.put("signature", IAPV4Network.checkNull(signature));

						hiveiapReceipt = onestoreObj.toString();
					} catch (Exception ex) {
						ex.printStackTrace();
						hiveiapReceipt = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					hiveiapReceipt = null;
				}
			}
		}

		@Override
		public String toString() {
			return "[IAPV4ReceiptOneStoreV5]" +
					"\n    type: " + type +
					"\n    product: " + product +
					"\n    additionalInfo: " + additionalInfo + "\n" +
					"\n    hiveiapReceipt: " + hiveiapReceipt + "\n" +
					"\n    orderId: " + orderId +
					"\n    packageName: " + packageName +
					"\n    productId: " + productId +
					"\n    purchaseTime: " + purchaseTime +
					"\n    developerPayload: " + developerPayload +
					"\n    purchaseId: " + purchaseId +
					"\n    purchaseState: " + purchaseState +
					"\n    signature: " + signature +
					"\n    recurringState: " + recurringState +
					"\n    originPurchaseData: " + originPurchaseData +
					"\n";
		}
	}



	/**
	 * Delegates to IAPV4Impl; the result and a list of IAPV4Type arrive through listener.
	 */
	public static void marketConnect(final IAPV4MarketInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().marketConnect(listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}

	/**
	 * 구매 상품 정보를 요청한다.
	 *
	 * @param listener
	 */
	public static void getProductInfo(final IAPV4ProductInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().getProductInfo(listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}

	/**
	 * 구독 상품 정보를 요청한다.
	 *
	 * @param listener
	 */
	public static void getSubscriptionProductInfo(final IAPV4ProductInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().getSubscriptionProductInfo(listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}

	/**
	 * 구매를 요청한다.
	 *
	 * @param marketPid      - 구매 상품 아이디
	 * @param additionalInfo - 추가 정보
	 * @param listener       - 결과
	 */
	public static void purchase(final String marketPid, final String additionalInfo, final IAPV4PurchaseListener listener) {
		// Logs only the length of additionalInfo, not its text: for example "abc" logs as 3, and
		// null logs as an empty string.
		LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, (additionalInfo != null ? additionalInfo.length() : ""), listener));
		IAPV4Impl.getInstance().purchase(marketPid, additionalInfo, listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}

	/**
	 * 구독 업데이트 구매를 요청한다.
	 * @param marketPid - 구매 상품 아이디
	 * @param oldMarketPid - 기존 구매 상품 아이디
	 * @param additionalInfo - 추가 정보
	 * @param listener       - 결과
	 */
	public static void purchaseSubscriptionUpdate(final String marketPid, final String oldMarketPid, final String additionalInfo, final IAPV4PurchaseListener listener) {
		// oldMarketPid is passed on to IAPV4Impl but is not included in the log line.
		LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s, additionalInfo = %s, listener = %s", marketPid, (additionalInfo != null ? additionalInfo.length() : ""), listener));
		IAPV4Impl.getInstance().purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}

	/**
	 * 복원을 요청한다.
	 *
	 * @param listener
	 */
	public static void restore(final IAPV4RestoreListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().restore(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}

	/**
	 * 구독 복원 요청한다.
	 *
	 * @param listener
	 */
	public static void restoreSubscription(final IAPV4RestoreListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().restoreSubscription(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}

	/**
	 * 구매 요청 프로세스 종료를 요청한다.
	 *
	 * @param marketPid - 구매 상품 아이디
	 * @param listener  - 결과
	 */
	public static void transactionFinish(final String marketPid, final IAPV4TransactionFinishListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener));
		IAPV4Impl.getInstance().transactionFinish(marketPid, listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}

	/**
	 * 구매 다중 요청 프로세스 종료를 요청한다.
	 *
	 * @param marketPidList - 구매 상품 아이디
	 * @param listener      - 결과
	 */
	public static void transactionMultiFinish(List<String> marketPidList, final IAPV4TransactionMultiFinishListener listener) {
		// Only the listener is logged, not the ids. The list goes to IAPV4Impl as given, and
		// results come back as a list of ResultAPI together with a list of ids.
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().transactionMultiFinish(marketPidList, listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}

	/**
	 * 마켓 선택 팝업 노출을 요청한다.
	 */
	public static void showMarketSelection(final IAPV4MarketInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().showMarketSelection(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}


	/**
	 * 유저의 잔고에 대한 정보를 가져온다.
	 *
	 */
	public static void getBalanceInfo(final IAPV4BalanceInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().getBalanceInfo(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}

	/**
	 * 잔고 충전을 위한 화면을 출력한다.
	 *
	 */
	public static void showCharge(final IAPV4BalanceInfoListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().showCharge(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}


	/**
	 * Delegates the promotion check to IAPV4Impl; listener receives the result and the related
	 * product id.
	 */
	public static void checkPromotePurchase(final IAPV4CheckPromotePurchaseListener listener) {
		LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener));
		IAPV4Impl.getInstance().checkPromotePurchase(listener);
		LoggerImpl.apiCalledLog(TAG, "");
	}
}
