package com.galvivo.base;

import android.text.TextUtils;

import java.util.UUID;

/**
 * 앱 설치 단위의 분석용 ID. A UUID made the first time it is asked for and kept in the
 * Property file under {@value #PROPERTY_KEY}.
 */
public class AnalyticsID {

    private static final String PROPERTY_KEY = "analytics.id";

    private static final AnalyticsID instance = new AnalyticsID();

    private AnalyticsID() {
    }

    public static AnalyticsID getInstance() {
        return instance;
    }

    /**
     * @return the stored id, made and stored first when there is none
     */
    @Override
    public synchronized String toString() {
        // Synchronized so that two first calls cannot each make and store their own UUID.
        Property property = Property.getInstance();
        String id = property.getValue(PROPERTY_KEY);
        // An empty stored value counts as missing and is replaced.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            property.setValue(PROPERTY_KEY, id);
            // Written at once, so the id stays the same after the app restarts.
            property.writeProperties();
        }
        return id;
    }
}
