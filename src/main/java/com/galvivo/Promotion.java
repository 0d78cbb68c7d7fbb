package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 하이브 Promotion (AD) 관련 기능 이용을 위한 wrapper 클래스
 *
 */
public class Promotion {
    
    /**
     * Promotion 연동 기능 기타적 콜백
     * <dl>
     * <dt>{@link #EVENT_TYPE}</dt>
     * <dd>default engagement event type</dd>
     * <dt>{@link #PROMOTION_VIEW}</dt>
     * <dd>promotion view 에 대한 engagement event type</dd>
     * <dt>{@link #OFFERWALL_VIEW}</dt>
     * <dd> offerwall view 에 대한 engagement event type</dd>
     * <dt>{@link #USERACQUISTION}</dt>
     * <dd>하이브 user acquistion 검색결과에서의 engagement event type</dd>
     * <dt>{@link #COUPON}</dt>
     * <dd>coupon popup 에 대한 engagement event type</dd>
     * <dt>{@link #AUTH_LOGIN_VIEW}</dt>
     * <dd>통합 로그인 창에 대한 engagement event type</dd>
     * <dt>{@link #SOCIAL_CAFE_VIEW}</dt>
     * <dd>social 카페 view 에 대한 engagement event type</dd>
     * <dt>{@link #SOCIAL_INQUIRY_VIEW}</dt>
     * <dd>social 1:1문의 view 에 대한 engagement event type</dd>
     * <dt>{@link #SOCIAL_INVITATION_VIEW}</dt>
     * <dd>social 친구초대 view 에 대한 engagement event type</dd>
     * <dt>{@link #SOCIAL_MESSAGE}</dt>
     * <dd>social 쪽지 view 에 대한 engagement event type</dd>
     * <dt>{@link #EVENT}</dt>
     * <dd>web contents 에서의 이벤트 발생시의 engagement event type</dd>
     * <dt>{@link #IAP_UPDATED}</dt>
     * <dd>대용량 구매내역 수신에 대한 engagement event type</dd>
     * <dt>{@link #IAP_PROMOTE}</dt>
     * <dd>ASO, IAP 추천의 활성화에 대한 engagement event type</dd>
     * </dl>
     *
     */
    public enum EngagementEventType {
        /**
         * default
         */
        EVENT_TYPE("engagement"),

        /** prometion view */
        PROMOTION_VIEW("engagement_promotion_view"),
        
        /** offerwall view */
        OFFERWALL_VIEW("engagement_offerwall_view"),

        /** 서치 view */
        USERACQUISTION("engagement_useracquistion"),
        
        /** 쿠폰 view */
        COUPON("engagement_coupon"),

        /** 로그인 view */
        AUTH_LOGIN_VIEW("engagement_login"),
        
        /** social 카페 view */
        SOCIAL_CAFE_VIEW("engagement_social_cafe"),
        
        /** social 1:1문의 view */
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        
        /** social 친구초대 view */
        SOCIAL_INVITATION_VIEW("engagement_social_invitation"),

        /** 쪽지 view */
        SOCIAL_MESSAGE("engagement_social_message"),

        /** contents 통한 제어 */
        EVENT("engagement_event"),
        
        /** iap updated (대용량 구매내역) */
        IAP_UPDATED("engagement_iapupdated"),

        /** iap purchase (Engagement iap 추천) */
        IAP_PURCHASE("engagement_iappurchase"),

        /** iap promote (aso, iap 추천) */
        IAP_PROMOTE("engagement_iappromote"),
        
        
        /** companion */
        COMPANION("engagement_companion");
        
        /**
         * Wire string for the event type, exposed through getValue. The constant name is not what
         * gets sent.
         */
        private String value;
        
        EngagementEventType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Promotion 연동 기능 타입별 instance 전달을 위한 listener interface
     * 
     */
    public interface EngagementListener {
        /**
         * 상태별(EngagementEventState) Promotion 연동 기능 타입별(EngagementEventType) 이벤트 발생시 호출되는 메서드
         *
         * @param result
         *            API 결과 코드
         * @param eventType
         *            타입
         * @param eventState
         *            상태
         * @param info
         *            정보
         */
        public void onEngagement(ResultAPI result,
                EngagementEventType eventType,
                EngagementEventState eventState, JSONObject info);
    }
    
    /**
     * Engagement 이벤트 SDK 내에서의 상태
     * 
     * <dl>
     *  <dt>{@link #BEGIN}</dt>
     *  <dd>시작 요청</dd>
     *  <dt>{@link #FINISH}</dt>
     *  <dd>시작 완료</dd>
     *  <dt>{@link #START}</dt>
     *  <dd>처리 시작</dd>
     *  <dt>{@link #END}</dt>
     *  <dd>처리 종료</dd>
     * </dl>
     *
     */
    public enum EngagementEventState {
        /*
         * 시작 요청
         */
        BEGIN("engagement_begin"),
        FINISH("engagement_finish"),
        START("engagement_start"),
        END("engagement_end");
        
        /**
         * Wire string for the event state, exposed through getValue.
         */
        private String value;
        
        EngagementEventState(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
    }
    
    /**
     * Promotion (AD) 기능의 콜백 호출 결과 모음
     * 
     * <dl>
     * 	<dt>{@link #OPENED}</dt>
     * 	<dd>화면이 표시된 경우, 콜백을 통해 전달</dd>
     * 	<dt>{@link #CLOSED}</dt>
     * 	<dd>화면이 닫힌 경우 전달</dd>
     * 	<dt>{@link #START_PLAYBACK}</dt>
     * 	<dd>플레이백 시작, tracking이 필요한 page에 대해서 track 시작을 알려야 할경우 전달</dd>
     * 	<dt>{@link #FINISH_PLAYBACK}</dt>
     * 	<dd>플레이백 종료, tracking이 필요한 page에 대해서 track 종료를 알려야 할경우 전달</dd>
     * 	<dt>{@link #NEED_TO_EXIT}</dt>
     * 	<dd>프로모션이 게임 나가기에서 불려지고, directory list에 나가는 목록이 있는경우 전달</dd>
     * </dl>
     * 
     *
     */
    public enum PromotionViewResultType {
    	/**
    	 * 화면이 표시된 경우, 콜백을 통해 전달
    	 */
    	OPENED,
    	
    	/**
    	 * 화면이 닫힌 경우 전달
    	 */
    	CLOSED,
    	
    	/**
    	 * 플레이백 시작으로 tracking 의 필요한 page 에 대해서 track 이 필요하다고 함을 알려야 할 경우에 전달
    	 */
    	START_PLAYBACK,
    	
    	/**
    	 * 플레이백 종료로 tracking 의 필요한 page 에 대해서 track 이 불필요하다고 함을 알려야 할 경우에 전달
    	 */
    	FINISH_PLAYBACK,

    	/**
    	 * Promotion Exit이 게임 나가기에서 불려지고, directory list에 나가는 목록이 있는경우 전달
    	 */
    	NEED_TO_EXIT,    	
    }
    
    /**
     * Promotion 웹뷰를 실행시에 PromotionViewListener interface 로 전달되는 결과 타입
     *
     */
    public interface PromotionViewListener {
    	/**
    	 * Promotion 기능의 웹뷰 표시 동작에 대한 콜백으로 상태를 PromotionViewResultType 을 통해서 전달
    	 * <pre class="prettyprint">
      {@code
    		Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, new Promotion.PromotionViewListener() {
				@Override
				public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
					// <- type 확인
				}
			});
      }
    	 * </pre>
    	 * @param result 호출이 실패한 경우 Success 가 아닌 error 값을 전달
    	 * @param resultType 해당 호출에 대해 웹뷰가 표시중인지에 대한 상태를 확인 할 수 있도록 open 여부를 전달
    	 */
    	void onPromotionView(ResultAPI result, PromotionViewResultType resultType);
    }
    
    /**
     * 앱 공유 기능 처리 결과를 전달하기 위한 callback interface입니다.
     *
     */
    public interface PromotionShareListener {
        /**
         * 메시지 및 이미지 공유 결과를 통보합니다.
         *
         * @param result     API 처리 결과
         */
        void onPromotionShare(ResultAPI result);
    }
    
    /**
     * {@link Promotion}에서 발생하는 badge 수신 결과를 전달하기 위한 interface입니다.
     *
     */
    public interface PromotionBadgeInfoListener {
        /**
         * badge 정보 수신 결과를 전달합니다.
         *
         * @param result API 결과 코드
         * @param badges 수신한 badge 리스트
         */
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> badges);
    }
    
    /**
     * 친구초대 데이터 수신 결과를 전달하기 위한 interface입니다.
     *
     */
    public interface AppInvitationDataListener {
        /**
         * 친구초대 데이터 수신 결과를 전달합니다.
         *
         * @param result 요청 처리 결과
         * @param appInvitationData 수신한 친구초대 데이터
         */
        void onAppInvitationData(ResultAPI result, AppInvitationData appInvitationData);
    }
    
    /**
     * {@link Promotion}에서 발생하는 view 수신 결과를 전달하기 위한 interface입니다.
     *
     */
    public interface PromotionViewInfoListener {
        /**
         * view 정보 수신 결과를 전달합니다.
         *
         * @param result API 결과 코드
         * @param viewInfo 수신한 view 리스트
         */
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> viewInfo);
    }    
    
    /**
     * 인게임 프로모션 기능 사용에 따른 표시 가능 여부를 결과값을 enum으로 정리한 클래스.
     *
     */
    public enum OfferwallState {
        /**
         * 인게임 프로모션 표시가 가능한 상태
         */
        ENABLED("enabled"),

        /**
         * 인게임 프로모션 표시가 비활성화된 상태
         */
        DISABLED("disabled"),

        /**
         * 인게임 프로모션 표시 가능 여부를 알 수 없는 상태
         */
        UNKNOWN("unknown");

        private String value;

        OfferwallState(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }    
    
    /**
     * Promotion 기능의 badge 타겟
     *
     */
    public enum PromotionBadgeTarget {
    	
    	/**
    	 * 하이브 게임 news 정보
    	 */
    	NEWS("news","promotion.time_requested_new"),
    	
    	/**
    	 * 하이브 글로벌 notice 정보
    	 */
    	NOTICE("notice","promotion.time_requested_notice"),
    	/**
    	 *  게임사 directlink customview 정보
    	 */    	    	
    	CUSTOMVIEW("customview","promotion.time_requested_customview"),
    	    	    	
    	/**
    	 * 게임사 directlink custom board 정보
    	 */
    	CUSTOMBOARD("customboard","promotion.time_requested_customboard");
    	
    	private String value;
    	private String promotionKey;
    	
    	/**
    	 * Each target carries two strings: the value sent as the target name, and a separate key
    	 * string returned by getPromotionKey.
    	 */
    	PromotionBadgeTarget(String value, String key) {
    		this.value = value;
    		this.promotionKey = key;
    	}
    	public String getValue() {
    		return value;
    	}
    	public String getPromotionKey() {
    		return promotionKey;
    	}
    }
    
    /**
     * Promotion badge 정보를 전달하기 위한 structure 
     * 
     *
     */
    public static class PromotionBadge extends DataModel {
    	
    	/**
    	 * 타겟 정보
    	 */
    	public PromotionBadgeTarget target;
    	
    	/**
    	 * 표시용 key string (news, notice, view, board 의 key string)
    	 */
    	public String contentsKey;
    	
    	/**
    	 * 배지 타입
    	 */
    	public String badgeType;
    	
    	public PromotionBadge() {
    	}
    	
    	/**
    	 * Stores the arguments as given, with no checks. The no-arg constructor leaves every field
    	 * null.
    	 */
    	public PromotionBadge(PromotionBadgeTarget target, String contentsKey, String badgeType) { 
        	this.target = target;
        	this.contentsKey = contentsKey;
        	this.badgeType = badgeType;
    	}
    }
    /**
     * Promotion view(board) 정보 수신에 전달하기 위한 structure 
     * 
     *
     */
    public static class PromotionViewInfo extends DataModel {
    	
    	/**
    	 * view 정보 url
    	 */
    	public String url;
    	
    	/**
    	 * post 데이터 (문자열)
    	 */
    	public String postString;
    	
    	public PromotionViewInfo(String url, String postString) { 
        	this.url = url;
        	this.postString = postString;
    	}
    }
    
    /**
     * 인게임 프로모션 기능을 동작 유형 및 Key 문자열을 enum으로 정리한 클래스.
     *
     */
    public enum PromotionViewType {
        /**
         * banner 형태로 표시되는 인게임 프로모션.
         */
        BANNER("banner"),

        /**
         * 최신 뉴스 화면 인게임 프로모션.
         */
        NEWS("news"),

        /**
         * 공지사항 화면 인게임 프로모션.
         */
        NOTICE("notice"),

        ;

        /**
         * Lookup table from key string to constant. The static block runs after all constants
         * exist, so every constant is registered.
         */
        private static Map<String, PromotionViewType> map = new HashMap<String, PromotionViewType>();
        static {
            for (PromotionViewType type : PromotionViewType.values()) {
                // Keys must stay unique. A duplicate value would overwrite the earlier constant,
                // and get would then return only the later one.
                map.put(type.value, type);
            }
        }

        private String value;

        PromotionViewType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * PromotionViewType의 key 값으로 해당 enum type을 가져온다.
         *
         * @param key type의 key 값
         * @return 해당 key에 대한 {@link PromotionViewType}. 없을 시 null을 반환한다.
         */
        public static PromotionViewType get(final String key) {
            // Exact, case-sensitive match. An unknown or null key returns null, so callers must
            // check the result.
            return map.get(key);
        }
    }
    
    /**
     * 인게임 프로모션 기능을 동작 유형 및 Key 문자열을 enum으로 정리한 클래스.
     *
     */
    public enum PromotionCustomType {

        /**
         * 인게임 배너 view.
         */
        VIEW("view"),

        /**
         * 인게임 게시판 board.
         */
        BOARD("board"),

        /**
         * Spot noti.
         */
        SPOT("spot"),

        /**
         * 인게임 템플릿.
         */
        DIRECT("direct"),

        ;

        /**
         * Same key-to-constant table as PromotionViewType. Values must be unique for get to find
         * each constant.
         */
        private static Map<String, PromotionCustomType> map = new HashMap<String, PromotionCustomType>();
        static {
            for (PromotionCustomType type : PromotionCustomType.values()) {
                map.put(type.value, type);
            }
        }

        private String value;

        PromotionCustomType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * PromotionCustomType의 key 값으로 해당 enum type을 가져온다.
         *
         * @param key type의 key 값
         * @return 해당 key에 대한 {@link PromotionCustomType}. 없을 시 null을 반환한다.
         */
        public static PromotionCustomType get(final String key) {
            // Returns null for an unknown or null key.
            return map.get(key);
        }
    }

    /**
     * 인게임 프로모션 웹뷰 유형
     *
     */
    public enum PromotionWebviewType {

        /**
         * 모든 타입 프로모션 뷰
         */
        ALL("all"),

        /**
         * 뉴스보드( 하이브 new )
         */
        NEWS("news"),

        /**
         * 공지사항( 하이브 notice)
         */
        NOTICE("notice"),

        /**
         * 베너형 커스텀 뷰 (hive custom view banner)
         */
        BANNER("banner"),

        /**
         * 스팟형 커스텀 뷰 (hive custom view spot)
         */
        SPOT("spot"),

        /**
         * 커스텀 게시판 뷰 (hive custom board)
         */
        CUSTOM_BOARD("custom_board"),

        /**
         * 커스텀 뷰 (hive custom view)
         */
        CUSTOM_VIEW("custom_view"),

        /**
         * Offerwall
         */
        OFFERWALL("offerwall"),
        
        UA("ua"),
        
        /**
         * Direct case
         */
        DIRECT("direct"),
        
        /**
         * companion
         */
        COMPANION("companion"),

        ;

        /**
         * Key-to-constant table for all webview types, including ALL. Adding a constant with an
         * existing value would hide the earlier one from get.
         */
        private static Map<String, PromotionWebviewType> map = new HashMap<String, PromotionWebviewType>();
        static {
            for (PromotionWebviewType type : PromotionWebviewType.values()) {
                map.put(type.value, type);
            }
        }

        private String value;

        PromotionWebviewType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * {@link PromotionWebviewType}의 key 값을 통해서 해당 enum type 을 가져온다.
         *
         * @param key 프로모션의 Key 값
         * @return 해당 key에 대한 {@link PromotionWebviewType}. 없을 시 null을 반환한다.
         */
        public static PromotionWebviewType get(final String key) {
            // Returns null for an unknown or null key.
            return map.get(key);
        }
    }
    
    /**
     * 인게임 프로모션 기능을 호출한다.
     *
     * @param type 표시할 팝업 view의 종류 {@link PromotionViewType}
     * @param isFullscreen 화면을 꽉 채우는 팝업으로 표시할 지 여부
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */
    public static void showPromotion(final PromotionViewType type, final Boolean isFullscreen, final PromotionViewListener listener) {

        // Every public call here follows the same pattern: log the call, delegate to the
        // PromotionImpl singleton, then log the return. The return log marks the end of the call,
        // not of the operation, since results arrive later through the listener.
        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

        PromotionImpl.getInstance().showPromotion(type, isFullscreen, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 인게임 프로모션 디자인 템플릿을 호출한다.
     *
     * @param type 호출할 템플릿 종류
     * @param key 호출할 템플릿 key 값
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */
    public static void showCustomContents(final PromotionCustomType type, final String key, final PromotionViewListener listener) {

        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

        PromotionImpl.getInstance().showCustomContents(type, key, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 인게임 프로모션 표시 가능 여부를 반환한다.
     *
     * @return 결과값 {@link Promotion.OfferwallState}
     */
    public static OfferwallState getOfferwallState() {

        // Unlike the other wrappers, this one logs with null instead of an empty string.
        LoggerImpl.apiCalledLog(TAG, null);

        OfferwallState result = PromotionImpl.getInstance().getOfferwallState();

        // Logs result.getValue(), so the implementation must return a non-null state or this line
        // throws before the value is returned.
        LoggerImpl.apiReturnLog(TAG, result.getValue());

        return result;

    }

    /**
     * 인게임 프로모션(Offerwall)을 호출한다.
     *
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */
    public static void showOfferwall(final PromotionViewListener listener) {

        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

        PromotionImpl.getInstance().showOfferwall(listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 스토어 리뷰 페이지 호출
     */
    public static void showNativeReview() {
        LoggerImpl.apiCalledLog(TAG, "");

        PromotionImpl.getInstance().showNativeReview();

        LoggerImpl.apiReturnLog(TAG, "");

    }
    
    /**
     * exit page를 호출
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */
    public static void showExit(final PromotionViewListener listener) {
        String strLog = String.format("listener = %s", listener);
    	LoggerImpl.apiCalledLog(TAG, strLog);
    	
    	PromotionImpl.getInstance().showExit(listener);
    	
        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * custom display view / board의 view 데이터를 전달
     * @param type 가져올 view 종류
     * @param key 가져올 키
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */    
    public static void getViewInfo(final PromotionCustomType type, final String key, final PromotionViewInfoListener listener) {
        String strLog = String.format("listener = %s", listener);
    	LoggerImpl.apiCalledLog(TAG, strLog);
    	
    	PromotionImpl.getInstance().getViewInfo(type, key, listener);
    	
        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * promotion badge를 받음
     * @param listener (optional) 호출의 동작 결과를 위한 콜백
     */    
    public static void getBadgeInfo(final PromotionBadgeInfoListener listener) {
        String strLog = String.format("listener = %s", listener);
    	LoggerImpl.apiCalledLog(TAG, strLog);
    	
    	PromotionImpl.getInstance().getBadgeInfo(listener);
    	
        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 친구초대를 위한 데이터를 요청합니다. 
     * @param listener 처리 결과를 확인하기 위한 리스너 정의
     */
    public static void getAppInvitationData(final AppInvitationDataListener listener) {
    	String strLog = String.format("listener = %s", listener);
    	LoggerImpl.apiCalledLog(TAG, strLog);
    	
    	PromotionImpl.getInstance().getAppInvitationData(listener);
        
        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 인게임 앱 공유( Universal app 공유 ) 기능 사용
     *
     * 네이티브 공유 UI 를 호출합니다.
     * 
     * @param title (optional) 공유 컨텐츠의 타이틀 (e.g. email 의 제목)
     * @param description (optional) 공유 컨텐츠에 대한 설명
     * @param listener (optional) 공유 결과에 대한 callback
     */
    public static void showUAShare(String title, String description, final PromotionShareListener listener) {
        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);
        
        PromotionImpl.getInstance().showUAShare(title, description, listener);
        
        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 초대 정보.
     */
    public static class AppInvitationData {
    	public byte[] qrcode;
    	public String inviteCommonLink;
    	public String inviteHivemsgLink;
    	public String inviteFacebookLink;
    	public String inviteMessage;
    	public AppInvitationCampaign[] eachCampaignList;
    	public AppInvitationCampaignStage[] stageCampaignList;
    	
    	public AppInvitationData() {
    	}
    	
    	public AppInvitationData(String common, String hivemsg, String fb, String message, byte[] code, AppInvitationCampaign[] each, AppInvitationCampaignStage[] stage) {
    		qrcode = code;
    		inviteCommonLink = common;
    		inviteHivemsgLink = hivemsg;
    		inviteFacebookLink = fb;
    		inviteMessage = message;
    		eachCampaignList = each;
    		stageCampaignList = stage;
    	}
    	
		/**
		 * Builds the data from the server JSON. Null or empty text throws a JSONException before
		 * any parsing, and text that is not a JSON object also throws.
		 */
		public AppInvitationData(String jsonAppInvitationData) throws JSONException {
	    	JSONObject json = null;

            if( TextUtils.isEmpty(jsonAppInvitationData) )
                throw new JSONException( "jsonCampaignInfo is null" );
            
			json = new JSONObject(jsonAppInvitationData);
			
			// Missing string fields become "" through optString. The "invite_link" and "campaigns"
			// objects are read with opt, so their presence is not checked here.
			JSONObject link = json.optJSONObject("invite_link");
			inviteMessage = json.optString("invite_message");
			// The QR code arrives as hex text. An absent or empty "qrcode" leaves qrcode null.
			qrcode = hexToByteArray(link.optString("qrcode"));
			inviteCommonLink = link.optString("common");
			inviteHivemsgLink = link.optString("hivemsg");
			inviteFacebookLink = link.optString("facebook");
			
			JSONObject campaign = json.optJSONObject("campaigns");
			// Both campaign arrays are required. createCampaignList and createCampaignStageList
			// throw when the array is absent, so the constructor fails as a whole.
			eachCampaignList = createCampaignList(campaign.optJSONArray("each"));
			stageCampaignList = createCampaignStageList(campaign.optJSONArray("stage"));
		}
		
		/**
		 * Converts each array element into an AppInvitationCampaign, keeping server order. An
		 * empty array gives a zero-length array, not null.
		 */
		AppInvitationCampaign[] createCampaignList(JSONArray arCampaign) throws JSONException {
			if (arCampaign == null)
				throw new JSONException("Invalid campaign list");
			
			int size = arCampaign.length();
			AppInvitationCampaign[] campaignList = new AppInvitationCampaign[size];
			
			for (int index=0; index<size; index++) {
				// getJSONObject throws if an element is not an object. The element is serialized
				// back to text because the campaign constructor parses from a string.
				campaignList[index] = new AppInvitationCampaign(arCampaign.getJSONObject(index).toString());
			}
			
			return campaignList;
		}
    	
		/**
		 * Same rules as createCampaignList, for stage campaigns: a null array throws, and an empty
		 * array gives a zero-length array.
		 */
		AppInvitationCampaignStage[] createCampaignStageList(JSONArray arCampaignStage) throws JSONException {
			if (arCampaignStage == null)
				throw new JSONException("Invalid campaign stage list");
			
			int size = arCampaignStage.length();
			AppInvitationCampaignStage[] campaignStageList = new AppInvitationCampaignStage[size];
			
			for (int index=0; index<size; index++) {
				campaignStageList[index] = new AppInvitationCampaignStage(arCampaignStage.getJSONObject(index).toString());
			}
			
			return campaignStageList;
		}
		
		/**
		 * Turns the hex text from the "qrcode" field into raw bytes, two hex digits per byte. A
		 * null or empty input gives null rather than an empty array, so callers must treat null as
		 * "no QR code".
		 */
		byte[] hexToByteArray(final String hexString) {
			if ((hexString == null) || (hexString.length() == 0)) {
				return null;
			}
			
			String hexData = hexString;
			// An odd digit count gets a leading "0" so the digits pair up from the right. For
			// example, "abc" becomes "0abc" and decodes to {0x0a, (byte)0xbc}.
			if ((hexData.length() % 2) != 0) {
				hexData = "0" + hexData;
			}
			
			try {
				// After padding, the length is always even, so this array size matches the number
				// of digit pairs the loop consumes.
				byte[] bytes = new byte[hexData.length() / 2];
				
				int index = 0;
				for (int i = 0; i < hexData.length();) {
					// The first digit of each pair is the high nibble. For "bc", 0xb << 4 gives
					// 0xb0, and the cast to byte keeps the low 8 bits.
					bytes[index] = ((byte)(Character.digit(hexData.charAt(i++), 16) << 4));
					// The second digit fills the low nibble. 0xb0 + 0x0c gives 0xbc as a signed
					// byte (-68).
					bytes[index] += (byte)Character.digit(hexData.charAt(i++), 16);
					index++;
				}
				
				return bytes;
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Reverse of hexToByteArray, used by toJson. It writes two lowercase hex digits per byte,
		 * and null or empty input gives null.
		 */
		String byteArrayToHex(final byte[] byteData) {
			if (byteData == null || byteData.length == 0) {
				return null;
			}
			
			try {
				StringBuffer hexData = new StringBuffer();
				
				for (int i = 0; i < byteData.length; i++) {
					// Values below 0x10 would print as a single digit, so a "0" is added first.
					// For example, byte 0x0a prints as "0a", not "a", which keeps every byte at
					// exactly two characters.
					if ((0xFF & byteData[i]) < 0x10) {
						hexData.append("0");
					}
					// The 0xFF mask turns a negative byte into its unsigned value first. For
					// example, (byte)0xbc (-68) becomes 188 and prints as "bc".
					hexData.append(Long.toString(0xFF & byteData[i], 16));
				}
				
				return hexData.toString();
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Uses the field names of this class as keys, not the server's keys (for example,
		 * "inviteCommonLink" instead of "common"). This output cannot be passed back into the
		 * string constructor.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			
			try {
				json.put("inviteCommonLink", inviteCommonLink);
				json.put("inviteHivemsgLink", inviteHivemsgLink);
				json.put("inviteFacebookLink", inviteFacebookLink);
				// The QR code goes out as lowercase hex. A null or empty qrcode is written as
				// null.
				json.put("qrcode", byteArrayToHex(qrcode));
				json.put("inviteMessage", inviteMessage);
				
				JSONArray eachCampaign = new JSONArray();
				// Both lists are iterated directly, so they must be non-null when toJson or
				// toString runs. The JSON constructor guarantees this; the no-arg constructor does
				// not.
				for (AppInvitationCampaign c : eachCampaignList) {
					eachCampaign.put(c.toJson());
				}
				json.put("eachCampaignList", eachCampaign);
				
				JSONArray stageCampaign = new JSONArray();
				for (AppInvitationCampaignStage c : stageCampaignList) {
					stageCampaign.put(c.toJson());
				}
				json.put("stageCampaignList", stageCampaign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		@Override
		public String toString() {
			StringBuffer buff = new StringBuffer();
			
			buff.append("AppInvitationData ");
			buff.append(toJson().toString());
			buff.append("\n");
			
			return buff.toString();
		}
    }
    
    /**
     * 초대 캠페인 정보
     */
    public static class AppInvitationCampaign {
    	
    	public String title;
    	public String description;
    	public String imageUrl;
    	public JSONObject item;
    	public int count;
    	public int limit;
    	
    	public AppInvitationCampaign() {}
    	
    	public AppInvitationCampaign(String title, String description, String img, JSONObject item, int count, int limit ) {
    		this.title = title;
    		this.description = description;
    		this.imageUrl = img;
    		this.item = item;
    		this.count = count;
    		this.limit = limit;
    	}
    	
    	/**
    	 * Parses one campaign entry. Null or empty text throws, while missing fields fall back to
    	 * "" for strings, null for "item", and 0 for "count" and "limit".
    	 */
    	public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {
    		JSONObject json = null;

            if( TextUtils.isEmpty(jsonCampaignInfo) )
                throw new JSONException( "jsonCampaignInfo is null" );
            
            json = new JSONObject(jsonCampaignInfo);

            this.title = json.optString("title");
            this.description = json.optString("description");
            // The server key "img" is stored as imageUrl, and toJson writes it back under
            // "imageUrl".
            this.imageUrl = json.optString("img");
            this.item = json.optJSONObject("item");
            this.count = json.optInt("count");
            this.limit = json.optInt("limit");
    	}
    	
    	public JSONObject toJson() {
    		JSONObject json = new JSONObject();
    		
    		try {
    			json.put("title", title);
    			json.put("description", description);
    			json.put("imageUrl", imageUrl);
    			json.put("item", item);
    			json.put("count", count);
    			json.put("limit", limit);
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		return json;
    	}
    	
    	@Override
    	public String toString() {
    		StringBuffer buff = new StringBuffer();
    		
    		buff.append("Campaign ");
    		buff.append(toJson().toString());
    		buff.append("\n");
    		
    		return buff.toString();
    	}
    }
    
    /**
     * 친구초대 단계별 캠페인 정보
     */
    public static class AppInvitationCampaignStage extends AppInvitationCampaign {
    	public int goalCount;
    	public int goalTotal;
    	
    	public AppInvitationCampaignStage() {}
    	
    	public AppInvitationCampaignStage(String title, String description, String img, JSONObject item, int count, int limit, int goalCount, int goalTotal ) {
    		super(title, description, img, item, count, limit);
    		this.goalCount = goalCount;
    		this.goalTotal = goalTotal;
    	}
    	
    	/**
    	 * The base constructor reads the shared fields. The text is then parsed a second time to
    	 * reach "goal", which only the stage form has.
    	 */
    	public AppInvitationCampaignStage(String jsonCampaignInfo) throws JSONException {
    		super(jsonCampaignInfo);
    		JSONObject json = new JSONObject(jsonCampaignInfo);
    		
    		// Unlike the base fields, "goal" and its "count" and "total" are read with get, so a
    		// missing or non-numeric value throws. One bad stage entry fails the whole
    		// AppInvitationData parse.
    		JSONObject goal = json.getJSONObject("goal");
    		this.goalCount = goal.getInt("count");
    		this.goalTotal = goal.getInt("total");
    	}
    	
    	@Override
    	public JSONObject toJson() {
    		// Extends the base JSON with the two goal fields, so every base key stays present.
    		JSONObject json = super.toJson();
    		try {
    			json.put("goalCount", goalCount);
    			json.put("goalTotal", goalTotal);
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		return json;
    	}
    }    
    
    /**
     * 추가 정보를 설정한다.
     *
     * @param text 추가 정보 문자열
     */
    public static void setAdditionalInfo(String text) {
        // The text argument is not logged.
    	LoggerImpl.apiCalledLog(TAG, "");
    	
    	PromotionImpl.getInstance().setAdditionalInfo(text);
    	
        LoggerImpl.apiReturnLog(TAG, "");

    }
    
    /**
     * 엔게이지먼트 준비 상태를 설정하기 위한 메서드
     * 
     * @param bReady 준비 여부
     * @return 처리 결과
     */
    public static ResultAPI setEngagementReady(boolean bReady) {
        String strLog = String.format("bReady = %s", bReady);
        LoggerImpl.apiCalledLog(TAG, strLog);
        
        ResultAPI result = PromotionImpl.getInstance().setEngagementReady(bReady);
        
        // result.toString() is called directly, so setEngagementReady in the implementation must
        // not return null.
        LoggerImpl.apiReturnLog(TAG, "result : " + result.toString());
    	return result;
    }
    
    /**
     * 엔게이지먼트 이벤트 발생시 통보받을 수 있도록 콜백 리스너를 설정합니다.
     * 
     * @param listener 엔게이지먼트 이벤트 발생시 통보하기 위한 콜백 리스너
     */
    public static void setEngagementListener(EngagementListener listener) {
        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

    	// This wrapper logs the call but writes no return log.
    	PromotionImpl.getInstance().setEngagementListener(listener);
    }

    /**
     * deep link 처리 함수
     *
     * @param uri deep link uri
     * @return deep link 처리 결과
     */
    public boolean processURI( String uri ) {
        // This is an instance method, unlike the other entry points, so it requires a Promotion
        // object. The uri is written to the call log as given.
        String strLog = String.format("uri = %s", uri);
        LoggerImpl.apiCalledLog(TAG, strLog);
        
        boolean result = PromotionImpl.getInstance().processURI(uri);
        
        LoggerImpl.apiReturnLog(TAG, "return : " + result);
        
        return result;
    }

    /**
     * Tag passed to every apiCalledLog and apiReturnLog call in this class.
     */
    public static final String TAG = "Promotion";
}
