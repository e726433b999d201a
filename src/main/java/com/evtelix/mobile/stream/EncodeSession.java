/*
 * Drives a camera capture session. configure creates the encoders from packet wrappers.
 * startPreview obtains quality profiles, either stored or by profiling every resolution, picks the
 * one for mQualityProfileId, and starts the camera preview; startEncoding then configures and
 * starts the encoders. Camera and encoder work is posted in order to the single worker Handler,
 * while stopEncoding and configureForPicture run on the caller's thread. Profiles are cached in
 * mProfileBuffer and persisted as JSON under QUERIED_PROFILE_PROP_NAME, and progress and failures
 * go to the optional Callback.
 */
package com.evtelix.mobile.stream;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import com.evtelix.mobile.stream.codec.MediaEncoder;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.audio.AudioEncoder;
import com.evtelix.mobile.stream.codec.audio.AudioSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.codec.video.CameraManagerException;
import com.evtelix.mobile.stream.codec.video.QualityProfiler;
import com.evtelix.mobile.stream.codec.video.TextureViewEncoder;
import com.evtelix.mobile.stream.codec.video.VideoEncoder;
import com.evtelix.mobile.stream.codec.video.VideoSettings;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Owns the camera, the audio and video encoders and a worker HandlerThread; camera setup and
 * encoder start are posted to that thread, which release() ends.
 */
public final class EncodeSession<T extends Packet> implements MediaEncoder.MediaEncoderListener {

    public static final String TAG = EncodeSession.class.getSimpleName();

    /**
     * PropertyStore key for the profile JSON; persistQueriedProfiles writes it and
     * retrieveStoredProfiles reads it back.
     */
    public static final String QUERIED_PROFILE_PROP_NAME = "queried_profiles_";

    private final Context mContext;
    private int mSessionId;
    private AudioEncoder mAudioEncoder;
    private VideoEncoder mVideoEncoder;
    private CameraManager mCameraManager;
    private Handler mHandler;
    /**
     * Assigned only here, so configure always allows both encoders as long as their wrappers are
     * non-null.
     */
    private EncoderId mEnabledEncoder = EncoderId.AUDIO_VIDEO;
    private ProfileSettings mCurrentProfile;
    /**
     * Stays -1 until setPreferredQualityProfileId is called; startPreview passes it unchanged to
     * getProfileById.
     */
    private int mQualityProfileId = -1;
    private ProfileBuffer mProfileBuffer;
    private Callback mCallback;
    /**
     * Only the constructor uses this latch; startPreview declares a local latch of the same name
     * that hides it.
     */
    private final CountDownLatch sSignal;
    private int mQualityPct = 50;

    public EncodeSession(Context context) {
        mContext = context;
        mCameraManager = new CameraManager();
        mCameraManager.setCameraManagerListener(new CameraManager.CameraManagerListener() {
            @Override
            public void onCameraEvictedError() {
                Log.e(TAG, "Error with the camera: evicted");

                // stopPreview only posts the camera release to the worker, while stopEncoding
                // stops the encoders right away on the calling thread.
                stopPreview();
                stopEncoding(false);
            }

            @Override
            public void onCameraServerDiedError() {
                Log.e(TAG, "Error with the camera: server died");

                stopPreview();
                stopEncoding(false);
            }

            @Override
            public void onUnknownError(int errno) {
                Log.e(TAG, "Error unknown with the camera: " + errno);
            }
        });

        // A count of 1 makes the await below block until onLooperPrepared has created the Handler,
        // so later posts find mHandler set.
        sSignal = new CountDownLatch(1);

        // Wait until the worker thread's handler is ready
        new HandlerThread("com.evtelix.mobile.streaming.EncodeSession") {
            @Override
            protected void onLooperPrepared() {
                // Created inside onLooperPrepared, so the no-argument Handler binds to the worker
                // thread's Looper rather than the caller's.
                mHandler = new Handler();
                sSignal.countDown();
            }
        }.start();

        try {
            sSignal.await();
        } catch (InterruptedException ignored) {
        }
    }

    public int getQualityPct() {
        return mQualityPct;
    }

    public void setQualityPct(int qualityPct) {
        mQualityPct = qualityPct;
    }

    public enum Mode {
        PHOTO,
        VIDEO
    }

    private enum EncoderId {
        AUDIO, VIDEO, AUDIO_VIDEO,
    }

    /**
     * Creates an encoder only when its wrapper is non-null, so passing null for one wrapper gives
     * a single-stream session. It must run before startEncoding, which starts only the encoders
     * created here.
     */
    public void configure(PacketWrapper<T> aPacketWrapper, PacketWrapper<T> vPacketWrapper) {
        if (vPacketWrapper != null && (mEnabledEncoder == EncoderId.AUDIO_VIDEO ||
                                              mEnabledEncoder == EncoderId.VIDEO)) {
            // The video encoder shares this session's CameraManager, the same one that the preview
            // configures.
            mVideoEncoder = new TextureViewEncoder(mCameraManager, vPacketWrapper);
        }

        if (aPacketWrapper != null && (mEnabledEncoder == EncoderId.AUDIO_VIDEO ||
                                               mEnabledEncoder == EncoderId.AUDIO)) {
            mAudioEncoder = new AudioEncoder(aPacketWrapper);
        }
    }

    public AudioEncoder getAudioEncoder() {
        return mAudioEncoder;
    }

    public VideoEncoder getVideoEncoder() {
        return mVideoEncoder;
    }

    public int getPreferredQualityProfileId() {
        return mQualityProfileId;
    }

    public void setPreferredQualityProfileId(int qualityProfileId) {
        mQualityProfileId = qualityProfileId;
    }

    /**
     * Loads lazily from the store. If nothing is stored or parsing fails, it returns null, and the
     * field stays null, so the next call tries again.
     */
    public ProfileBuffer getProfileBuffer() {
        if (mProfileBuffer == null) {
            try {
                mProfileBuffer = retrieveStoredProfiles(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mProfileBuffer;
    }

    /**
     * Overwrites any earlier value under the same key; serialization or store errors propagate to
     * the caller.
     */
    public void persistQueriedProfiles(ProfileBuffer profiles) throws Exception {
        JSONObject json = profiles.getJsonRepresentation();
        PropertyStore.setProp(mContext, QUERIED_PROFILE_PROP_NAME,
                json.toString());
    }

    /**
     * Returns null when the key is absent; a stored value that fails to parse throws instead.
     */
    public static ProfileBuffer retrieveStoredProfiles(Context context) throws Exception {
        String propval = PropertyStore.getStringProp(context, QUERIED_PROFILE_PROP_NAME, null);
        if (propval != null) {
            return ProfileBuffer.fromJSon(propval);
        }
        return null;
    }

    @Override
    public void onError(MediaEncoderException e) {
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }

    public void toggleFlash() {
        if (mCameraManager != null) {
            mCameraManager.toggleFlash();
        }
    }

    public void setCameraDisplayOrientation(int orientation) {
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(orientation);
        }
    }

    public void setCameraDisplayOrientation(Activity activity) {
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(activity);
        }
    }

    public void setCameraCaptureOrientation(Activity activity) {
        if (mCameraManager != null) {
            mCameraManager.setCameraCaptureOrientation(activity);
        }
    }

    /**
     * A stored value that fails to parse counts as not profiled, because the exception is
     * swallowed and ps stays null.
     */
    public static boolean isProfiled(Context context) {
        ProfileBuffer ps = null;
        try {
            ps = retrieveStoredProfiles(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ps != null;
    }

    /**
     * Always re-reads the store and discards any cached buffer. With stored profiles,
     * listener.onDone runs before this method returns. Otherwise profiling runs, frame rates are
     * adjusted, and the result is persisted before onDone.
     */
    public void requestAudioVideoProfiles(final SurfaceView surfaceView, final ProfileAudioVideoListener listener) {
        mProfileBuffer = null;
        try {
            mProfileBuffer = retrieveStoredProfiles(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Frame rates are computed for the back camera only, the same camera startPreview selects
        // profiles for.
        final CameraManager.CameraType cameraType = CameraManager.CameraType.BACK;

        if (mProfileBuffer == null) {
            QualityProfiler.profileAllResolutions(new QualityProfiler.OnProfileAllResolutionsListener() {
                @Override
                public void onDefined(ProfileBuffer ps) {
                    mProfileBuffer = ps;

                    // Cap each profile's frame rate at 30 fps
                    for (ProfileSettings ps1 : ps.getAllList()) {
                        int fps = CameraManager.computeCameraFps(surfaceView,
                                ps1.videoSettings.width,
                                ps1.videoSettings.height,
                                cameraType);
                        // For example, a computed 60 becomes 30 and a computed 24 stays 24; either
                        // way the profile's earlier frameRate is overwritten.
                        if (fps > 30) fps = 30;
                        ps1.videoSettings.frameRate = fps;
                    }

                    try {
                        // Persisting after the adjustment stores the capped rates, and later calls
                        // skip profiling. A failed save is only printed, and the listener still
                        // gets ps.
                        persistQueriedProfiles(ps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onDone(ps);
                    }
                }
            });
        }
        else {
            if (listener != null) {
                listener.onDone(mProfileBuffer);
            }
        }
    }

    public ProfileSettings getCurrentProfile() {
        return mCurrentProfile;
    }

    /**
     * With block false the latch count is 0, so the await returns at once and setup finishes later
     * on the worker. With block true the caller waits for the posted setup, or for one of the
     * failure paths below to count down.
     */
    public void startPreview(final Mode mode, final SurfaceView surfaceView, boolean block) {

        // When blocking, wait until the preview setup on the handler thread has finished
        final CountDownLatch sSignal = new CountDownLatch(block ? 1 : 0);

        requestAudioVideoProfiles(surfaceView, new ProfileAudioVideoListener() {

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onDone(ProfileBuffer result) {
                try {
                    // Selects the back-camera profile for the preferred id; a lookup failure skips
                    // all camera work and goes to the ProfileBufferException handler.
                    mCurrentProfile = result.getProfileById(CameraManager.CameraType.BACK, mQualityProfileId);
                    // A released session's worker takes no more work; a blocking caller is then
                    // released at once.
                    if (!mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Order on the worker: onEncoderConfigured, camera configuration
                                // for the mode, preview start, and then onPreviewStarted.
                                if (mCallback != null) {
                                    mCallback.onEncoderConfigured(mCurrentProfile);
                                }

                                // PHOTO uses the picture configuration and VIDEO the video one,
                                // both taking the current profile's videoSettings.
                                if (mode == Mode.PHOTO) {
                                    mCameraManager.configCameraForPicture(
                                                                                                       mCurrentProfile.videoSettings);
                                }
                                else {
                                    mCameraManager.configCameraForVideo(mCurrentProfile.videoSettings);
                                }

                                mCameraManager.startPreview(surfaceView);

                                if (mCallback != null) {
                                    mCallback.onPreviewStarted(mCurrentProfile);
                                }
                            } catch (CameraManagerException e1) {
                                if (mCallback != null) {
                                    mCallback.onError(new MediaEncoderException(e1));
                                }
                                e1.printStackTrace();
                            } finally {
                                // Counting down in finally releases a blocking caller even when
                                // camera setup throws.
                                sSignal.countDown();
                            }
                        }
                    })) {
                        sSignal.countDown();
                    }
                } catch (ProfileBuffer.ProfileBufferException e) {
                    if (mCallback != null) {
                        mCallback.onError(new MediaEncoderException(e));
                    }
                    e.printStackTrace();
                    // Nothing was posted, so a blocking caller is released here.
                    sSignal.countDown();
                }
            }
        });

        try {
            sSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSettings getAudioSettings() {
        // Null until startPreview has selected a profile.
        return mCurrentProfile == null ? null : mCurrentProfile.audioSettings;
    }

    public VideoSettings getVideoSettings() {
        return mCurrentProfile == null ? null : mCurrentProfile.videoSettings;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * False when no encoder was configured, and true as soon as either configured encoder is
     * running.
     */
    public boolean isEncoding() {
        return (mAudioEncoder != null && mAudioEncoder.isRunning()) ||
                (mVideoEncoder != null && mVideoEncoder.isRunning());
    }

    /**
     * Runs on the calling thread instead of the worker and fires onEncodeStopped even if nothing
     * was running.
     */
    public synchronized void stopEncoding(boolean wait) {
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
        }
        if (mCallback != null) {
            mCallback.onEncodeStopped();
        }
    }

    public int getSessionId() {
        return mSessionId;
    }

    public boolean isPreviewing() {
        if (mCameraManager == null) {
            return false;
        }
        return mCameraManager.isPreviewing();
    }

    public void startEncoding(int sessionId) throws MediaEncoderException {
        // mProfileBuffer is only set by the profile request of startPreview or by getProfileBuffer,
        // so an earlier preview is required.
        if (!isPreviewing() || mProfileBuffer == null) {
            throw new MediaEncoderException("Must call startPreview before encoding");
        }
        // Set before posting, so getSessionId returns the new id immediately, even while the
        // encoders are still starting.
        mSessionId = sessionId;
        // The Handler runs posted work in order, so encoders start only after camera setup that
        // startPreview posted earlier.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAudioEncoder != null) {
                    mAudioEncoder.configure();
                    // Audio is configured and started before video, each on the worker thread.
                    mAudioEncoder.start();
                }
                if (mVideoEncoder != null) {
                    mVideoEncoder.configure();
                    mVideoEncoder.start();
                }

                // onEncodeStarted fires once every configured encoder is running, so an audio-only
                // or video-only session reports its start too.
                if (isEncoding() && (mVideoEncoder == null || mVideoEncoder.isRunning())
                        && (mAudioEncoder == null || mAudioEncoder.isRunning())) {
                    if (mCallback != null) {
                        mCallback.onEncodeStarted();
                    }
                }
            }
        });
    }

    /**
     * Asynchronous: right after this returns, isPreviewing may still be true until the worker has
     * released the camera.
     */
    public void stopPreview() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraManager.releaseCamera();
                if (mCallback != null) {
                    mCallback.onPreviewStopped();
                }
            }
        });
    }

    /**
     * Ends the worker thread once the work already posted (e.g. a camera release) has run; the
     * session is not used again.
     */
    public void release() {
        mHandler.getLooper().quitSafely();
    }

    /**
     * Runs on the calling thread and needs a profile already selected by startPreview, because it
     * reads mCurrentProfile.videoSettings.
     */
    public void configureForPicture() throws CameraManagerException {
        if (mCameraManager != null) {
            mCameraManager.configCameraForPicture(mCurrentProfile.videoSettings);
        }
    }

    /**
     * The preview and encode-start callbacks fire on the worker thread. onEncodeStopped and some
     * onError calls fire on whichever thread invoked the method.
     */
    public interface Callback {
        void onError(MediaEncoderException e);
        void onEncoderConfigured(ProfileSettings profileSettings);
        void onPreviewStarted(ProfileSettings profileSettings);
        void onPreviewStopped();
        void onEncodeStarted();
        void onEncodeStopped();
    }

    /**
     * onDone receives either the stored profiles or a freshly profiled and persisted buffer.
     */
    public interface ProfileAudioVideoListener {
        void onError(Exception e);
        void onDone(ProfileBuffer result);
    }

}
