package com.galvivo.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** 애플리케이션의 자원을 조회하기 위한 동작을 수행한다. */
public class Resource {

	/**
	 * 지정된 이름에 해당하는 애니메이션 자원 구분 값을 반환
	 *
	 * @param context : 애니메이션 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param animId : 애니메이션 자원의 이름.(i.e. "fade_in.xml" 라면, "fade_in")
	 * @return int
	 */
	public static int getAnimId(Context context, String animId) {
		return context.getResources().getIdentifier(animId, "anim", context.getPackageName());
	}

	/**
	 * 지정된 이름에 해당하는 Drawable 자원 구분 값을 반환
	 *
	 * @param context : 드로어블 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param drawableId : 드로어블 자원의 이름.(i.e. "img_location_select_point_selected_1.png" 라면,<br>
	 * "img_location_select_point_selected_1".)<br>
	 * [res/drawable/img_location_select_point_selected_1.png]
	 * @return int
	 */
	public static int getDrawableId(Context context, String drawableId) {
		return context.getResources().getIdentifier(drawableId, "drawable", context.getPackageName());
	}

	/**
	 * 지정된 이름에 해당하는 화면 요소의 구분 값을 반환
	 *
	 * @param context : 화면 요소 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param viewId : 화면 요소의 이름.(i.e. "view_select_background" 라면, layout.xml에서 android:id="@+id/view_select_background").
	 * @return int
	 */
	public static int getViewId(Context context, String viewId) {
		return context.getResources().getIdentifier(viewId, "id", context.getPackageName());
	}

	/**
	 * 지정된 이름에 해당하는 화면 레이아웃의 구분 값을 반환
	 *
	 * @param context : 화면 레이아웃 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param layoutId : 화면 레이아웃의 이름.(i.e. "activity_main.xml" 이라면, "activity_main").
	 * @return int
	 */
	public static int getLayoutId(Context context, String layoutId) {
		return context.getResources().getIdentifier(layoutId, "layout", context.getPackageName());
	}


	/**
	 * 지정된 이름에 해당하는 문자 자원의 구분값을 반환
	 *
	 * @param context : 문자 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param stringId : 문자 자원의 이름.
	 * @return int
	 */
	public static int getStringId(Context context, String stringId) {
		return context.getResources().getIdentifier(stringId, "string", context.getPackageName());
	}

	/**
	 * Returns null when no string resource has that name, instead of letting getString throw for
	 * id 0.
	 */
	public static String getString(Context context, String stringId) {
		int stringResId = getStringId(context, stringId);
		if (stringResId <= 0) {
			return null;
		}
		return context.getResources().getString(stringResId);
	}

	public static String getString(Context context, String stringId, Object... formatArgs) {
		int stringResId = getStringId(context, stringId);
		if (stringResId <= 0) {
			return null;
		}
		return context.getResources().getString(stringResId, formatArgs);
	}

	/**
	 * raw 디렉토리의 자원을 스트림으로 열어 반환한다.
	 *
	 * @param context : 스트림으로 여는 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param fileName : 원시자원의 이름.
	 * @return java.io.InputStream<br>
	 *         원시자원을 찾지 못하면 null
	 */
	public static InputStream openRawResource(Context context, String fileName) {
		return openRawResource(context, fileName, "raw");
	}

	/**
	 * 스트림으로 자원을 열어 반환한다.<br>
	 *
	 * @param context : 스트림으로 여는 자원을 구하기 위한 안드로이드 컨텍스트.
	 * @param fileName : 원시자원의 이름.
	 * @param resName : 리소스가 정의되어 있는 디렉토리 이름(i.e. raw).
	 * @return java.io.InputStream<br>
	 *         원시자원을 찾지 못하면 null
	 */
	public static InputStream openRawResource(Context context, String fileName, String resName) {
		int resId = context.getResources().getIdentifier(fileName, resName, context.getPackageName());
		if (resId <= 0) {
			return null;
		}
		return context.getResources().openRawResource(resId);
	}

	/**
	 * 앱 내부 저장소에 지정된 이름의 파일이 존재하는지 확인한다.
	 *
	 * @param context : 내부 저장소 경로를 구하기 위한 안드로이드 컨텍스트.
	 * @param fileName : 파일 이름.
	 * @return boolean : 파일 존재 여부
	 */
	public static Boolean isExistFile(Context context, String fileName) {
		// A directory of the same name counts as missing, so callers never try to read it as a
		// file.
		File file = new File(context.getFilesDir(), fileName);
		if (file.exists() == false || file.isDirectory()) {
			return false;
		}

		return true;
	}

	/**
	 * 발견된 파일의 내용을 읽어, 문자열 형태로 반환한다.
	 *
	 * @param stream : 식별된 자원.
	 * @return String : 파일의 내용을 읽은 결과<br>
	 *         손상된 파일의 경우, null인 상태로 반환될 수 있다.
	 */
	public static String readFile(InputStream stream) {
		if (stream == null) {
			return null;
		}

		// 입력 스트림을 읽는다.
		StringBuffer strBuffer = new StringBuffer();
		char[] buffer = new char[8192];
		try {
			// The reader decodes the whole stream, so a character split across chunks stays whole.
			Reader in = new InputStreamReader(stream, "UTF-8");
			while (true) {
				int read;
				if ((read = in.read(buffer)) < 0) {
					break;
				}
				strBuffer.append(buffer, 0, read);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception e) {
				}
			}
		}

		return strBuffer.toString();
	}

	/**
	 * 발견된 파일의 내용을 읽어, 문자열 형태로 반환한다.
	 *
	 * @param file : 식별된 자원.
	 * @return String : 파일의 내용을 읽은 결과<br>
	 *         손상된 파일의 경우, null인 상태로 반환될 수 있다.
	 */
	public static String readFile(File file) {
		// Returns null both for a missing file and for a read error; an existing empty file gives
		// "".
		if (file.exists() == false) {
			return null;
		}
		// 입력 스트림을 읽는다.
		StringBuffer strBuffer = new StringBuffer();
		char[] buffer = new char[8192];
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			Reader in = new InputStreamReader(stream, "UTF-8");
			while (true) {
				int read;
				if ((read = in.read(buffer)) < 0) {
					break;
				}
				strBuffer.append(buffer, 0, read);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception e) {
				}
			}
		}

		return strBuffer.toString();
	}

	/**
	 * 파일의 내용을 문자열 형태로 작성.
	 *
	 * @param file : 작성할 대상 파일
	 * @param data : 작성할 데이터(String 형식)
	 * @return boolean : 정상적으로 작성이 완료되면 true
	 */
	public static Boolean writeFile(File file, String data) {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
			writer.write(data);
			writer.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception e) {
				}
			}
		}

		return true;
	}

	/**
	 * Returns null when the asset is missing or cannot be read.
	 */
	public static String readFileFromAssets(Context context, String assetFilePath) {
		char[] buffer = new char[8192];
		InputStream stream = null;
		try {
			stream = context.getAssets().open(assetFilePath);
			Reader in = new InputStreamReader(stream, "UTF-8");
			StringBuffer strBuffer = new StringBuffer();
			while (true) {
				int read;
				if ((read = in.read(buffer)) < 0) {
					break;
				}
				strBuffer.append(buffer, 0, read);
			}
			stream.close();
			return strBuffer.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception e) {
				}
			}
		}

		return null;
	}

	/**
	 * Any parse or configuration failure returns null; elements become keys of the returned object
	 * and attributes become "@" keys.
	 */
	public static JSONObject readXmlToJSON(InputStream in) {
		try {
			// XML → JSON
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			@SuppressWarnings("Duplicates")
			SAXJsonParser handler = new SAXJsonParser();
			saxParser.parse(in, handler);
			return handler.getJson();
		}
		catch (Exception e) {
		}
		return null;
	}

	private static class SAXJsonParser extends DefaultHandler {
		final static String TEXTKEY = "_text";
		JSONObject result;
		List<JSONObject> stack;

		public SAXJsonParser() {
		}

		public JSONObject getJson() {
			return result;
		}

		public String attributeName(String name) {
			return "@" + name;
		}

		// 외부 엔티티는 읽지 않고 빈 내용으로 대체한다.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			stack = new ArrayList<JSONObject>();
			// Index 0 of the stack is always the innermost open element; the document root sits at
			// the bottom.
			stack.add(0, new JSONObject());
		}

		@Override
		public void endDocument() throws SAXException {
			result = stack.remove(0);
		}

		@Override
		public void startElement(String namespaceUri, String localName, String qName, Attributes atts) throws SAXException {
			JSONObject object = new JSONObject();
			for (int i = 0; i < atts.getLength(); ++i) {
				String name = atts.getLocalName(i);
				String key = attributeName(name);
				String value = atts.getValue(i);
				try {
					object.put(key, value);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			stack.add(0, object);
		}

		@Override
		public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
			JSONObject object = stack.remove(0);
			Object objValue = object;
			try {
				// 値だけのとき
				if (object.has(TEXTKEY)) {
					String text = object.getString(TEXTKEY).trim();
					int attrSize = object.length();
					if (attrSize == 1) {
						objValue = text;
					}
					else {
						// 空白は削除
						if (text != null && text.length() != 0) {
						}
						else {
							object.remove(TEXTKEY);
						}
					}
				}
				JSONObject parent = stack.get(0);
				// A repeated child name turns into a JSONArray, e.g. two <b> children give
				// "b":[first, second] in document order.
				if (!parent.has(localName)) {
					parent.put(localName, objValue);
				}
				else {
					Object value = parent.get(localName);
					if (value instanceof JSONArray) {
						((JSONArray) value).put(objValue);
					}
					else {
						parent.put(localName, new JSONArray());
						parent.getJSONArray(localName).put(value);
						parent.getJSONArray(localName).put(objValue);
					}
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			JSONObject object = stack.get(0);
			try {
				String chars = object.has(TEXTKEY) ? object.getString(TEXTKEY) : "";
				object.put(TEXTKEY, chars + new String(ch, start, length));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			System.out.println("warning  e=" + e.getMessage());
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			System.err.println("error  e=" + e.getMessage());
		}

		/**
		 * Only fatal errors stop parsing; warnings and recoverable errors are printed and parsing
		 * goes on.
		 */
		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			System.err.println("fatalError  e=" + e.getMessage());
			throw e;
		}
	}
}
