/*
 * Compiles one of three fragment shaders against a shared vertex shader and draws a Drawable2d as
 * a textured triangle strip. The constructor links the program and looks up every uniform and
 * attribute location once; draw then binds the program, texture, matrix and vertex arrays for a
 * single call and unbinds them afterwards. Sprite2d.draw is the caller, passing projection times
 * model matrix. Every method here issues GLES20 calls, so each needs a GL ES 2 context current on
 * the calling thread. For the blur type, setViewPortSize must run before drawing: the steps start
 * at zero, which puts all 25 samples on the same texel and yields an unblurred image.
 */
package com.ixvivio.addtexttovideos.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A GL ES 2 program that draws a textured Drawable2d: from an external (video) texture, from a
 * 2D texture, or from a 2D texture blurred by averaging a 5 by 5 grid of samples one
 * view-port pixel apart.
 */
public class Texture2dProgram {

    /**
     * Picks both the fragment shader and the texture target that draw binds, and these must agree:
     * an external texture bound as GL_TEXTURE_2D does not reach a samplerExternalOES.
     */
    public enum ProgramType {
        TEXTURE_EXT, TEXTURE_2D, TEXTURE_BLUR_2D
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    /**
     * The extension directive has to come before any other statement; samplerExternalOES exists
     * only with GL_OES_EGL_image_external.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Offsets run -2..2 on each axis, giving 25 samples. With a view port 1080 wide the step is
     * about 0.000926, so the outermost samples lie about 0.00185 away in texture coordinates;
     * samples beyond 0..1 follow the texture's wrap mode.
     */
    private static final String FRAGMENT_SHADER_BLUR_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uTexelStep;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * uTexelStep);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / 25.0;\n" +
            "}\n";

    private final int mTextureTarget;
    private final int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    /**
     * Stays -1 for the two plain types, which is what makes draw skip glUniform2f;
     * glGetUniformLocation also returns -1 for a name that is missing.
     */
    private int muTexelStepLoc = -1;
    private float mStepX;
    private float mStepY;

    public Texture2dProgram(ProgramType programType) {
        String fragmentShader;
        switch (programType) {
            case TEXTURE_EXT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragmentShader = FRAGMENT_SHADER_EXT;
                break;
            case TEXTURE_2D:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_2D;
                break;
            // Only TEXTURE_BLUR_2D arrives here. Every branch must assign mTextureTarget, because
            // it is final.
            default:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_BLUR_2D;
                break;
        }
        mProgramHandle = createProgram(VERTEX_SHADER, fragmentShader);
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        // Only the blur shader declares uTexelStep.
        if (programType == ProgramType.TEXTURE_BLUR_2D) {
            muTexelStepLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexelStep");
        }
    }

    /** The blur takes its samples one pixel of a view port of this size apart. */
    public void setViewPortSize(int width, int height) {
        // Float division, so a zero size gives an infinite step instead of throwing.
        mStepX = 1f / width;
        mStepY = 1f / height;
    }

    /**
     * Uniforms are set on the program in use, so glUseProgram has to come before
     * glUniformMatrix4fv and glUniform2f.
     */
    void draw(float[] mvpMatrix, Drawable2d drawable, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // sTexture is never set and so keeps its default of unit 0, which is why GL_TEXTURE0 is
        // made active before binding.
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        if (muTexelStepLoc >= 0) {
            GLES20.glUniform2f(muTexelStepLoc, mStepX, mStepY);
        }
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // The drawable's vertex data is read straight from its client-side buffer on each call,
        // not from a buffer object.
        GLES20.glVertexAttribPointer(maPositionLoc, Drawable2d.COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, Drawable2d.VERTEX_STRIDE, drawable.vertexArray);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        // A stride of 8 bytes is two 4-byte floats, so texture coordinates must be packed tightly
        // as (s, t) pairs.
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, 8, drawable.texCoordArray);
        // For a square, four vertices in a strip make two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount);
        // Disabling the arrays, unbinding the texture and clearing the program leave no state for
        // later GL code to pick up.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On failure the program is deleted before the exception is thrown, so the caller gets no
        // handle to clean up.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means failure; the message gives shaderType as its numeric GL constant.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + shaderType + ": " + log);
        }
        return shader;
    }
}
