/*
 * Converts YUV frames (I420, NV12 or NV21) into an RGB texture on the GPU, runs an optional image
 * filter and an optional VideoFilterList with face tracking over it, and reads the result back as
 * an EffectFrame. process() is the entry point. It picks a frame reader, then calls
 * updatePreviewSize() to size buffers and framebuffers and initial() to create textures and the
 * program factory. It then runs preRender(), renderFilter() and renderPendant() in the requested
 * order, and finally postRender(). mWidth and mHeight hold the frame's height and width swapped,
 * so every stage draws into a rotated target. clear() releases the GL objects and resets the size,
 * so the next frame rebuilds them; like every GLES20 call here, it needs the creating GL context
 * to be current.
 */
package com.tencent.av.extra.effect.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;
import android.util.Log;

import com.tencent.av.extra.effect.filter.qqavimage.QQAVImageFilter;
import com.tencent.av.extra.effect.program.RGBToYUVProgram;
import com.tencent.av.extra.effect.program.TextureProgram;
import com.tencent.av.extra.effect.program.TextureProgramFactory;
import com.tencent.av.extra.effect.program.YUVTextureProgram;
import com.tencent.av.extra.effect.reader.CommonFrameReader;
import com.tencent.av.extra.effect.reader.EffectFrameReader;
import com.tencent.av.extra.effect.reader.PboFrameReader;
import com.tencent.av.extra.effect.shader.ShaderParameter;
import com.tencent.av.extra.effect.utils.AVGLUtils;
import com.tencent.av.extra.effect.utils.VideoUtils;
import com.tencent.filter.Frame;
import com.tencent.ttpic.filter.VideoFilterList;
import com.tencent.ttpic.util.AlgoUtils;
import com.tencent.ttpic.util.VideoMaterialUtil;
import com.tencent.ttpic.util.VideoPrefsUtil;
import com.tencent.ttpic.util.youtu.VideoPreviewFaceOutlineDetector;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterRenderProcess
{
  /**
   * Divisor in updatePreviewSize that decides how far frames are downscaled for face tracking.
   */
  private static final int FACE_TRACK_MIN_LENGTH = 120;
  /**
   * Internal format codes chosen in process(); drawYuvToTexture maps them to the shader's own
   * selector values.
   */
  private static final int INPUT_FORMAT_I420 = 1;
  private static final int INPUT_FORMAT_NV12 = 2;
  private static final int INPUT_FORMAT_NV21 = 3;
  private static final String TAG = "FilterRenderProcess";
  /**
   * Passed unchanged by preRender as the 4x4 color matrix uniform of the YUV program, read
   * column-major since glUniformMatrix4fv is called with transpose false.
   */
  private static final float[] COLOR_MATRIX_YUV = { 1.0F, 1.0F, 1.0F, 0.0F, 0.00093F, -0.3437F, 1.77216F, 0.0F, 1.401687F, -0.71417F, 0.00099F, 0.0F, -0.7011F, 0.525F, -0.8828F, 1.0F };
  /**
   * Global switch: when true, process() writes each input frame to a file through VideoUtils
   * before rendering.
   */
  public static boolean saveImage = false;
  /**
   * Reads the final texture back into an EffectFrame; process() swaps it between PboFrameReader
   * and CommonFrameReader, and updatePreviewSize sizes it.
   */
  private EffectFrameReader frameReader;
  /**
   * Buffers reused by renderPendant for the Y copy, the scaled plane and the rotated plane; each
   * is reallocated only when its size changes.
   */
  private byte[] mFaceTrackRotateData;
  private byte[] mFaceTrackScaleData;
  private byte[] mFaceTrackYData;
  private byte[] mFinalRgbaData;
  private TextureProgramFactory mProgramFactory;
  private byte[] mTempRgbData;
  private int mWidth = 0;
  private int mHeight = 0;
  private int mFinalRgbaDataLength = 0;
  /**
   * GL names for the Y plane and the chroma plane(s); index 2 is only filled and bound for I420.
   */
  private int[] mYuvTextureId = new int[3];
  /**
   * Element 0 stays -1 until initial() generates textures; initial() and clear() treat it as the
   * flag that all textures exist.
   */
  private int[] mRgbCenterTextureId = new int[1];
  /**
   * Framebuffer that receives the YUV-to-RGB draw; -1 means none, and process() calls initial()
   * while it is -1.
   */
  private int mRgbCenterTextureFbo = -1;
  private int[] mFilterCenterTextureId = new int[1];
  private int mFilterCenterTextureFbo = -1;
  /**
   * Staging buffer of mWidth*mHeight*3/2 bytes; each plane is copied in at position 0, so it must
   * hold the whole Y plane, the largest one.
   */
  private ByteBuffer mYuvDataBuffer = null;
  private byte[] mTempNv12Data = null;
  /**
   * Divisor applied to both sides for face tracking: 1, 2, 4, 8 or 16, set by updatePreviewSize.
   */
  private int mFaceTrackScale = 1;
  private boolean isGLES30Supported = false;
  private FloatBuffer mVertexBuffer = null;
  private WeakReference<Context> mContextReference;
  
  /**
   * Sets process-wide state on shared singletons (single-face detection, muted material) and
   * probes the GLES major version once; GL textures are not created here but in initial().
   */
  public FilterRenderProcess(Context context)
  {
    this.mContextReference = new WeakReference<>(context);
    // -1 marks the textures as not yet generated.
    this.mRgbCenterTextureId[0] = -1;
    VideoPreviewFaceOutlineDetector.getInstance().setFaceDetectMode(VideoPreviewFaceOutlineDetector.FACE_DETECT_MODE.SINGLE);
    VideoPrefsUtil.setMaterialMute(true);
    this.isGLES30Supported = getOpenGlEsVersion(context) >= 3;
    Log.i(TAG, "isGLES30Supported =  " + this.isGLES30Supported);
  }
  
  /**
   * Parses the device's reported GLES version string, so "3.1" becomes 3.1f and then 3 by intValue
   * truncation; a null info or a parse failure leaves 0, which selects CommonFrameReader.
   */
  private int getOpenGlEsVersion(Context context)
  {
    int version = 0;
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
    if (configurationInfo != null) {
      try
      {
        version = Float.valueOf(configurationInfo.getGlEsVersion()).intValue();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    Log.i(TAG, "getOpenGlEsVersion version =  " + version);
    return version;
  }
  
  /**
   * Draws textureId into fbo through RGBToYUVProgram at width x height. It turns by
   * matrixVRotate90 when angle is divisible by 3 and by matrixVRotate270 otherwise, the opposite
   * of drawYuvToTexture's choice.
   */
  private void drawTextureRotate(int width, int height, int textureId, int fbo, int angle)
  {
    // The default framebuffer is bound again afterwards so that later draws do not go into this one.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
    GLES20.glViewport(0, 0, width, height);
    TextureProgram program = this.mProgramFactory.make(RGBToYUVProgram.class);
    ShaderParameter[] parameters = program.getParameters();
    GLES20.glUseProgram(program.getId());
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    // The sampler reads texture unit 0, matching the glActiveTexture call above.
    GLES20.glUniform1i(parameters[4].handle, 0);
    GLES20.glUniform1f(parameters[2].handle, 1.0F);
    if (angle % 3 == 0) {
      GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate90, 0);
    } else {
      GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate270, 0);
    }
    GLES20.glUniformMatrix4fv(parameters[3].handle, 1, false, AVGLUtils.matrix, 0);
    // A stride of 8 bytes is two floats per vertex, matching initVBuffer's layout.
    GLES20.glVertexAttribPointer(parameters[0].handle, 2, GLES20.GL_FLOAT, false, 8, this.mVertexBuffer);
    GLES20.glEnableVertexAttribArray(parameters[0].handle);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }
  
  /**
   * Uploads the Y plane and chroma plane(s) of yuvData into textureIds, then draws them through
   * YUVTextureProgram into fbo. width and height are the source frame's sizes: preRender passes
   * mHeight and mWidth, so a 640x480 frame (mWidth 480, mHeight 640) uploads a 640x480 Y plane and
   * draws into the 480x640 framebuffer. Nothing happens while the staging buffer does not exist
   * yet or yuvData is null.
   */
  private void drawYuvToTexture(int width, int height, int format, float[] colorMatrix, byte[] yuvData, int[] textureIds, int fbo, int angle)
  {
    if ((this.mYuvDataBuffer != null) && (yuvData != null))
    {
      byte[] data = yuvData;
      int inputFormat = format;
      // I420 whose width is not a multiple of 8 is uploaded as NV12 instead
      if ((format == INPUT_FORMAT_I420) && (width % 8 != 0))
      {
        // The result lives in the reused mTempNv12Data, so data now points at shared memory that
        // the next conversion overwrites.
        data = i420ToNv12(yuvData, width, height);
        inputFormat = INPUT_FORMAT_NV12;
      }
      ((Buffer)this.mYuvDataBuffer).position(0);
      // The Y plane is the first width*height bytes.
      this.mYuvDataBuffer.put(data, 0, width * height);
      ((Buffer)this.mYuvDataBuffer).position(0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      // GL_LUMINANCE is one byte per texel, used here for the Y plane. Its rows are
      // not padded only if the unpack alignment allows it.
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.mYuvDataBuffer);
      if (inputFormat == INPUT_FORMAT_I420)
      {
        ((Buffer)this.mYuvDataBuffer).position(0);
        // The U plane follows Y: width*height/4 bytes starting at width*height, so for 640x480
        // that is 76800 bytes starting at 307200.
        this.mYuvDataBuffer.put(data, height * width, width * height / 4);
        ((Buffer)this.mYuvDataBuffer).position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.mYuvDataBuffer);
        ((Buffer)this.mYuvDataBuffer).position(0);
        // The V plane follows U, starting at width*height*5/4.
        this.mYuvDataBuffer.put(data, width * height + width * height / 4, height * width / 4);
        ((Buffer)this.mYuvDataBuffer).position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[2]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.mYuvDataBuffer);
      }
      else
      {
        ((Buffer)this.mYuvDataBuffer).position(0);
        // For NV12 and NV21, the interleaved chroma plane is half the Y size. It is uploaded as
        // GL_LUMINANCE_ALPHA at half width and half height, so each texel holds one chroma
        // pair.
        this.mYuvDataBuffer.put(data, height * width, width * height / 2);
        ((Buffer)this.mYuvDataBuffer).position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, this.mYuvDataBuffer);
      }
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
      // The viewport swaps the sizes because the draw rotates the image into the mWidth x mHeight
      // framebuffer.
      GLES20.glViewport(0, 0, height, width);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      TextureProgram program = this.mProgramFactory.make(YUVTextureProgram.class);
      ShaderParameter[] parameters = program.getParameters();
      GLES20.glUseProgram(program.getId());
      GLES20.glUniform1f(parameters[2].handle, 1.0F);
      // The shader receives the Y plane's size in texels.
      GLES20.glUniform1f(parameters[7].handle, width);
      GLES20.glUniform1f(parameters[8].handle, height);
      GLES20.glUniformMatrix4fv(parameters[9].handle, 1, false, colorMatrix, 0);
      // The shader's selector uses 3 for NV21, 1 for NV12 and 0 for I420, not the INPUT_FORMAT
      // values.
      if (inputFormat == INPUT_FORMAT_NV21) {
        GLES20.glUniform1i(parameters[10].handle, 3);
      } else if (inputFormat == INPUT_FORMAT_NV12) {
        GLES20.glUniform1i(parameters[10].handle, 1);
      } else if (inputFormat == INPUT_FORMAT_I420) {
        GLES20.glUniform1i(parameters[10].handle, 0);
      }
      GLES20.glUniform1i(parameters[11].handle, 0);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
      GLES20.glUniform1i(parameters[4].handle, 0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
      GLES20.glUniform1i(parameters[5].handle, 1);
      // The third sampler is bound only for I420's separate V plane.
      if (inputFormat == INPUT_FORMAT_I420)
      {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[2]);
        GLES20.glUniform1i(parameters[6].handle, 2);
      }
      // An angle divisible by 3 selects matrixVRotate270; any other angle selects matrixVRotate90.
      if (angle % 3 == 0) {
        GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate270, 0);
      } else {
        GLES20.glUniformMatrix4fv(parameters[1].handle, 1, false, AVGLUtils.matrixVRotate90, 0);
      }
      GLES20.glUniformMatrix4fv(parameters[3].handle, 1, false, AVGLUtils.matrix, 0);
      GLES20.glVertexAttribPointer(parameters[0].handle, 2, GLES20.GL_FLOAT, false, 8, this.mVertexBuffer);
      GLES20.glEnableVertexAttribArray(parameters[0].handle);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glDisableVertexAttribArray(parameters[0].handle);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
  }
  
  /**
   * Builds, once, the four 2D corners of a quad that both draw methods render as a triangle strip;
   * the buffer is direct and in native byte order because glVertexAttribPointer reads it from
   * client memory.
   */
  private void initVBuffer()
  {
    if (this.mVertexBuffer != null) {
      return;
    }
    float[] vertices = { -0.5F, -0.5F, 0.5F, -0.5F, -0.5F, 0.5F, 0.5F, 0.5F };
    ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
    vertexByteBuffer.order(ByteOrder.nativeOrder());
    this.mVertexBuffer = vertexByteBuffer.asFloatBuffer();
    this.mVertexBuffer.put(vertices);
    ((Buffer)this.mVertexBuffer).position(0);
  }
  
  /**
   * Releases the GL objects, the reader and the program factory, so it must run where the GL
   * context that created them is current. On the next process() call, updatePreviewSize() and
   * initial() recreate everything.
   */
  public void clear()
  {
    if (this.mYuvDataBuffer != null)
    {
      ((Buffer)this.mYuvDataBuffer).clear();
      this.mYuvDataBuffer = null;
    }
    if (this.mRgbCenterTextureFbo != -1)
    {
      // Both framebuffers are deleted together, guarded only by the RGB one.
      GLES20.glDeleteFramebuffers(2, new int[] { this.mRgbCenterTextureFbo, this.mFilterCenterTextureFbo }, 0);
      this.mRgbCenterTextureFbo = -1;
      this.mFilterCenterTextureFbo = -1;
    }
    if (this.mRgbCenterTextureId[0] != -1)
    {
      // All five texture names are deleted once the RGB one exists, since initial() generates them
      // together.
      GLES20.glDeleteTextures(this.mRgbCenterTextureId.length, this.mRgbCenterTextureId, 0);
      GLES20.glDeleteTextures(this.mYuvTextureId.length, this.mYuvTextureId, 0);
      GLES20.glDeleteTextures(this.mFilterCenterTextureId.length, this.mFilterCenterTextureId, 0);
      this.mYuvTextureId[0] = -1;
      this.mYuvTextureId[1] = -1;
      this.mYuvTextureId[2] = -1;
      this.mRgbCenterTextureId[0] = -1;
      this.mFilterCenterTextureId[0] = -1;
    }
    if (this.frameReader != null)
    {
      this.frameReader.destroy();
      this.frameReader = null;
    }
    if (this.mProgramFactory != null)
    {
      this.mProgramFactory.clear();
      this.mProgramFactory = null;
    }
    this.mContextReference = null;
    // The next frame sets the size again, so its buffers, framebuffers and reader are rebuilt.
    this.mWidth = 0;
    this.mHeight = 0;
  }
  
  /**
   * Generates the YUV, RGB and filter textures and a fresh program factory, and returns early if
   * the RGB texture already exists. The reader is created here only if process() has not made one;
   * it is PBO-based when GLES 3 or later was detected.
   */
  public void initial()
  {
    Log.d(TAG, "initial: " + this.mWidth + "|" + this.mHeight + "|" + this.mRgbCenterTextureId[0]);
    if (this.mRgbCenterTextureId[0] != -1) {
      return;
    }
    GLES20.glGenTextures(this.mYuvTextureId.length, this.mYuvTextureId, 0);
    GLES20.glGenTextures(this.mRgbCenterTextureId.length, this.mRgbCenterTextureId, 0);
    GLES20.glGenTextures(this.mFilterCenterTextureId.length, this.mFilterCenterTextureId, 0);
    this.mProgramFactory = new TextureProgramFactory();
    if (this.frameReader == null)
    {
      if (this.isGLES30Supported) {
        this.frameReader = new PboFrameReader();
      } else {
        this.frameReader = new CommonFrameReader();
      }
    }
  }
  
  /**
   * Packs I420 (Y, then all U, then all V) into NV12 (Y, then U and V interleaved) in the reused
   * mTempNv12Data, which is reallocated only when the size changes. For width 4 and height 2, Y is
   * bytes 0-7, U is bytes 8-9 and V is bytes 10-11, and the output chroma is U0 V0 U1 V1.
   */
  public byte[] i420ToNv12(byte[] i420Data, int width, int height)
  {
    if ((this.mTempNv12Data == null) || (this.mTempNv12Data.length != width * height * 3 / 2)) {
      this.mTempNv12Data = new byte[width * height * 3 / 2];
    }
    int ySize = width * height;
    ByteBuffer yBuffer = ByteBuffer.wrap(this.mTempNv12Data, 0, ySize);
    ByteBuffer uvBuffer = ByteBuffer.wrap(this.mTempNv12Data, ySize, ySize / 2);
    yBuffer.put(i420Data, 0, ySize);
    int quarterSize = ySize / 4;
    // interleave the U and V planes
    int index = ySize;
    while (index < ySize + quarterSize)
    {
      // Each U byte at index is paired with its V byte exactly quarterSize later.
      uvBuffer.put(i420Data[index]);
      uvBuffer.put(i420Data[(index + quarterSize)]);
      index += 1;
    }
    return this.mTempNv12Data;
  }
  
  /**
   * Runs one frame through the pipeline and returns the read-back frame. It returns the input
   * unchanged when neither filter nor pendantList is given, and null when the frame has no data or
   * no size has been set. renderPendantFirst decides whether the pendant list draws before or
   * after the filter.
   */
  public EffectFrame process(EffectFrame frame, QQAVImageFilter filter, VideoFilterList pendantList, boolean renderPendantFirst)
  {
    if ((filter == null) && (pendantList == null))
    {
      Log.d(TAG, " no filter and pendant!");
      return frame;
    }
    boolean readerChanged;
    // Non-external frames on GLES 3 use the PBO reader, and all other frames the common reader.
    // readerChanged is true only when an existing reader of the other kind is destroyed and
    // replaced, so updatePreviewSize sets up the new one even when the size is unchanged.
    if ((!frame.externalFlag) && (this.isGLES30Supported))
    {
      if (this.frameReader == null)
      {
        this.frameReader = new PboFrameReader();
        readerChanged = false;
      }
      else
      {
        readerChanged = false;
        if (!(this.frameReader instanceof PboFrameReader))
        {
          this.frameReader.destroy();
          this.frameReader = new PboFrameReader();
          readerChanged = true;
        }
      }
    }
    else if (this.frameReader == null)
    {
      this.frameReader = new CommonFrameReader();
      readerChanged = false;
    }
    else
    {
      readerChanged = false;
      if (!(this.frameReader instanceof CommonFrameReader))
      {
        this.frameReader.destroy();
        this.frameReader = new CommonFrameReader();
        readerChanged = true;
      }
    }
    // Height and width are passed swapped, so mWidth holds the frame height and mHeight the frame
    // width; the target sizes are swapped the same way.
    updatePreviewSize(frame.frameHeight, frame.frameWidth, frame.targetHeight, frame.targetWidth, readerChanged);
    if (pendantList != null) {
      // The pendant list gets the swapped size and the face-detect scale just set by
      // updatePreviewSize.
      pendantList.updateVideoSize(this.mWidth, this.mHeight, VideoMaterialUtil.SCALE_FACE_DETECT);
    }
    Log.d(TAG, " process:" + (frame.frameData == null ? 0 : frame.frameData.length) + "|" + frame.frameWidth + "|" + frame.frameHeight + "|" + frame.frameAngle
        + "|" + this.mWidth + "|" + this.mHeight + "|" + frame.targetWidth + "|" + frame.targetHeight);
    Log.d(TAG, " mRgbCenterTextureId:" + this.mRgbCenterTextureId[0] + "|mRgbCenterTextureFbo:" + this.mRgbCenterTextureFbo + "|filter:" + filter + "|pendantList:" + pendantList);
    if ((this.mWidth != 0) && (this.mHeight != 0) && (frame.frameData != null))
    {
      // initial() runs while no RGB framebuffer is recorded.
      if ((this.mWidth != 0) && (this.mRgbCenterTextureFbo == -1)) {
        initial();
      }
      if (saveImage) {
        VideoUtils.writeImageDataToFile("yuv", frame.frameData, frame.frameWidth, frame.frameHeight, "FilterBegin");
      }
      int inputFormat;
      // For external frames, color format 0 gives I420, 3 gives NV12 and anything else NV21. For
      // other frames, frame format 100 gives I420; otherwise color format 18 gives NV12 and any
      // other value NV21.
      if (frame.externalFlag) {
        if (frame.externalColorFormat != 0)
        {
          if (frame.externalColorFormat != 1)
          {
            if (frame.externalColorFormat == 3) {
              inputFormat = INPUT_FORMAT_NV12;
            } else {
              inputFormat = INPUT_FORMAT_NV21;
            }
          }
          else {
            inputFormat = INPUT_FORMAT_NV21;
          }
        }
        else {
          inputFormat = INPUT_FORMAT_I420;
        }
      } else if (frame.frameFormat != 100)
      {
        if (frame.externalColorFormat != 17)
        {
          if (frame.externalColorFormat == 18) {
            inputFormat = INPUT_FORMAT_NV12;
          } else {
            inputFormat = INPUT_FORMAT_NV21;
          }
        }
        else {
          inputFormat = INPUT_FORMAT_NV21;
        }
      }
      else {
        inputFormat = INPUT_FORMAT_I420;
      }
      // Writes the frame into the RGB center texture, which is the first stage's input.
      preRender(frame.frameData, inputFormat, frame.frameAngle);
      int rgbTextureId = this.mRgbCenterTextureId[0];
      int rgbFbo = this.mRgbCenterTextureFbo;
      int outputTextureId;
      // Each stage returns the framebuffer and texture it drew into, or its input unchanged when
      // it has nothing to draw, so both orders chain the same way.
      if (renderPendantFirst)
      {
        GLTexture pendantTexture = renderPendant(pendantList, frame.frameData, rgbFbo, rgbTextureId, frame.frameAngle);
        // The filter always writes into the filter center framebuffer, whatever the pendant stage
        // returned.
        outputTextureId = renderFilter(filter, pendantTexture.fbo, pendantTexture.textureId, this.mFilterCenterTextureFbo, this.mFilterCenterTextureId[0]).textureId;
      }
      else
      {
        GLTexture filterTexture = renderFilter(filter, rgbFbo, rgbTextureId, this.mFilterCenterTextureFbo, this.mFilterCenterTextureId[0]);
        outputTextureId = renderPendant(pendantList, frame.frameData, filterTexture.fbo, filterTexture.textureId, frame.frameAngle).textureId;
      }
      // The reader reads back whichever texture the last stage produced.
      EffectFrame resultFrame = postRender(outputTextureId, frame.frameAngle);
      resultFrame.externalFlag = frame.externalFlag;
      resultFrame.externalStride = frame.externalStride;
      // The output's color format is fixed at 21, while the other external fields are copied from
      // the input.
      resultFrame.externalColorFormat = 21;
      resultFrame.externalSrcType = frame.externalSrcType;
      return resultFrame;
    }
    Log.d(TAG, " width :" + this.mWidth + "height" + this.mHeight);
    return null;
  }
  
  /**
   * Resizes when a non-zero size differs from the stored one. It reallocates the staging buffer,
   * attaches new framebuffers to the existing center textures, sets up or resets the reader and
   * recomputes the face-track scale. With an unchanged size, it only prepares a newly swapped
   * reader.
   */
  public void updatePreviewSize(int width, int height, int targetWidth, int targetHeight, boolean readerChanged)
  {
    if ((width != 0) && (height != 0) && ((this.mWidth != width) || (this.mHeight != height)))
    {
      this.mWidth = width;
      this.mHeight = height;
      this.mFinalRgbaDataLength = (this.mWidth * this.mHeight * 4);
      if (this.mYuvDataBuffer != null) {
        ((Buffer)this.mYuvDataBuffer).clear();
      }
      // Holds one full frame, so a 480x640 size gives 480*640*3/2 = 460800 bytes.
      this.mYuvDataBuffer = ByteBuffer.allocate(width * height * 3 / 2);
      this.mRgbCenterTextureFbo = AVGLUtils.initFrameBuffer(width, height, this.mRgbCenterTextureId[0]);
      this.mFilterCenterTextureFbo = AVGLUtils.initFrameBuffer(width, height, this.mFilterCenterTextureId[0]);
      // the reader uses the target size only when it is smaller with the same aspect ratio
      if ((width <= targetWidth) || (targetWidth * height != targetHeight * width))
      {
        if (this.frameReader != null) {
          // A reader that is already set up is resized with reset(); a fresh one needs setup()
          // with the program factory.
          if (this.frameReader.getIsInit()) {
            this.frameReader.reset(width, height);
          } else {
            this.frameReader.setup(width, height, this.mProgramFactory);
          }
        }
      }
      else if (this.frameReader != null) {
        if (this.frameReader.getIsInit()) {
          this.frameReader.reset(targetWidth, targetHeight);
        } else {
          this.frameReader.setup(targetWidth, targetHeight, this.mProgramFactory);
        }
      }
      initVBuffer();
      this.mFaceTrackScale = 1;
      // face tracking downscale depends on how many 120-pixel steps fit into the shorter side
      float widthSteps = this.mWidth / FACE_TRACK_MIN_LENGTH;
      float heightSteps = this.mHeight / FACE_TRACK_MIN_LENGTH;
      float minSteps = widthSteps;
      if (widthSteps >= heightSteps) {
        minSteps = heightSteps;
      }
      if ((minSteps > 0.0F) && (minSteps < 2.0F))
      {
        this.mFaceTrackScale = 1;
      }
      else if (minSteps < 4.0F)
      {
        this.mFaceTrackScale = 2;
      }
      else if (minSteps < 8.0F)
      {
        this.mFaceTrackScale = 4;
      }
      else if (minSteps < 16.0F)
      {
        this.mFaceTrackScale = 8;
      }
      else
      {
        this.mFaceTrackScale = 16;
      }
      // This is a static field on VideoMaterialUtil; process() and renderPendant read it back for
      // the pendant list and the plane scaling.
      VideoMaterialUtil.SCALE_FACE_DETECT = 1.0D / this.mFaceTrackScale;
      return;
    }
    if ((readerChanged) && (this.frameReader != null)) {
      // A new reader takes the same size as above: the target when it is smaller with the same
      // aspect ratio.
      boolean fullSize = (width <= targetWidth) || (targetWidth * height != targetHeight * width);
      if (this.frameReader.getIsInit()) {
        this.frameReader.reset(fullSize ? width : targetWidth, fullSize ? height : targetHeight);
      } else {
        this.frameReader.setup(fullSize ? width : targetWidth, fullSize ? height : targetHeight, this.mProgramFactory);
      }
    }
  }
  
  /**
   * Returns whatever the current reader produces for the texture; process() assigns frameReader
   * before it gets here.
   */
  private EffectFrame postRender(int textureId, int angle)
  {
    return this.frameReader.read(textureId, angle);
  }
  
  /**
   * Passes mHeight and mWidth, which are the frame's width and height, as drawYuvToTexture's
   * source size.
   */
  private void preRender(byte[] yuvData, int inputFormat, int angle)
  {
    drawYuvToTexture(this.mHeight, this.mWidth, inputFormat, COLOR_MATRIX_YUV, yuvData, this.mYuvTextureId, this.mRgbCenterTextureFbo, angle);
  }
  
  /**
   * Draws the filter from textureId into outputFbo at mWidth x mHeight and returns the filter
   * center pair. The input fbo is returned only when there is no filter.
   */
  private GLTexture renderFilter(QQAVImageFilter filter, int fbo, int textureId, int outputFbo, int outputTextureId)
  {
    if (filter != null)
    {
      filter.onOutputSizeChanged(this.mWidth, this.mHeight);
      filter.onDraw2(textureId, outputFbo);
      return new GLTexture(outputFbo, outputTextureId);
    }
    return new GLTexture(fbo, textureId);
  }
  
  /**
   * Runs face tracking on a downscaled, rotated copy of the Y plane, then lets pendantList draw
   * over textureId using the tracked faces.
   */
  private GLTexture renderPendant(VideoFilterList pendantList, byte[] yuvData, int fbo, int textureId, int angle)
  {
    if (pendantList == null) {
      return new GLTexture(fbo, textureId);
    }
    // With 480x640 and a scale of 4, this is 480*640/4/4 = 19200 bytes, which is 120x160.
    int scaledSize = this.mWidth * this.mHeight / this.mFaceTrackScale / this.mFaceTrackScale;
    if ((this.mFaceTrackScaleData == null) || (this.mFaceTrackScaleData.length != scaledSize)) {
      this.mFaceTrackScaleData = new byte[scaledSize];
    }
    if ((this.mFaceTrackRotateData == null) || (this.mFaceTrackRotateData.length != scaledSize)) {
      this.mFaceTrackRotateData = new byte[scaledSize];
    }
    if ((this.mFaceTrackYData == null) || (this.mFaceTrackYData.length != this.mHeight * this.mWidth)) {
      this.mFaceTrackYData = new byte[this.mHeight * this.mWidth];
    }
    // Only the Y plane is copied; the tracking and detection calls below receive luminance alone.
    System.arraycopy(yuvData, 0, this.mFaceTrackYData, 0, this.mWidth * this.mHeight);
    // The plane's sizes are passed as mHeight, mWidth (the frame's width and height), with the
    // same SCALE_FACE_DETECT factor on both axes.
    AlgoUtils.nativeScalePlane(this.mFaceTrackYData, this.mFaceTrackScaleData, this.mHeight, this.mWidth, (float)VideoMaterialUtil.SCALE_FACE_DETECT, (float)VideoMaterialUtil.SCALE_FACE_DETECT, false, true);
    int rotation;
    // Uses the same angle test as the draw calls: divisible by 3 rotates 270, anything else 90.
    if (angle % 3 == 0) {
      rotation = 270;
    } else {
      rotation = 90;
    }
    EffectController.nativeRotatePlane(this.mFaceTrackScaleData, this.mFaceTrackRotateData, this.mHeight / this.mFaceTrackScale, this.mWidth / this.mFaceTrackScale, rotation);
    VideoPreviewFaceOutlineDetector.getInstance().init();
    // After rotation, the plane is handed over as mWidth/scale by mHeight/scale, the reverse of
    // the order given to the rotate call.
    VideoPreviewFaceOutlineDetector.getInstance().doTrackProcesesByY(this.mFaceTrackRotateData, this.mWidth / this.mFaceTrackScale, this.mHeight / this.mFaceTrackScale);
    if (VideoPreviewFaceOutlineDetector.getInstance().needDetectFace()) {
      // The background detection job gets its own copy of this frame's data and sizes, because the
      // next frame overwrites mFaceTrackRotateData and may change the size.
      final byte[] detectData = this.mFaceTrackRotateData.clone();
      final int detectWidth = this.mWidth / this.mFaceTrackScale;
      final int detectHeight = this.mHeight / this.mFaceTrackScale;
      VideoPreviewFaceOutlineDetector.getInstance().postJob(new Runnable()
      {
        @Override
        public void run()
        {
          VideoPreviewFaceOutlineDetector.getInstance().doFaceDetectByY(detectData, detectWidth, detectHeight);
        }
      });
    }
    // Pendant rendering reads faces and face angles from the shared detector and draws from fbo
    // and textureId at mWidth x mHeight; the returned Frame's framebuffer and texture become this
    // stage's output.
    Frame renderedFrame = pendantList.updateAndRender(fbo, textureId, VideoPreviewFaceOutlineDetector.getInstance().getPhotoAngle(pendantList.getMaterial().isSupportLandscape()), this.mWidth, this.mHeight, VideoPreviewFaceOutlineDetector.getInstance().getAllFaces(), VideoPreviewFaceOutlineDetector.getInstance().getAllFaceAngles(), VideoMaterialUtil.SCALE_FACE_DETECT);
    return new GLTexture(renderedFrame.getFBO(), renderedFrame.getTextureId());
  }
  
  /**
   * Pairs a framebuffer with its color texture so that each stage can hand its output to the next.
   */
  class GLTexture
  {
    int fbo;
    int textureId;
    
    GLTexture(int fbo, int textureId)
    {
      this.fbo = fbo;
      this.textureId = textureId;
    }
  }
}
