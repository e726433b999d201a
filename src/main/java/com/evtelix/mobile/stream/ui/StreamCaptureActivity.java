/*
 * Capture screen: on create it installs the CamPro transport, applies the capture mode from the
 * intent and anchors the ready-to-stream state to the record button. When the base class asks for
 * device profiling, it profiles audio and video on the preview surface and then re-runs the
 * permission check and stream setup on the main thread. In photo mode each picture is posted to
 * the server's photo upload address on a background thread, and the answer or error text is shown.
 */
package com.evtelix.mobile.stream.ui;

import android.os.Bundle;

import com.evtelix.mobile.server.ServerManager;
import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.net.http.HttpUtils;
import com.evtelix.mobile.stream.net.http.Response;
import com.evtelix.mobile.stream.settings.ProfileBuffer;

import java.util.Arrays;
import java.util.List;

/**
 * The capture screen: streams with the CamPro transport, in the capture mode given by the
 * CaptureMode.KEY extra (video when absent).
 */
public class StreamCaptureActivity extends CapturableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStreamTransport(Bootstrap.buildTransportForEvtelixCamPro(this));

        // A missing extra falls back to VIDEO, while an extra of another type would fail this
        // cast.
        CaptureMode mode = (CaptureMode) getIntent().getSerializableExtra(CaptureMode.KEY);
        configForCaptureMode(mode != null ? mode : CaptureMode.VIDEO);
        setReadyToStreamAnchor(getRecordButton());
    }

    /**
     * On first run the device is profiled; once the profiles are stored the setup runs again.
     */
    @Override
    protected void onDemandProfileDevice(boolean shouldUserDropToSettings) {
        // With false, nothing is profiled and the setup is not re-run from here.
        if (!shouldUserDropToSettings) {
            return;
        }
        EncodeSession<?> session = getStreamTransport().getEncodeSession();
        session.requestAudioVideoProfiles(getSurfaceView(), new EncodeSession.ProfileAudioVideoListener() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onDone(ProfileBuffer result) {
                // The setup goes through runOnUiThread, so it runs on the main thread whichever
                // thread delivers onDone; a profiling error is ignored and then nothing re-runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPermissionsAndConfigStream();
                    }
                });
            }
        });
    }

    @Override
    protected boolean onBuildStreaTransportInstance() {
        return true;
    }

    @Override
    public List<PermissionTypes> getNeededPermissionTypes() {
        return Arrays.asList(PermissionTypes.CAMERA, PermissionTypes.RECORD_AUDIO);
    }

    @Override
    public boolean autoShowConfigurationSheet() {
        return true;
    }

    @Override
    public void onConcludedSessionSetup() {
    }

    @Override
    public void onPreviewStartedMainThread() {
    }

    @Override
    public void onStreamStartedMainThread() {
    }

    @Override
    public void onStreamTerminatedMainThread() {
    }

    @Override
    public void onStreamErrorMainThread(Exception e) {
    }

    @Override
    public void onAuthErrorMainThread(Exception e) {
    }

    /**
     * Photo mode: the picture goes to the server's image upload off the main thread, and the
     * server's answer is shown.
     */
    @Override
    public void onPictureTaken(final byte[] imageData) {
        UiUtils.runOnThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = HttpUtils.sendPost(ServerManager.buildFromParams().getPhotoUploadURI(), imageData);
                    // The server's result text is shown as INFO, and an HttpException's message is
                    // shown as ERROR instead.
                    setInfoText(ScreenMessageType.INFO, response.getResultText(), false);
                } catch (HttpUtils.HttpException e) {
                    setInfoText(ScreenMessageType.ERROR, e.getMessage(), false);
                }
            }
        });
    }
}
