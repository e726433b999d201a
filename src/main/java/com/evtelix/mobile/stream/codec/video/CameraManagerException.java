package com.evtelix.mobile.stream.codec.video;

/**
 * The camera could not be opened, configured or previewed.
 */
public class CameraManagerException extends Exception {

    public CameraManagerException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure and keeps it as the cause.
     */
    public CameraManagerException(Throwable cause) {
        super(cause);
    }
}
