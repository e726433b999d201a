/*
 * Holds a fixed full-viewport quad and its texture coordinates in native-order direct buffers, and
 * draws them through a shared ExternalTextureProgram as a four-vertex triangle strip.
 */
package com.evtelix.mobile.stream.ui.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle covering the whole viewport, drawn with an external texture.
 */
public class FullFrameRect {

    /**
     * Clip-space corners in strip order (bottom-left, bottom-right, top-left, top-right) form two
     * triangles covering -1..1 on both axes.
     */
    private static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Each texture coordinate pairs with the vertex at the same index, mapping the 0..1 texture
     * square onto the quad before texMatrix is applied.
     */
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer mVertices = createFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoords = createFloatBuffer(TEX_COORDS);
    private final ExternalTextureProgram mProgram;

    public FullFrameRect(ExternalTextureProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Draws the texture over the viewport, its coordinates transformed by texMatrix (the
     * SurfaceTexture's transform).
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        // The vertex count is 8 floats / 2 per vertex = 4.
        mProgram.draw(mVertices, mTexCoords, VERTICES.length / 2, textureId, texMatrix);
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        // GL reads vertex data from direct, native-order memory, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(coords);
        // Rewound after put so GL reads from the first value.
        buffer.position(0);
        return buffer;
    }
}
