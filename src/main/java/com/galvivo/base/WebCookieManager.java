package com.galvivo.base;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.Map;

/**
 * WebView 쿠키 관리 (android.webkit.CookieManager).
 */
public class WebCookieManager {

    /** Called from onResume: the WebViews of the activity take and send cookies. */
    public static void startSync(Activity activity) {
        // The setting is process-wide; the activity is not used.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /** Called from onPause: the cookies in memory are written to storage. */
    public static void stopSync(Activity activity) {
        CookieManager.getInstance().flush();
    }

    /**
     * Sets each entry as a cookie of domain (a leading dot covers its sub-domains) and writes them
     * to storage.
     */
    public static void setCookie(String domain, Map<String, String> cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        String url = urlOf(domain);
        for (Map.Entry<String, String> entry : cookie.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            cookieManager.setCookie(url, entry.getKey() + "=" + value + "; Domain=" + domain + "; Path=/");
        }
        cookieManager.flush();
    }

    /**
     * Expires every cookie that the domain's URL carries.
     */
    public static void removeCookie(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String url = urlOf(domain);
        // The value comes as "n1=v1; n2=v2"; only the names are needed.
        String cookies = cookieManager.getCookie(url);
        if (TextUtils.isEmpty(cookies)) {
            return;
        }
        for (String pair : cookies.split(";")) {
            String name = pair.split("=", 2)[0].trim();
            if (!name.isEmpty()) {
                // Domain and Path match the ones setCookie uses, so this replaces the same cookie
                // with an expired one. Cookies set with another path or domain are not replaced.
                cookieManager.setCookie(url, name + "=; Domain=" + domain + "; Path=/; Max-Age=0");
            }
        }
        // Written to storage at once, so the removal survives the process ending before onPause.
        cookieManager.flush();
    }

    private static String urlOf(String domain) {
        return "https://" + (domain.startsWith(".") ? domain.substring(1) : domain);
    }
}
