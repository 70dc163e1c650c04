package com.ixvivio.addtexttovideos.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A unit square centred on the origin, drawn as a triangle strip, with its texture coordinates.
 * Texture row 0 lies at the top, so video frames and bitmaps show upright.
 */
public class Drawable2d {

    public enum Prefab {
        /** The texture once over the square. */
        RECTANGLE,
        /** The texture twice across and twice down: a 2 by 2 pattern. */
        RECTANGLE_REPEAT
    }

    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,   // bottom left
            0.5f, -0.5f,    // bottom right
            -0.5f, 0.5f,    // top left
            0.5f, 0.5f,     // top right
    };
    private static final float[] RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
    private static final float[] RECTANGLE_REPEAT_TEX_COORDS = {
            0.0f, 2.0f,
            2.0f, 2.0f,
            0.0f, 0.0f,
            2.0f, 0.0f,
    };

    static final int COORDS_PER_VERTEX = 2;
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;

    final FloatBuffer vertexArray;
    final FloatBuffer texCoordArray;
    final int vertexCount;

    public Drawable2d(Prefab shape) {
        vertexArray = createFloatBuffer(RECTANGLE_COORDS);
        texCoordArray = createFloatBuffer(shape == Prefab.RECTANGLE_REPEAT
                ? RECTANGLE_REPEAT_TEX_COORDS : RECTANGLE_TEX_COORDS);
        vertexCount = RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
