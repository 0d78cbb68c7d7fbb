package com.tencent.av.extra.effect.process;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.av.extra.effect.filter.qqavimage.QQAVImageFilter;
import com.tencent.av.extra.effect.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Holds the filter set through {@link EffectController#setFilter}. A filter is a folder whose
 * {@code params.json} may name, under {@code fragmentShader}, a file in the same folder holding
 * the filter's fragment shader; without it the filter draws its input unchanged.
 */
public class EffectFilterTools {

    private static final String TAG = "EffectFilterTools";
    private static final String PARAMS_FILE = "params.json";
    private static final String PARAM_FRAGMENT_SHADER = "fragmentShader";

    /**
     * Held weakly so this object does not keep the context alive; once the context is gone,
     * setFilter only removes the current filter.
     */
    private WeakReference<Context> mContextReference;
    private QQAVImageFilter mFilter;

    public EffectFilterTools(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public QQAVImageFilter getFilter() {
        return mFilter;
    }

    /**
     * Replaces the current filter. An empty path only removes it; a folder whose parameters cannot
     * be read leaves no filter.
     */
    public void setFilter(String filterPath) {
        // The old filter is destroyed first, so every early return below leaves mFilter null.
        destroyFilter();
        if (TextUtils.isEmpty(filterPath) || mContextReference == null || mContextReference.get() == null) {
            return;
        }
        Context context = mContextReference.get();
        String params = Utils.convertStreamToString(Utils.getInputStreamFromPath(context, filterPath + File.separator + PARAMS_FILE));
        if (params == null) {
            Log.e(TAG, "no filter params in " + filterPath);
            return;
        }
        try {
            // createFilter gives null when the named shader cannot be read, which also leaves no
            // filter.
            mFilter = createFilter(context, new JSONObject(params), filterPath);
        } catch (JSONException e) {
            Log.e(TAG, "parse filter params:" + e);
        }
    }

    public void destroy() {
        destroyFilter();
        // With the reference cleared, any later setFilter call only removes the filter.
        mContextReference = null;
    }

    private void destroyFilter() {
        if (mFilter != null) {
            mFilter.destroy();
        }
        mFilter = null;
    }

    /**
     * Builds a filter from its parameters; a shader file named there is read from {@code dir}.
     *
     * @return the filter, or null when the named shader cannot be read
     */
    public static QQAVImageFilter createFilter(Context context, JSONObject params, String dir) throws JSONException {
        if (!params.has(PARAM_FRAGMENT_SHADER)) {
            return new QQAVImageFilter(QQAVImageFilter.COPY_FRAGMENT_SHADER);
        }
        String shader = Utils.convertStreamToString(Utils.getInputStreamFromPath(context, dir + File.separator + params.getString(PARAM_FRAGMENT_SHADER)));
        if (shader == null) {
            Log.e(TAG, "no shader " + params.getString(PARAM_FRAGMENT_SHADER) + " in " + dir);
            return null;
        }
        return new QQAVImageFilter(shader);
    }
}
