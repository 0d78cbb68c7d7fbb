package com.galvivo.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 언어 설정을 적용한 Context.
 */
public class HiveContextWrapper extends ContextWrapper {

    public HiveContextWrapper(Context base) {
        super(base);
    }

    /**
     * @return a wrapper over a configuration context of base whose resources use locale
     */
    public static ContextWrapper wrap(Context context, Locale locale) {
        // The configuration is copied so the base context keeps its own locale; only the returned
        // context's resources use the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new HiveContextWrapper(context.createConfigurationContext(configuration));
    }
}
