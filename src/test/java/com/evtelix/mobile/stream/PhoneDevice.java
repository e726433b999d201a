package com.evtelix.mobile.stream;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import android.os.Looper;

import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.transport.Packet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, for tests and the README's run: what a device gives the app through its
 * hardware (cameras, camcorder profiles, codecs, a microphone, GPS, battery) and what its user does
 * (grant permissions), configured through Robolectric's shadows.
 */
public final class PhoneDevice {

    /**
     * The fix sendFix gives, so tests can compare it with the coordinates the app sends.
     */
    public static final double LATITUDE = -23.5505;
    public static final double LONGITUDE = -46.6333;

    private PhoneDevice() {
    }

    /** Back camera with 720P, front camera up to 480P; AAC and AVC codecs; a 440 Hz microphone. */
    public static void setUp(Application app) {
        // The back camera is id 0 and gets the 720P profiles. The front camera, id 1, tops out at
        // 480P.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90, true);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, false);

        // Each codec hands its input through unchanged. Input larger than the free output space is
        // cut to fit.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> {
            int n = Math.min(in.remaining(), out.remaining());
            for (int i = 0; i < n; i++) {
                out.put(in.get());
            }
        };
        // Input and output buffer sizes: 4 KiB for audio, 64 KiB for video.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, copy));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));

        ShadowAudioRecord.setSourceProvider(record -> new Tone(record.getSampleRate()));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Sticky, so a receiver registered later still gets the 80% level.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        app.sendStickyBroadcast(battery);
    }

    private static void addCamera(int facing, int orientation, boolean hd) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Ids follow facing, and PhoneCamera.open relies on id 0 being the back camera.
        int id = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1;
        ShadowCamera.addCameraInfo(id, info);

        int[][] sizes = {
                {CamcorderProfile.QUALITY_QCIF, 176, 144},
                {CamcorderProfile.QUALITY_CIF, 352, 288},
                {CamcorderProfile.QUALITY_480P, 720, 480},
                {CamcorderProfile.QUALITY_720P, 1280, 720},
        };
        // The high profile is 720P for an HD camera, else 480P. PhoneCamera.setParameters uses its
        // width as the preview limit: 1280 for the back camera, 720 for the front.
        int[] high = sizes[hd ? 3 : 2];
        addProfile(id, CamcorderProfile.QUALITY_LOW, sizes[0][1], sizes[0][2]);
        addProfile(id, CamcorderProfile.QUALITY_HIGH, high[1], high[2]);
        for (int[] s : sizes) {
            // Only an HD camera gets a 720P profile.
            if (hd || s[0] != CamcorderProfile.QUALITY_720P) {
                addProfile(id, s[0], s[1], s[2]);
            }
        }
    }

    private static void addProfile(int cameraId, int quality, int width, int height) {
        // E.g. 720P gives 1280 × 720 × 4 = 3,686,400 bit/s. Every profile has 30 fps, AAC at 96
        // kbit/s, 44.1 kHz, mono.
        int bitRate = width * height * 4;
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                bitRate, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /** The GPS gives a fix, as the receiver does once it has one. */
    public static void sendFix(Application app) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The window system creates the surface of a SurfaceView, as it does once the view is shown. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls a copy of the callback list, so a callback that registers or removes one doesn't
        // disturb this loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** First run: the phone is profiled and the profiles stored, then the session previews with them. */
    public static <T extends Packet> EncodeSession<T> startPreview(EncodeSession<T> session, Context context) {
        SurfaceView view = new SurfaceView(context);
        boolean[] profiled = new boolean[1];
        // onError is ignored. A failed profiling shows up as the 30 s timeout below.
        session.requestAudioVideoProfiles(view, new EncodeSession.ProfileAudioVideoListener() {
            public void onError(Exception e) {
            }

            public void onDone(ProfileBuffer result) {
                profiled[0] = true;
            }
        });
        if (!runUntil(() -> profiled[0], 30000)) {
            throw new AssertionError("the phone was not profiled");
        }
        session.startPreview(EncodeSession.Mode.VIDEO, view, true);
        return session;
    }

    /** A started encoder for the format, from the phone's codecs. */
    public static MediaCodec encoder(MediaFormat format) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    /** The codec is handed one frame, as its encoder gives it at that presentation time. */
    public static void queue(MediaCodec encoder, byte[] frame, long presentationTimeUs) {
        // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer.
        int index = encoder.dequeueInputBuffer(10000);
        encoder.getInputBuffer(index).put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, presentationTimeUs, 0);
    }

    /**
     * Lets time pass on the main thread (its messages and animations run) while the app's other
     * threads work, until the condition holds; false when it still doesn't after the timeout.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock timeout. Each round advances the main looper 10 ms and sleeps 10 ms, so
        // background threads get real time too. A condition of false just waits out the whole
        // timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A microphone that hears a 440 Hz tone, giving samples at the rate a real one does. */
    private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long sample;

        Tone(int rate) {
            // A rate of zero or less falls back to 44.1 kHz, so next() never divides by zero.
            this.rate = rate > 0 ? rate : 44100;
        }

        private short next() {
            // Amplitude 8000 of 32767. The sample counter carries the phase across reads.
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample++) / rate));
        }

        private void pace(int samples, boolean blocking) {
            if (blocking) {
                try {
                    // Sleeps as long as the samples last, e.g. 4410 samples at 44100 Hz take 100
                    // ms, and at least 1 ms.
                    Thread.sleep(Math.max(1, samples * 1000L / rate));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // An odd byte count drops its last byte, so only whole 16-bit samples are written and
            // counted, low byte first.
            size &= ~1;
            for (int i = 0; i < size; i += 2) {
                short s = next();
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
            pace(size / 2, blocking);
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = next();
            }
            pace(size, blocking);
            return size;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            // Same rounding and byte order as readInByteArray. The absolute puts start at index 0
            // and leave the buffer's position unchanged.
            size &= ~1;
            for (int i = 0; i < size; i += 2) {
                short s = next();
                buffer.put(i, (byte) s);
                buffer.put(i + 1, (byte) (s >> 8));
            }
            pace(size / 2, blocking);
            return size;
        }
    }

    /**
     * The phone's cameras over Robolectric's (registered in robolectric.properties): a camera takes
     * preview sizes only up to its own high camcorder profile (a larger one makes setParameters
     * throw, as on a device), the back camera has a torch, and a picture is a small JPEG.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /** The picture the camera takes: a JPEG's start and end markers. */
        public static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

        @RealObject
        private Camera camera;
        private int cameraId;

        @Implementation
        protected static Camera open(int cameraId) {
            // Robolectric opens the camera first. Only then can its shadow take the id that
            // setParameters needs.
            Camera camera = ShadowCamera.open(cameraId);
            ((PhoneCamera) Shadow.extract(camera)).cameraId = cameraId;
            if (cameraId == 0) {
                shadowOf(camera.getParameters()).setSupportedFlashModes(
                        Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            }
            return camera;
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // A preview wider than the camera's high profile fails: over 1280 for id 0, over 720
            // for id 1.
            if (params.getPreviewSize().width > CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH).videoFrameWidth) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback runs, and it gets a copy, so it can't change PICTURE.
            jpeg.onPictureTaken(PICTURE.clone(), camera);
        }
    }
}
