package com.galvivo.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.impl.AuthV4Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * 자체 설정 파일(Property)을 접근한다.
 */
public class Property {
	private static final Property propertiesInstance = new Property();
	private static final String COMMON_DATA = "Hivev2Prop.dat";
	private String propertiesFileName = COMMON_DATA;
	private Properties properties = new Properties();
	private Boolean isLoaded = false;
	private Boolean isAutoLoad = true;
    private Boolean isAutosave = false;
	private Boolean bIgnoreZone = false;
    private Boolean isPrefixFileName = true;
	private Configuration.ZoneType lastZoneType = null;

	/**
	 * <strong>반드시 상수를 이용한다. isAutoLoad=true이면, Zone 정보에 따라 Property 내용이 RESET 될 수 있다.</strong>
	 */
	private Property() {
	}

	/**
	 * @param context : 설정값을 읽어오기 위한 안드로이드 컨텍스트.
	 * @param fileName : 설정값을 담게 되는 파일의 이름
	 */
	public Property(Context context, String fileName) {
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext() : context);
		propertiesFileName = fileName;
	}

	/**
	 * @param fileName : 설정값을 담게 되는 파일의 이름
	 */
	public Property(String fileName) {
		propertiesFileName = fileName;
	}

	public static Property getInstance() {
		return propertiesInstance;
	}

	public Boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * @return getValue() 또는 setValue() 호출이 발생하면 Zone 설정이 변경 되었는지 체크하고, 변경되었다면, 재 로딩을 할것인지 여부.<br>
	 * isAutoLoad=true이면, Zone 정보에 따라 Property 내용이 RESET 될 수 있다.
	 */
	public Boolean isAutoLoad() {
		return isAutoLoad;
	}

	/**
	 * 재 로딩을 할것인지 여부를 설정
	 *
	 * @param isAutoLoad : true:자동으로 불러온다.(기본값), false:수동으로 불러온다.
	 */
	public void setIsAutoLoad(Boolean isAutoLoad) {
		this.isAutoLoad = isAutoLoad;
	}

	public void setIgnoreZone(Boolean bIgnoreZone) {
		this.bIgnoreZone = bIgnoreZone;
        setIsPrefixFileName(!bIgnoreZone);
		setIsAutoLoad(!bIgnoreZone);
	}

	/**
	 * @return setValue() 함수 호출 시 설정 값들을 자동으로 파일에 기록할 것인지 여부.
	 */
	public Boolean isAutosave() {
		return isAutosave;
	}

	/**
	 * @param isAutosave : setValue() 함수 호출 시 writeProperties()를 호출하여 설정 값들을 자동으로 파일에 기록할 것인지 여부를
	 * 설정한다.
	 */
	public void setIsAutosave(Boolean isAutosave) {
		this.isAutosave = isAutosave;
	}

    public void setIsPrefixFileName(Boolean isPrefixFileName) {
        this.isPrefixFileName = isPrefixFileName;
    }

	/**
	 * 환경변수 로딩하기.
	 *
	 * @return boolean
	 */
	public synchronized Boolean loadProperties() {
		Context context = Configuration.getContext();
		if (context == null) {
			return false;
		}

		properties = new Properties();
		// The zone is recorded before the file check so that a missing file does not make
		// checkZoneAndLoad retry on every getValue or setValue in the same zone.
		if (!bIgnoreZone) {
			lastZoneType = Configuration.getZone();
		}
		String filename = propertiesFileName;
		if (isPrefixFileName) {
            filename = Configuration.getZone().getValue() + "_" + propertiesFileName;
        }
		if (!Resource.isExistFile(context, filename)) {
			isLoaded = false;
			return false;
		}

		try {
			String data = Resource.readFile(new File(context.getFilesDir(), filename));
			if (data == null) {
				isLoaded = false;
				return false;
			}

			// 복호화
			String androidID = Android.internalGetAndroidId(context);
			// When no Android ID is available the key falls back to the fixed file name, so a file
			// written under one key cannot be read under the other.
			if (androidID == null) {
				androidID = COMMON_DATA;
			}
			String hash = Crypto.createHash(Crypto.CryptoHashType.MD5, androidID.getBytes());
			// The decrypted text is parsed as a Properties document; a wrong key or corrupt file
			// ends in the catch block and leaves isLoaded false.
			String decrypted = Crypto.decryptAES(Crypto.CryptoHashType.MD5, hash, data);
			InputStream stream = new ByteArrayInputStream(decrypted.getBytes());
			properties.load(stream);

			// 로딩이 성공했을 경우에만 호출한다.
			isLoaded = true;
			if (!bIgnoreZone) {
				lastZoneType = Configuration.getZone();
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		isLoaded = false;
		return false;
	}

	/**
	 * 환경변수 저장하기
	 *
	 * @return boolean
	 */
	public synchronized Boolean writeProperties() {
		Context context = Configuration.getContext();
		if (context == null) {
			return false;
		}
		if (properties == null) {
			return false;
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			properties.store(stream, null);

			// 암호화
			String androidID = Android.internalGetAndroidId(context);
			if (androidID == null) {
				androidID = COMMON_DATA;
			}
			String hash = Crypto.createHash(Crypto.CryptoHashType.MD5, androidID.getBytes());
			String encrypt = Crypto.encryptAES(Crypto.CryptoHashType.MD5, hash, stream.toString());
			// 파일 쓰기
            String filename = isPrefixFileName ? Configuration.getZone().getValue() + "_" + propertiesFileName : propertiesFileName;
			return Resource.writeFile(new File(context.getFilesDir(), filename), encrypt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized Boolean loadProperties(Context context) {
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext() : context);
		return loadProperties();
	}

	public synchronized Boolean writeProperties(Context context) {
		Configuration.setContext(context instanceof Activity ? ((Activity) context).getApplicationContext() : context);
		return writeProperties();
	}

	/**
	 * Returns false only when auto-loading is off; otherwise reloads when the zone differs from
	 * the one recorded at the last load, and its result is ignored by callers.
	 */
	private Boolean checkZoneAndLoad() {
		if (!isAutoLoad) {
			return false;
		}
		Configuration.ZoneType zoneType = Configuration.getZone();
		if (lastZoneType != zoneType) {
			return loadProperties();
		}
		return true;
	}

	/**
	 * 환경변수 읽어오기
	 *
	 * @param key : 읽어 올 설정 키값
	 * @return String
	 */
	public synchronized String getValue(String key) {
		checkZoneAndLoad();
		if (properties == null) {
			return null;
		}

        // After AuthV4 setup, reads of "auth.did" from the common file are served from
        // "authv4.did" instead.
        if (AuthV4Impl.getInstance().isSetup() && TextUtils.equals(propertiesFileName, COMMON_DATA) && TextUtils.equals("auth.did", key)) {
            key = "authv4.did";
        }
        return properties.getProperty(key);
	}

	/**
	 * 설정 읽어오기
	 *
	 * @param key : 읽어 올 설정 키값
	 * @param defaultValue : 기본값
	 * @return String : 결과값(기본값이 적용된 값)
	 */
	public synchronized String getValue(String key, String defaultValue) {
		checkZoneAndLoad();
		if (properties == null) {
			return defaultValue;
		}

        if (AuthV4Impl.getInstance().isSetup() && TextUtils.equals(propertiesFileName, COMMON_DATA) && TextUtils.equals("auth.did", key)) {
            key = "authv4.did";
        }
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * 설정 저장하기
	 *
	 * @param key : 변경 할 설정 키값
	 * @param value : 변경 할 값
	 * @return boolean : 설정변경에 성공하면 true, 아니면 false
	 */
	public synchronized Boolean setValue(String key, String value) {
		checkZoneAndLoad();
		if (properties == null) {
			return false;
		}

		// Properties rejects null values, so null and empty are both stored as the empty string.
		if (TextUtils.isEmpty(value)) {
			value = "";
		}

		properties.setProperty(key, value);

		if (isAutosave) {
			return writeProperties();
		}
		return true;
	}

	public synchronized boolean deletePropertyFile() {
		Context context = Configuration.getContext();
		if (context == null) {
			return false;
		}

		// Clearing lastZoneType makes the next getValue or setValue reload, since no zone will
		// match it.
		properties = new Properties();
		isLoaded = false;
		lastZoneType = null;

		try {
            String filename = isPrefixFileName ? Configuration.getZone().getValue() + "_" + propertiesFileName : propertiesFileName;
			File file = new File(context.getFilesDir(), filename);
			return file.delete();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
