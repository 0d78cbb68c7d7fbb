/*
 * Loads a pendant from a directory path and exposes the results to the controller through getters.
 * It first reads an optional config.json for the render-order flag and an extra filter. It then
 * parses the "params" material with a decryption callback, preloads its images into the shared
 * image cache, and builds a VideoFilterList. destroyPendant resets all of this state to its
 * defaults.
 */
package com.tencent.av.extra.effect.process;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.av.extra.effect.filter.qqavimage.QQAVImageFilter;
import com.tencent.av.extra.effect.utils.Utils;
import com.tencent.b.a.a;
import com.tencent.ttpic.cache.VideoMemoryManager;
import com.tencent.ttpic.filter.VideoFilterList;
import com.tencent.ttpic.model.VideoMaterial;
import com.tencent.ttpic.util.DecryptListener;
import com.tencent.ttpic.util.VideoFilterUtil;
import com.tencent.ttpic.util.VideoTemplateParser;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class EffectPendantTools {

    private static final String ADDITION_CONFIG_FILE = "config.json";
    private static final String PARAMS_FILE_NAME = "params";
    private static final String PARAM_FILTER = "filter";
    private static final String PARAM_RENDER_FIRST = "renderFirst";
    private static final String TAG = "EffectPendantTools";

    /**
     * Decryption hook handed to the template parser for the material files.
     */
    private static final DecryptListener mDecryptListener = new DecryptListener() {

        @Override
        public byte[] decrypt(byte[] bytes) {
            return a.a(bytes);
        }
    };

    private WeakReference<Context> mContextReference;

    private QQAVImageFilter mAdditionFilter;
    private VideoFilterList mPendantList;

    private String mPendantPath;

    /**
     * Defaults to true, and is reset to true by destroyPendant and when config parsing fails.
     */
    private boolean mProcessFirst = true;

    public EffectPendantTools(Context context) {
        mContextReference = new WeakReference<>(context);
    }

    public void destroy() {
        destroyPendant();
        mContextReference = null;
    }

    /**
     * An empty or null path clears the pendant. Repeating the same path while its list is still
     * valid returns early, so calling this for every frame does not reload anything. Any other
     * path tears the old pendant down and loads the new one.
     */
    public void setPendant(String pendantPath) {
        if (TextUtils.isEmpty(pendantPath)) {
            destroyPendant();
            return;
        }
        if (mPendantPath != null && mPendantPath.equals(pendantPath)) {
            if (mPendantList != null && mPendantList.isValid()) {
                return;
            }
        }
        // Must come before the assignment, because destroyPendant nulls mPendantPath.
        destroyPendant();
        mPendantPath = pendantPath;
        try {
            // If the context has been collected, or no config text is returned, the config step is
            // skipped and the defaults stay. The material below is still loaded.
            if (mContextReference != null && mContextReference.get() != null) {
                String configStr = Utils.convertStreamToString(Utils.getInputStreamFromPath(mContextReference.get(), mPendantPath + File.separator + ADDITION_CONFIG_FILE));
                if (configStr != null) {
                    JSONObject config = new JSONObject(configStr);
                    if (config.has(PARAM_RENDER_FIRST)) {
                        mProcessFirst = config.getBoolean(PARAM_RENDER_FIRST);
                    }
                    if (config.has(PARAM_FILTER)) {
                        mAdditionFilter = EffectFilterTools.createFilter(mContextReference.get(), config.getJSONObject(PARAM_FILTER), mPendantPath);
                    }
                }
            }
        } catch (Exception e) {
            // On any parse error both config results fall back to their defaults, so the pendant
            // still loads without an addition filter.
            mProcessFirst = true;
            mAdditionFilter = null;
            Log.e(TAG, "parse addition cofig:" + e);
        }

        // This part sits outside the try, so exceptions from parsing or building filters reach the
        // caller.
        VideoMaterial material = VideoTemplateParser.parseVideoMaterial(mPendantPath, PARAMS_FILE_NAME, false, mDecryptListener);
        VideoMemoryManager.getInstance().getVideoImageCache().loadAllImages(material);
        // The images were just preloaded, so the material is told to read them from the cache.
        material.setLoadImageFromCache(true);

        mPendantList = VideoFilterUtil.createFilters(material);
        mPendantList.ApplyGLSLFilter();
    }

    public boolean getProcessFirst() {
        return mProcessFirst;
    }

    public QQAVImageFilter getAdditionFilter() {
        return mAdditionFilter;
    }

    public VideoFilterList getPendantList() {
        return mPendantList;
    }

    private void destroyPendant() {
        // The cache comes from a singleton, so this clears every cached image, not only this
        // pendant's. It runs even when no pendant is loaded.
        VideoMemoryManager.getInstance().getVideoImageCache().clear();
        if (mPendantList != null) {
            mPendantList.destroy();
        }
        mPendantList = null;
        mPendantPath = null;

        if (mAdditionFilter != null) {
            mAdditionFilter.destroy();
        }
        mAdditionFilter = null;
        mProcessFirst = true;
    }

}
