package com.galvivo;

/**
 * HIVE SDK에서 공통으로 사용하는 상수를 정의하고 있는 클래스이다.
 */
public class Const {
    /**
     * Shared log tag for the SDK.
     */
    public static final String TAG = "HIVE";
    /**
     * Returned as-is by Configuration.getHiveSDKVersion.
     */
    public static final String HIVE_SDK_VERSION = "4.11.7.3";
}
