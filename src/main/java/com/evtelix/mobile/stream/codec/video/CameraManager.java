package com.evtelix.mobile.stream.codec.video;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceView;

import com.evtelix.mobile.stream.ui.gles.EglCore;
import com.evtelix.mobile.stream.ui.gles.ExternalTextureProgram;
import com.evtelix.mobile.stream.ui.gles.FullFrameRect;
import com.evtelix.mobile.stream.ui.gles.WindowSurface;

import java.io.IOException;
import java.util.List;

/**
 * Owns the android.hardware.Camera and its preview. The camera fills an external (OES) texture;
 * each frame is drawn on the SurfaceView through EGL and then handed to the DrawTextureListener
 * (the video encoder). Camera ids are the facing values of CameraType. Preview setup, release and
 * frame drawing run on the thread that calls startPreview, which needs a Looper.
 */
public class CameraManager {

    public enum CameraType {
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK),
        FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT);

        private final int mId;

        CameraType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static CameraType fromId(int id) {
            // Any id other than the front camera's maps to BACK.
            return id == FRONT.mId ? FRONT : BACK;
        }
    }

    public interface CameraManagerListener {
        void onCameraEvictedError();

        void onCameraServerDiedError();

        void onUnknownError(int errno);
    }

    public interface CameraManagerPhotoListener {
        void onPictureTaken(byte[] data);
    }

    public interface DrawTextureListener {
        /**
         * Called on the preview thread after each preview frame, with the texture and its
         * transform; timestamp is the frame's SurfaceTexture time in nanoseconds.
         */
        void onDrawFrame(FullFrameRect frameBufferRect, int outputTexture, float[] frameBufferRectMatrix, long timestamp);
    }

    /**
     * Volatile and copied to a local before use, because other threads call takePicture, hasFlash
     * and the like.
     */
    private volatile Camera mCamera;
    private int mCameraId = CameraType.BACK.getId();
    private CameraManagerListener mCameraManagerListener;
    /**
     * Volatile, so a listener set from another thread is seen by drawFrame, which reads it once
     * per frame.
     */
    private volatile DrawTextureListener mDrawTextureListener;
    private volatile boolean mIsPreviewing;
    private SurfaceView mSurfaceView;

    private EglCore mEglCore;
    private WindowSurface mDisplaySurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    private SurfaceTexture mCameraTexture;
    /**
     * The listener receives this same array, refilled on every frame.
     */
    private final float[] mTmpMatrix = new float[16];

    private final Camera.ErrorCallback mErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            // Without a listener, camera errors are dropped.
            if (mCameraManagerListener == null) {
                return;
            }
            if (error == Camera.CAMERA_ERROR_EVICTED) {
                mCameraManagerListener.onCameraEvictedError();
            } else if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                mCameraManagerListener.onCameraServerDiedError();
            } else {
                mCameraManagerListener.onUnknownError(error);
            }
        }
    };

    private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Runs on the looper of the thread that created the texture, where the EGL context is
            // current.
            drawFrame();
        }
    };

    public void setCameraManagerListener(CameraManagerListener listener) {
        mCameraManagerListener = listener;
    }

    public void setDrawTextureListener(DrawTextureListener listener) {
        mDrawTextureListener = listener;
    }

    /**
     * A camera accepts a profile when it takes the profile's frame size as preview size; on a
     * device an unsupported size makes setParameters throw a RuntimeException.
     */
    public static void testCameraForProfile(Camera camera, int imageFormat, CamcorderProfile profile) {
        // Uses the caller's camera and neither opens nor releases it.
        Camera.Parameters params = camera.getParameters();
        params.setPreviewFormat(imageFormat);
        params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        camera.setParameters(params);
    }

    /**
     * The highest preview frame rate that the camera offers.
     */
    public static int computeCameraFps(SurfaceView surfaceView, int width, int height, CameraType cameraType) {
        // Opens the camera on its own and always releases it; Camera.open throws a
        // RuntimeException while this camera is held elsewhere.
        Camera camera = Camera.open(cameraType.getId());
        try {
            int maxFps = 0;
            for (int[] range : camera.getParameters().getSupportedPreviewFpsRange()) {
                maxFps = Math.max(maxFps, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            // Ranges are in frames per second times 1000, e.g. a maximum of 30000 gives 30.
            return maxFps / 1000;
        } finally {
            camera.release();
        }
    }

    public void configCameraForVideo(VideoSettings settings) throws CameraManagerException {
        // Reuses an already open camera, so settings apply to whichever camera is open.
        Camera camera = openCamera();
        Camera.Parameters params = camera.getParameters();
        setPreviewSettings(params, settings);
        // Tells the camera the preview is for video recording.
        params.setRecordingHint(true);
        setFocusMode(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        setParameters(camera, params);
    }

    /**
     * Same preview as for video; pictures are taken at the largest size the camera offers.
     */
    public void configCameraForPicture(VideoSettings settings) throws CameraManagerException {
        Camera camera = openCamera();
        Camera.Parameters params = camera.getParameters();
        setPreviewSettings(params, settings);
        Camera.Size largest = null;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            // Compares pixel counts, e.g. 4000x3000 beats 3840x2160; on a tie the first one listed
            // is kept.
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        // Null when the camera lists no picture sizes; the default size then stays.
        if (largest != null) {
            params.setPictureSize(largest.width, largest.height);
        }
        setFocusMode(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        setParameters(camera, params);
    }

    /**
     * Creates the EGL context and a window surface on the view's surface, points the camera at a
     * new external texture and starts the preview.
     */
    public void startPreview(SurfaceView surfaceView) throws CameraManagerException {
        // Opened first, so a failure to open throws before any EGL state is created.
        Camera camera = openCamera();
        mSurfaceView = surfaceView;

        mEglCore = new EglCore();
        mDisplaySurface = new WindowSurface(mEglCore, surfaceView.getHolder().getSurface(), false);
        // The context has to be current before the program and texture are created.
        mDisplaySurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(new ExternalTextureProgram());
        mTextureId = mFullFrameBlit.createTextureObject();
        // Frames arrive on the looper of this thread, where the EGL context is current.
        mCameraTexture = new SurfaceTexture(mTextureId);
        mCameraTexture.setOnFrameAvailableListener(mFrameAvailableListener);

        try {
            camera.setPreviewTexture(mCameraTexture);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            throw new CameraManagerException(e);
        }
        // Set only after startPreview succeeds; on failure the EGL objects remain until
        // releaseCamera.
        mIsPreviewing = true;
    }

    private void drawFrame() {
        // A frame may still be queued after releaseCamera tore the preview down.
        if (mEglCore == null) {
            return;
        }
        // Made current on every frame, because the listener may draw on other surfaces in between.
        mDisplaySurface.makeCurrent();
        // Latches the newest camera frame into the texture; this must run on the thread that owns
        // the context.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Uses the view's current size, so a resize is picked up on the next frame.
        GLES20.glViewport(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mDisplaySurface.swapBuffers();

        // Called after the display swap, with the same latched texture and matrix.
        DrawTextureListener listener = mDrawTextureListener;
        if (listener != null) {
            listener.onDrawFrame(mFullFrameBlit, mTextureId, mTmpMatrix, mCameraTexture.getTimestamp());
        }
    }

    /**
     * Stops the preview and releases the camera, the texture and the EGL context, which takes
     * the program and texture with it.
     */
    public void releaseCamera() {
        // Cleared first, so isPreviewing is false while the parts are torn down.
        mIsPreviewing = false;
        if (mCamera != null) {
            // The preview is stopped before the camera is released.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mCameraTexture != null) {
            // The texture goes before the context; after this, drawFrame returns because mEglCore
            // is null.
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        mFullFrameBlit = null;
    }

    public boolean isPreviewing() {
        return mIsPreviewing;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * The preview's EGL context, to be shared by surfaces that draw the camera texture.
     */
    public EglCore getEglCore() throws CameraManagerException {
        if (mEglCore == null) {
            throw new CameraManagerException("The camera preview is not running");
        }
        return mEglCore;
    }

    public void takePicture(final CameraManagerPhotoListener listener) {
        // Local copy, so a concurrent releaseCamera cannot null the field between the check and
        // the use.
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview stops when a picture is taken; it is started again for the next.
                camera.startPreview();
                if (listener != null) {
                    listener.onPictureTaken(data);
                }
            }
        });
    }

    public boolean hasFlash() {
        Camera camera = mCamera;
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // getSupportedFlashModes returns null on a camera without flash.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Switches the torch on or off.
     */
    public void toggleFlash() {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // Any mode other than torch, including none, switches to torch.
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
    }

    public boolean hasFrontCamera() {
        return QualityProfiler.hasCamera(CameraType.FRONT.getId());
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Takes effect when the camera is next opened.
     */
    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    public CameraType getCameraType() {
        return CameraType.fromId(mCameraId);
    }

    public int getInvertedCameraId() {
        // Any id other than the front camera's inverts to the front camera.
        return mCameraId == CameraType.FRONT.getId() ? CameraType.BACK.getId() : CameraType.FRONT.getId();
    }

    public int switchCameraId() {
        mCameraId = getInvertedCameraId();
        return mCameraId;
    }

    /**
     * Display orientation for the activity's rotation, as Camera.setDisplayOrientation documents
     * it; the front camera's preview is mirrored.
     */
    public void setCameraDisplayOrientation(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getDisplayRotation(activity);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // E.g. a front camera with orientation 270 gives 90 at rotation 0 and 0 at rotation
            // 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // E.g. a back camera with orientation 90 gives 90 at rotation 0 and 0 at rotation 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        setCameraDisplayOrientation(result);
    }

    public void setCameraDisplayOrientation(int orientation) {
        Camera camera = mCamera;
        if (camera != null) {
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * Rotation of the pictures taken, so that they are upright for the activity's rotation.
     */
    public void setCameraCaptureOrientation(Activity activity) {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getDisplayRotation(activity);
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // E.g. a front camera with orientation 270 at rotation 90: (270 + 90) % 360 = 0.
            rotation = (info.orientation + degrees) % 360;
        } else {
            rotation = (info.orientation - degrees + 360) % 360;
        }
        Camera.Parameters params = camera.getParameters();
        params.setRotation(rotation);
        camera.setParameters(params);
    }

    private static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Covers ROTATION_0.
            default:
                return 0;
        }
    }

    /**
     * Opens only once; a new camera id takes effect only after releaseCamera.
     */
    private Camera openCamera() throws CameraManagerException {
        if (mCamera == null) {
            try {
                // Camera.open throws a RuntimeException when the camera is in use or missing.
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                throw new CameraManagerException(e);
            }
            // The error callback is attached before any setup, so setup errors are reported too.
            mCamera.setErrorCallback(mErrorCallback);
        }
        return mCamera;
    }

    /**
     * Preview size from the settings, and the supported frame rate range whose maximum is the
     * settings' frame rate (the steadiest one), if the camera has one.
     */
    private static void setPreviewSettings(Camera.Parameters params, VideoSettings settings) {
        params.setPreviewSize(settings.width, settings.height);
        int[] chosen = null;
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Rates are in frames per second times 1000; e.g. for 30 fps, both {15000, 30000} and
            // {30000, 30000} match and the latter wins for its higher minimum. With no match, the
            // camera's default range stays.
            if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == settings.frameRate * 1000
                    && (chosen == null || range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > chosen[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                chosen = range;
            }
        }
        if (chosen != null) {
            params.setPreviewFpsRange(chosen[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], chosen[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
    }

    private static void setFocusMode(Camera.Parameters params, String focusMode) {
        // An unsupported or unlisted mode leaves the camera's default focus mode.
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
    }

    private static void setParameters(Camera camera, Camera.Parameters params) throws CameraManagerException {
        try {
            // Unsupported values make setParameters throw a RuntimeException.
            camera.setParameters(params);
        } catch (RuntimeException e) {
            throw new CameraManagerException(e);
        }
    }
}
