/*
 * Wraps a native effect library and routes video frames through filter and pendant helpers. The
 * constructor loads the library once per process and, only if that succeeds, builds the three
 * helpers from the context and initializes the render process. The setters configure the helpers,
 * effecProcess renders with them, and destroy releases them. Without the library every helper
 * stays null, so the setters do nothing and frames pass through unchanged.
 */
package com.tencent.av.extra.effect.process;

import android.content.Context;
import android.util.Log;

import com.tencent.b.a.b;

import java.lang.ref.WeakReference;

public class EffectController {

    private static final String TAG = "EffectController";

    /**
     * Static and shared by all instances, so once set to true later constructors skip loading.
     */
    private static boolean mIsSoLoaded = false;

    private WeakReference<Context> mContextReference;
    private EffectFilterTools mFilterTools;
    private EffectPendantTools mPendantTools;
    private FilterRenderProcess mFilterRenderProcess;
    private boolean isInitial = false;

    static {
        // Runs once when the class is first initialized, before any constructor.
        b.a();
    }

    public EffectController(Context context) {
        mContextReference = new WeakReference<>(context);
        loadSo();
        // Helpers exist only after a successful load, and initial() depends on
        // mFilterRenderProcess being non-null.
        if (mIsSoLoaded) {
            mFilterTools = new EffectFilterTools(context);
            mPendantTools = new EffectPendantTools(context);
            mFilterRenderProcess = new FilterRenderProcess(context);
            initial();
        }
    }

    /**
     * Returns inFrame untouched when the frame or its data is null, or when any helper is missing.
     * The pendant's addition filter takes precedence over the chosen filter: a pendant whose
     * config has a "filter" entry overrides setFilter until that pendant is cleared.
     */
    public EffectFrame effecProcess(EffectFrame inFrame) {

        if (inFrame == null || inFrame.frameData == null) {
            Log.d(TAG, "inFrame is null");
            return inFrame;
        }

        if (mFilterRenderProcess == null) {
            Log.e(TAG, "mFilterRenderProcess is null");
            return inFrame;
        }

        if (mPendantTools == null || mFilterTools == null) {
            Log.e(TAG, "mPendantTools or mFilterTools is null");
            return inFrame;
        }

        return mFilterRenderProcess.process(inFrame, mPendantTools.getAdditionFilter() == null ? mFilterTools.getFilter() : mPendantTools.getAdditionFilter(), mPendantTools.getPendantList(), mPendantTools.getProcessFirst());
    }

    private void initial() {
        // The guard ensures the render process is initialized at most once per instance.
        if (isInitial) {
            return;
        }
        isInitial = true;
        if (mFilterRenderProcess != null) {
            mFilterRenderProcess.initial();
        }
    }

    public void destroy() {
        // Does nothing unless initial() ran, which only happens after a successful library load.
        // Afterwards the helpers are null, so the instance is inert; only constructing a new one
        // sets it up again.
        if (!isInitial) {
            return;
        }

        if (mFilterTools != null) {
            mFilterTools.destroy();
        }
        mFilterTools = null;

        if (mPendantTools != null) {
            mPendantTools.destroy();
        }
        mPendantTools = null;

        if (mFilterRenderProcess != null) {
            mFilterRenderProcess.clear();
        }
        mFilterRenderProcess = null;
        mContextReference = null;
        isInitial = false;

    }

    public void setFilter(String filterPath) {
        if (mFilterTools != null) {
            mFilterTools.setFilter(filterPath);
        }
    }

    public void setPendant(String pendantPath) {
        if (mPendantTools != null) {
            mPendantTools.setPendant(pendantPath);
        }
    }

    private static void loadSo() {
        // A failed load leaves the flag false, so the next constructor tries again.
        if (!mIsSoLoaded) {
            try {
                System.loadLibrary("qav_effect");
                mIsSoLoaded = true;
            } catch (UnsatisfiedLinkError | Exception e) {
                mIsSoLoaded = false;
                Log.d(TAG, "loadSo fail:" + e);
            }
        }
    }

    public static native void nativeRotatePlane(byte[] src, byte[] dst, int width, int height, int angle);

    public static native void nativeScalePlane(byte[] src, byte[] dst, int dw, int dh, int sw, int sh);

}
