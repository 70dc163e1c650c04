package com.ixvivio.addtexttovideos.opengl;

import android.opengl.Matrix;

/**
 * A textured square with a position, a rotation and a scale, in the coordinates of the
 * projection matrix that draw receives. Its model matrix is translate * rotate * scale, so a
 * negative scale mirrors the texture along that local axis.
 */
public class Sprite2d {

    private final Drawable2d mDrawable;
    private int mTextureId = -1;
    private float mAngle;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mPosX;
    private float mPosY;
    private final float[] mModelViewMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    /** Degrees counter-clockwise, kept in [0, 360): -90 is stored as 270. */
    public void setRotation(float angle) {
        angle %= 360f;
        if (angle < 0) {
            angle += 360f;
        }
        mAngle = angle;
    }

    public float getRotation() {
        return mAngle;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /**
     * The width on screen, sign included, in whole units: turned a quarter, the sprite shows its
     * height across.
     */
    public int getRenderWidth() {
        return (int) (isQuarterTurned() ? mScaleY : mScaleX);
    }

    public int getRenderHeight() {
        return (int) (isQuarterTurned() ? mScaleX : mScaleY);
    }

    private boolean isQuarterTurned() {
        return mAngle == 90f || mAngle == 270f;
    }

    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    public float getPositionX() {
        return mPosX;
    }

    public float getPositionY() {
        return mPosY;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(mModelViewMatrix, 0);
        Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0f);
        if (mAngle != 0f) {
            Matrix.rotateM(mModelViewMatrix, 0, mAngle, 0f, 0f, 1f);
        }
        Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1f);
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, mModelViewMatrix, 0);
        program.draw(mScratchMatrix, mDrawable, mTextureId);
    }
}
