/*
 * Stand-in for the ttpic sticker SDK's face tracker (youtu). There is no face model here: it
 * tracks and detects no face, so it always asks for detection, and it runs posted detection jobs
 * at once on the caller's thread.
 */
package com.tencent.ttpic.util.youtu;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class VideoPreviewFaceOutlineDetector {

    public enum FACE_DETECT_MODE { SINGLE, MULTIPLE }

    private static final VideoPreviewFaceOutlineDetector INSTANCE = new VideoPreviewFaceOutlineDetector();

    private FACE_DETECT_MODE mFaceDetectMode = FACE_DETECT_MODE.SINGLE;
    private final List<List<PointF>> mFaces = new ArrayList<>();
    private final List<float[]> mFaceAngles = new ArrayList<>();

    public static VideoPreviewFaceOutlineDetector getInstance() {
        return INSTANCE;
    }

    public void setFaceDetectMode(FACE_DETECT_MODE mode) {
        mFaceDetectMode = mode;
    }

    public void init() {
    }

    /** Follows the faces found so far into this luminance image; none are ever found here. */
    public void doTrackProcesesByY(byte[] y, int width, int height) {
    }

    public boolean needDetectFace() {
        return mFaces.isEmpty();
    }

    public void postJob(Runnable job) {
        job.run();
    }

    /** Looks for faces in this luminance image; finds none. */
    public void doFaceDetectByY(byte[] y, int width, int height) {
        mFaces.clear();
        mFaceAngles.clear();
    }

    public int getPhotoAngle(boolean supportLandscape) {
        return 0;
    }

    public List<List<PointF>> getAllFaces() {
        return mFaces;
    }

    public List<float[]> getAllFaceAngles() {
        return mFaceAngles;
    }
}
