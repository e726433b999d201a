/*
 * Finds which camcorder quality profiles the device's cameras can run, on a background thread, and
 * reports the result through a listener. Both profiling methods gather the available
 * CamcorderProfile entries and sort them largest frame area first with
 * ReverseResolutionComparator. They then open a camera and keep each profile that
 * CameraManager.testCameraForProfile accepts without throwing. profileAllResolutions walks every
 * CameraManager.CameraType and records each type's high, low and accepted lists in a
 * ProfileBuffer. profileResolutions handles one camera, caps the width, and turns the chosen low
 * and high profiles into ProfileSettings with fixed stream bit rates. Each run opens the camera
 * itself and releases it when done.
 */
package com.evtelix.mobile.stream.codec.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.settings.ProfileBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QualityProfiler {

    private static final String TAG = "QualityProfiler";

    /**
     * Video bit rates, in bits per second, that profileResolutions stamps onto the low and high
     * settings: 128 kbps and 1 Mbps.
     */
    public static final int LOW_VIDEO_STREAM_BITRATE = 128000;
    public static final int HIGH_VIDEO_STREAM_BITRATE = 1000000;

    /**
     * Audio counterparts set in the same place: 12 kbps for low and 96 kbps for high.
     */
    public static final int LOW_AUDIO_STREAM_BITRATE = 12000;
    public static final int HIGH_AUDIO_STREAM_BITRATE = 96000;

    /**
     * Index 0 (720) is the largest frame width that profileResolutions will test.
     */
    public static final int DESIRED_HIGH_RESOLUTION[] = {720, 480};

    /// Camcorder quality profiles
    private static int QUALITIES[] = {
            CamcorderProfile.QUALITY_LOW,
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_QCIF,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_2160P
    };
    ///Camcorder quality profiles names
    public static String QUALITY_NAMES[] = {
            "QUALITY_LOW",
            "QUALITY_HIGH",
            "QUALITY_QCIF",
            "QUALITY_CIF",
            "QUALITY_480P",
            "QUALITY_720P",
            "QUALITY_1080P",
            "QUALITY_QVGA",
            "QUALITY_2160P"
    };

    /**
     * Scans every camera index and returns true as soon as one reports a facing value equal to
     * cameraType; it returns false when none matches, including on a device with no cameras.
     */
    public static boolean hasCamera(int cameraType) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Profiling runs on a new thread, so this call returns before any camera is touched;
     * listener.onDefined is called once on that thread, after all camera types, with the filled
     * buffer.
     */
    public static void profileAllResolutions(final OnProfileAllResolutionsListener listener) {
        // Created by the caller and filled by the worker thread, then handed whole to the
        // listener.
        final ProfileBuffer profileBuffer = new ProfileBuffer();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                CameraManager.CameraType types[] = CameraManager.CameraType.values();
                Camera camera = null;
                for (CameraManager.CameraType type : types) {
                    // These collections are rebuilt for each camera type: the accepted profiles,
                    // their ProfileSettings, the resolutions already seen, and the candidate list.
                    ArrayList<CamcorderProfile> camcorderProfiles = new ArrayList<>();
                    ArrayList<ProfileSettings> queriedProfiles = new ArrayList<>();
                    ArrayList<String /* width x height */> resolutions = new ArrayList<>();
                    ArrayList<CamcorderProfile> wList = new ArrayList<>();

                    for (int n = 0; n < QUALITIES.length; n++) {
                        // Queries quality id n for each n below QUALITIES.length, skipping ids the
                        // device does not have.
                        if (!CamcorderProfile.hasProfile(n)) continue;
                        CamcorderProfile profile = CamcorderProfile.get(n);
                        String resolution = profile.videoFrameWidth + "x" + profile.videoFrameHeight;
                        // Keeps only the first profile for each "WxH" string, so two qualities
                        // that both give 1280x720 are tested once.
                        if (resolutions.contains(resolution)) continue;
                        wList.add(profile);
                        resolutions.add(resolution);
                    }

                    // Largest area first, so the first accepted profile is the biggest and the
                    // last accepted is the smallest.
                    Collections.sort(wList, new ReverseResolutionComparator());
                    for (CamcorderProfile p : wList) {
                        Log.d(TAG, "Profile: " + p.videoFrameWidth + ", " + p.videoFrameHeight);
                    }

                    // A type with no matching camera gets nothing saved in the buffer.
                    if (QualityProfiler.hasCamera(type.getId())) {
                        camera = Camera.open(type.getId());
                        // idx advances only on acceptance, so accepted profiles are numbered 0, 1,
                        // 2 in descending area even when rejected ones sit between them.
                        int idx = 0;
                        for (CamcorderProfile p : wList) {
                            try {
                                /// Test specific profile on this camera
                                CameraManager.testCameraForProfile(camera, ImageFormat.NV21, p);
                                Log.d(TAG, "Accepted " + p.videoFrameWidth + ", " + p.videoFrameHeight + " camera: " + type.name());
                                camcorderProfiles.add(p);
                                queriedProfiles.add(ProfileSettings.fromProfile(type, p, idx++));
                            } catch (RuntimeException re) {
                                // A rejected profile is logged and skipped, and testing continues
                                // with the next one.
                                Log.d(TAG, "Not accepted " + p.videoFrameWidth + ", " + p.videoFrameHeight + " camera: " + type.name());
                                re.printStackTrace();
                            }
                        }

                        /// hm, better define hi and lo resolution manually :-(
                        // A camera that accepts no profile gets an empty list and no high or low.
                        if (!camcorderProfiles.isEmpty()) {
                            // With the list in descending area, index 0 supplies the high quality
                            // and the last index the low one; a single accepted profile makes both
                            // the same.
                            profileBuffer.setHighProfileForType(type, camcorderProfiles.get(0).quality);
                            profileBuffer.setLowProfileForType(type, camcorderProfiles.get(camcorderProfiles.size() - 1).quality);
                        }
                        // Released and nulled for each type, so the next type opens its own
                        // camera.
                        if (camera != null) {
                            camera.release();
                            camera = null;
                        }

                        profileBuffer.saveQueriedProfiles(type, queriedProfiles);
                    }
                }

                // onDefined runs on the worker thread, not on the thread that called
                // profileAllResolutions.
                if (listener != null) {
                    listener.onDefined(profileBuffer);
                }

                if (camera != null) {
                    camera.release();
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Like profileAllResolutions but for one camera, keeping only frames no wider than
     * DESIRED_HIGH_RESOLUTION[0] (720); the widest accepted becomes high, the QUALITY_LOW
     * profile becomes low.
     */
    public static void profileResolutions(final CameraManager.CameraType cameraType, final OnProfileResolutionsListener listener) {
        final ArrayList<CamcorderProfile> camcorderProfiles = new ArrayList<>();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Camera camera = null;
                try {
                    ArrayList<CamcorderProfile> wList = new ArrayList<>();
                    // Unlike profileAllResolutions, profiles with the same frame size are not
                    // merged, so each one is tested.
                    for (int n = 0; n < QUALITIES.length; n++) {
                        if (!CamcorderProfile.hasProfile(n)) continue;
                        CamcorderProfile profile = CamcorderProfile.get(n);
                        wList.add(profile);
                    }

                    Collections.sort(wList, new ReverseResolutionComparator());
                    for (CamcorderProfile p : wList) {
                        Log.d(TAG, "Profile: " + p.videoFrameWidth + ", " + p.videoFrameHeight);
                    }

                    // If Camera.open throws, the outer catch reports it through onError.
                    camera = Camera.open(cameraType.getId());
                    for (CamcorderProfile p : wList) {
                        // For example, 1280x720 is skipped because 1280 > 720, while 720x480 and
                        // 176x144 are tested.
                        if (p.videoFrameWidth <= DESIRED_HIGH_RESOLUTION[0]) {
                            try {
                                /// Test specific profile on this camera
                                CameraManager.testCameraForProfile(camera, ImageFormat.NV21, p);
                                Log.d(TAG, "Accepted " + p.videoFrameWidth + ", " + p.videoFrameHeight);
                                camcorderProfiles.add(p);

                            } catch (RuntimeException re) {
                                // Each rejected profile reports to onError while the loop goes on,
                                // so the listener may see several onError calls followed by
                                // onDefined.
                                if (listener != null) {
                                    listener.onError(re);
                                }
                                re.printStackTrace();
                            }
                        }
                    }

                    // Released before the settings are built, so the finally block only has work
                    // when an exception came earlier.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }

                    // If no accepted profile has quality QUALITY_LOW, or none was accepted, the
                    // lookup gives null and the bit-rate assignment throws into the catch below,
                    // which reports onError instead of onDefined.
                    ProfileSettings lowSettings = getLowProfileFromList(camcorderProfiles);
                    lowSettings.videoSettings.bitRate = LOW_VIDEO_STREAM_BITRATE;
                    lowSettings.audioSettings.bitRate = LOW_AUDIO_STREAM_BITRATE;
                    // High is the accepted profile with the largest area, because the list keeps
                    // the sort order.
                    ProfileSettings highSettings = getHighProfileFromList(camcorderProfiles);

                    highSettings.videoSettings.bitRate = HIGH_VIDEO_STREAM_BITRATE;
                    highSettings.audioSettings.bitRate = HIGH_AUDIO_STREAM_BITRATE;
                    if (listener != null) {
                        listener.onDefined(lowSettings, highSettings);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(e);
                    }
                } finally {
                    // Release the camera if profiling stopped before it was released
                    if (camera != null) {
                        camera.release();
                    }
                }

            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Both helpers label the settings as BACK with index 0, whichever camera was profiled; an
     * empty list gives null.
     */
    private static ProfileSettings getHighProfileFromList(ArrayList<CamcorderProfile> camcorderProfiles) {
        if(camcorderProfiles.isEmpty()) return null;

        CamcorderProfile p = camcorderProfiles.get(0);
        return ProfileSettings.fromProfile(CameraManager.CameraType.BACK, p, 0);
    }

    private static ProfileSettings getLowProfileFromList(ArrayList<CamcorderProfile> camcorderProfiles) {
        if(camcorderProfiles.isEmpty()) return null;

        for (CamcorderProfile p : camcorderProfiles) {
            // QUALITY_LOW is the first entry of QUALITIES; a list without such a profile gives
            // null.
            if (p.quality == CamcorderProfile.QUALITY_LOW) {
                return ProfileSettings.fromProfile(CameraManager.CameraType.BACK, p, 0);
            }
        }

        return null;
    }

    /**
     * Callbacks arrive on the profiling thread.
     */
    public interface OnProfileResolutionsListener {
        void onError(Exception e);

        void onDefined(ProfileSettings low, ProfileSettings high);
    }

    public interface OnProfileAllResolutionsListener {
        void onDefined(ProfileBuffer buffer);
    }

    private static class ReverseResolutionComparator implements Comparator<CamcorderProfile> {
        @Override
        public int compare(CamcorderProfile s1, CamcorderProfile s2) {
            // Compares s2's area with s1's, giving descending order: 1280x720 (921600) sorts ahead
            // of 640x480 (307200). Equal areas compare as 0, and the stable Collections.sort keeps
            // them in query order.
            Integer s2Area = new Integer(s2.videoFrameWidth * s2.videoFrameHeight);
            Integer s1Area = new Integer(s1.videoFrameWidth * s1.videoFrameHeight);
            return s2Area.compareTo(s1Area);
        }
    }
}
