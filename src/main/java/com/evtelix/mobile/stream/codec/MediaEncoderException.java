package com.evtelix.mobile.stream.codec;

/**
 * Raised by the encoders and codec buffers; reported to the session through
 * MediaEncoder.MediaEncoderListener.
 */
public class MediaEncoderException extends Exception {

    public MediaEncoderException(String message) {
        super(message);
    }

    /**
     * getMessage() then returns the cause's toString().
     */
    public MediaEncoderException(Throwable cause) {
        super(cause);
    }
}
