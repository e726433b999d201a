/*
 * Encodes camera frames to H.264 by drawing them with OpenGL ES into a MediaCodec input surface.
 * encode() sizes the stream to match the view's orientation, then configures and starts the codec.
 * It wraps the codec's input surface in a WindowSurface on the camera manager's EGL core,
 * registers for draw callbacks and starts the packet wrapper. After that, each onDrawFrame call
 * renders the camera texture into the encoder surface and swaps it to submit a timed frame. stop()
 * unregisters the callback before releasing the surface and the base encoder state.
 */
package com.evtelix.mobile.stream.codec.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceView;

import com.evtelix.mobile.stream.codec.MediaCodecBuffer;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.transport.PacketWrapper;
import com.evtelix.mobile.stream.ui.gles.FullFrameRect;
import com.evtelix.mobile.stream.ui.gles.WindowSurface;

import java.io.IOException;

public class TextureViewEncoder extends VideoEncoder implements CameraManager.DrawTextureListener {
    private VideoSettings mVideoSettings;

    private Surface mInputSurface;
    private WindowSurface mEncoderSurface;

    private int mVideoWidth;
    private int mVideoHeight;

    public TextureViewEncoder(CameraManager cameraManager, PacketWrapper wrapper) {
        super(cameraManager, wrapper);
    }

    @Override
    public void encode() {
        mVideoSettings = getWrapper().getEncodingContext().encodeSession.getVideoSettings();

        SurfaceView view = mCameraManager.getSurfaceView();
        if (view == null || view.getHolder() == null) {
            throw new RuntimeException("Invalid surface from cameraManager");
        }

        int screenWidth = view.getWidth();
        int screenHeight = view.getHeight();
        // A view taller than it is wide swaps the settings' dimensions: 640x480 settings on a
        // 1080x1920 view encode at 480x640.
        if (screenHeight > screenWidth) {
            /// PORTRAIT ORIENTATION
            mVideoWidth = mVideoSettings.height;
            mVideoHeight = mVideoSettings.width;
        } else {
            /// LANDSCAPE
            mVideoWidth = mVideoSettings.width;
            mVideoHeight = mVideoSettings.height;
        }

        /// Create media encoder
        try {
            // On failure the error goes to handleErrorEvent and encode returns without setting
            // isRunning, so onDrawFrame stays idle.
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            handleErrorEvent(new MediaEncoderException(e));
            return;
        }

        int qualityPct = getWrapper().getEncodingContext().encodeSession.getQualityPct();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);
        // The bit rate is scaled by the session's quality percentage; for example, 1,000,000 at 75
        // gives 750,000.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoSettings.getBitRateForQuality(qualityPct));
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoSettings.frameRate);
        // The surface color format makes the codec take frames from its input surface rather than
        // from byte buffers.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2); // seconds between I frames


        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec requires createInputSurface after configure and before start.
        mInputSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();

        try {
            mEncoderSurface = new WindowSurface(mCameraManager.getEglCore(), mInputSurface, true);
        } catch (CameraManagerException e) {
            e.printStackTrace();
            // stop() releases the input surface only through mEncoderSurface, which is not set.
            mInputSurface.release();
            handleErrorEvent(new MediaEncoderException(e));
            return;
        }

        // Listener registration and the wrapper start come last, after the encoder surface exists,
        // so no frame is drawn before there is a surface for it.
        mCameraManager.setDrawTextureListener(this);
        getWrapper().setMediaCodecBuffer(new MediaCodecBuffer<>(mMediaCodec, this.getClass().getSimpleName()));
        getWrapper().start();
        isRunning = true;
    }

    @Override
    public void onDrawFrame(FullFrameRect frameBufferRect, int outputTexture, float[] frameBufferRectMatrix, long timestamp) {
        // Callbacks that arrive before encode finishes, or after a failed start, are dropped.
        if (!isRunning) {
            return;
        }

        // Making the encoder surface current sends the drawing that follows to the codec's input.
        mEncoderSurface.makeCurrent();

        // The viewport matches the encoder size, so the frame fills the encoded picture whatever
        // size the preview uses.
        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);

        frameBufferRect.drawFrame(outputTexture, frameBufferRectMatrix);

        // Timestamps are made relative to mStartWhen, and swapBuffers then hands the frame to the
        // codec.
        mEncoderSurface.setPresentationTime(timestamp - mStartWhen);
        mEncoderSurface.swapBuffers();
    }

    @Override
    public synchronized void stop() {

        // Unregistering first stops new onDrawFrame calls before the surface they draw into is
        // released.
        if(mCameraManager != null) {
            mCameraManager.setDrawTextureListener(null);
        }

        if(mEncoderSurface != null) {
            mEncoderSurface.release();
        }

        super.stop();
    }
}
