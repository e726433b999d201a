package com.evtelix.mobile.stream.codec.video;

import com.evtelix.mobile.stream.codec.MediaEncoder;
import com.evtelix.mobile.stream.transport.PacketWrapper;

/**
 * Base of the video encoders, which take their frames from the camera manager's preview.
 */
public abstract class VideoEncoder extends MediaEncoder {

    /**
     * Kept for subclasses, which take their frames from its preview.
     */
    protected final CameraManager mCameraManager;

    public VideoEncoder(CameraManager cameraManager, PacketWrapper<?> wrapper) {
        super(wrapper);
        mCameraManager = cameraManager;
    }
}
