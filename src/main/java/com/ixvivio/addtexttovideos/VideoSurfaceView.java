/*
 * Plays a video file through MediaPlayer into an external OES texture and draws it inside a square
 * area of mSize by mSize units. The constructor reads the size, rotation and duration from the
 * file's metadata, then builds VideoRender, whose constructor places the sprites from those
 * values. That means mSize, mVideoWidth, mVideoHeight and mRotation must be set before it runs. On
 * the GL thread, onSurfaceCreated builds textures, the offscreen framebuffer and the shader
 * programs, hands the player a surface, and prepares and starts playback. From then on,
 * onFrameAvailable raises a flag that onDrawFrame consumes before drawing according to RenderType
 * and RenderBlurType, while the public setters change the shared sprites and the renderer's
 * fields.
 */
package com.ixvivio.addtexttovideos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import com.ixvivio.addtexttovideos.opengl.Drawable2d;
import com.ixvivio.addtexttovideos.opengl.ScaledDrawable2d;
import com.ixvivio.addtexttovideos.opengl.Sprite2d;
import com.ixvivio.addtexttovideos.opengl.Texture2dProgram;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class VideoSurfaceView extends GLSurfaceView {
    /**
     * Side of the square drawing area; the projection maps 0..mSize on both axes, so sprite sizes
     * and positions use these units.
     */
    private int mSize;
    /**
     * Position in milliseconds that the player seeks to before its first start.
     */
    private int mVideoStartTime;
    /**
     * Render size of mRect captured by the first setScale call while both are zero; later slider
     * values scale from this base.
     */
    private int scaleWidth;
    private int scaleHeight;
    private StringBuilder flipRotateStr = new StringBuilder();
    /**
     * Counts every quarter turn requested; getRotateCount reduces it modulo 4.
     */
    private int rotateCount;
    private VideoRender mRenderer;
    private final ScaledDrawable2d mRectDrawable = new ScaledDrawable2d(Drawable2d.Prefab.RECTANGLE);
    /**
     * Repeating rectangle, used only by mRectBackground to tile the pattern bitmap.
     */
    private final ScaledDrawable2d mRectDrawableRepeat = new ScaledDrawable2d(Drawable2d.Prefab.RECTANGLE_REPEAT);
    /**
     * mRect and mRectCrop both draw the video texture: mRect fitted inside the square, mRectCrop
     * enlarged to cover it.
     */
    private final Sprite2d mRect = new Sprite2d(mRectDrawable);
    private final Sprite2d mRectBackground = new Sprite2d(mRectDrawableRepeat);
    private final Sprite2d mRectBlur1 = new Sprite2d(mRectDrawable);
    private final Sprite2d mRectBlur2 = new Sprite2d(mRectDrawable);
    private final Sprite2d mRectCrop = new Sprite2d(mRectDrawable);
    private Texture2dProgram mTexProgramExt;
    private Texture2dProgram mTexProgram2d;
    private Texture2dProgram mTexBlur1Program;
    private Texture2dProgram       mTexBlur2Program;
    /**
     * Filled by Matrix.orthoM in onSurfaceCreated and shared by every draw call.
     */
    private float[] mDisplayProjectionMatrix = new float[16];
    /**
     * Hold the metadata size until the VideoRender constructor replaces them with the absolute
     * rendered size of mRect.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer;
    /**
     * NORMAL draws the fitted video on a clear background, CROP draws the covering one, and BLUR
     * draws the fitted video over a background chosen by RenderBlurType.
     */
    enum RenderType{
        NORMAL(0),
        BLUR(1),
        CROP(2);
        private final int value;
        private RenderType(int value) {
            this.value = value;
        }

        /**
         * Returns the integer code given to each constant.
         */
        public int getValue() {
            return value;
        }
    }
    /**
     * Picks the BLUR-mode background: the blurred cropped video, a flat colour from rgb, or the
     * tiled bitmap.
     */
    enum RenderBlurType{
        BLUR(0),
        COLOR(1),
        PATTERN(2);
        private final int value;
        private RenderBlurType(int value) {
            this.value = value;
        }

        /**
         * Returns the integer code given to each constant.
         */
        public int getValue() {
            return value;
        }
    }
    /**
     * Rotation in degrees read from the metadata; it stays 0 when the key is absent.
     */
    private int mRotation;
    /**
     * Draws on the GLSurfaceView render thread and is also the listener for new video frames from
     * its SurfaceTexture.
     */
    private class VideoRender implements Renderer, SurfaceTexture.OnFrameAvailableListener {

        private int mFramebuffer;
        private int mOffscreenTexture;
        private int mDepthBuffer;
        /**
         * External OES texture that the SurfaceTexture fills with decoded frames.
         */
        private int mTextureID;
        private int mTextureBackgroundID;
        private String TAG = "VideoRender";
        private SurfaceTexture mSurface;
        /**
         * Set by setBackgroundBitmap and cleared by updateTexture, so the bitmap upload waits for
         * the GL thread, where the context is current.
         */
        private boolean isUpdateTexture = false;
        /**
         * Divisor for the blur program's viewport size; for example, mSize 1080 gives 135.
         */
        private static final int BLUR_SCALE = 8;
        /**
         * Guarded by this renderer's monitor: onFrameAvailable sets it and onDrawFrame clears it.
         */
        private boolean updateSurface = false;
        private Bitmap bitmap;
        /**
         * Packed colour whose red, green and blue parts become the clear colour in COLOR mode.
         */
        private int rgb;
        private RenderType renderType;
        private RenderBlurType renderBlurType;

        /**
         * Turns the centre a quarter around the square's middle, (x, y) to (y, mSize - x); for
         * example, with mSize 1000, (300, 500) becomes (500, 700). mRectCrop only turns, so it
         * stays where it is.
         */
        void rotate(){
            mRect.setPosition(mRect.getPositionY(),mSize-mRect.getPositionX());
            mRect.setRotation(mRect.getRotation() - 90);
            mRectCrop.setRotation(mRectCrop.getRotation() - 90);
        }
        /**
         * Mirrors the video across the vertical screen axis and reflects its centre x about the
         * middle. When the rotation reads exactly 90 or 270, the sprite's local y axis lies along
         * the screen's x, so y is negated instead of x.
         */
        void flip(){
            float rotation = mRect.getRotation();
            if(rotation == 90 || rotation == 270){
                mRect.setScale(mRect.getScaleX(),-mRect.getScaleY());
                mRect.setPosition(mSize - mRect.getPositionX(),mRect.getPositionY());

                mRectCrop.setScale(mRectCrop.getScaleX(),-mRectCrop.getScaleY());
            }else{
                mRect.setScale(-mRect.getScaleX(),mRect.getScaleY());
                mRect.setPosition(mSize - mRect.getPositionX(),mRect.getPositionY());

                mRectCrop.setScale(-mRectCrop.getScaleX(),mRectCrop.getScaleY());
            }

        }
        /**
         * Maps a slider value to a size where 50 fits the video inside the square. In the
         * non-square cases, 100 multiplies both sides by the long-to-short ratio, and 0 gives
         * zero. Example: base 540 by 1080 with mSize 1080 gives 540 by 1080 at 50, and scale 2
         * (1080 by 2160) at 100.
         */
        void setScale(int progress) {
            if(scaleWidth ==0 && scaleHeight == 0){
                scaleWidth = mRect.getRenderWidth();
                scaleHeight = mRect.getRenderHeight();
            }
            float minimum;
            float maximum;
            float scale;
            int mul = scaleHeight * scaleWidth;
            // plus is -1 when exactly one captured size is negative, which keeps a mirrored axis
            // in the computed pair.
            int plus = 1;
            if(mul < 0){
                plus = -1;
            }
            if(Math.abs(scaleHeight) > Math.abs(scaleWidth)){
                minimum = scaleWidth * ((float) mSize/scaleHeight)*plus;
                maximum = mSize*plus;
                scale = (progress-50)*((Math.abs((float)scaleHeight/scaleWidth) - 1) / 50) + 1;
            }else if(Math.abs(scaleHeight) >= Math.abs(scaleWidth)){
                minimum = mSize*plus;
                maximum = mSize*plus;
                scale = progress / 100f + 0.5f;
            }else{
                minimum = mSize*plus;
                maximum = plus*(scaleHeight* ((float) mSize/scaleWidth));
                scale = (progress-50)*((Math.abs((float)scaleWidth/scaleHeight) - 1) / 50) + 1;
            }
            float rotation = mRect.getRotation();
            // At 90 or 270 degrees the sprite's axes are swapped on screen, so the two sizes are
            // exchanged.
            if(rotation ==0 || rotation ==180){
                mRect.setScale(minimum * scale, maximum * scale);
            }else{
                mRect.setScale(maximum * scale, minimum * scale);
            }

        }
        /**
         * Fitted and cropped sizes come from the long side. A 1080 by 1920 video with mSize 1080
         * gives mRect 607.5 by 1080 and mRectCrop 1080 by 1920. The metadata rotation is undone by
         * rotating the opposite way.
         */
        VideoRender() {
            if(mVideoHeight > mVideoWidth) {
                mRect.setScale(mVideoWidth * ((float) mSize / mVideoHeight), mSize);
                mRectCrop.setScale(mSize, mVideoHeight * ((float) mSize / mVideoWidth));
            }else{
                mRect.setScale(mSize, mVideoHeight * ((float) mSize / mVideoWidth));
                mRectCrop.setScale(mVideoWidth * ((float) mSize / mVideoHeight), mSize);
            }
            mRect.setPosition(mSize / 2, mSize / 2);
            mRect.setRotation(-mRotation);

            mVideoWidth = Math.abs(mRect.getRenderWidth());
            mVideoHeight = Math.abs(mRect.getRenderHeight());

            // The negative y scale mirrors the offscreen texture vertically when it is drawn back
            // to the screen.
            mRectBlur1.setScale(mSize, -mSize);
            mRectBlur1.setPosition(mSize / 2, mSize / 2);
            mRectBlur1.setRotation(0);

            mRectBlur2.setScale(mSize, -mSize);
            mRectBlur2.setPosition(mSize / 2, mSize / 2);
            mRectBlur2.setRotation(0);

            mRectCrop.setPosition(mSize / 2, mSize / 2);
            mRectCrop.setRotation(-mRotation);

            mRectBackground.setScale(mSize, mSize);
            mRectBackground.setPosition(mSize / 2, mSize / 2);
            mRectBackground.setRotation(0);

        }

        /**
         * Only stores the bitmap; the upload happens in onDrawFrame, on the GL thread.
         */
        void setBackgroundBitmap(Bitmap bitmap){
            this.bitmap = bitmap;
            isUpdateTexture = true;
        }

        private void updateTexture(){
            if(isUpdateTexture){
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBackgroundID);
                // Uploads the bitmap into level 0 of the background texture, with its own size and
                // format.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                isUpdateTexture = false;
            }
        }
        @Override
        public void onDrawFrame(GL10 gl) {
            // updateTexImage latches the newest decoded frame; it must run here, where the GL
            // context is current, under the same lock that onFrameAvailable takes.
            synchronized (this) {
                if (updateSurface) {
                    mSurface.updateTexImage();
                    updateSurface = false;
                }
            }
            if(renderType == RenderType.BLUR && renderBlurType == RenderBlurType.COLOR) {
                GLES20.glClearColor((float) Color.red(rgb) / 255, (float) Color.green(rgb) / 255, (float) Color.blue(rgb) / 255, 1);
            }else{
                GLES20.glClearColor(0, 0, 0, 0);
            }
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            if(renderType == RenderType.BLUR){
                if(renderBlurType == RenderBlurType.BLUR){
                    // Draws the covering video into the offscreen texture at full size, then
                    // switches back to the screen. The blur program reads that texture through a
                    // viewport shrunk by BLUR_SCALE, and the fitted video is drawn on top of it.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
                    GLES20.glViewport(0, 0, mSize, mSize);
                    mRectCrop.draw(mTexProgramExt, mDisplayProjectionMatrix);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    mTexBlur1Program.setViewPortSize(mSize / BLUR_SCALE, mSize / BLUR_SCALE);
                    mRectBlur1.draw(mTexBlur1Program,mDisplayProjectionMatrix);
                }else if(renderBlurType == RenderBlurType.PATTERN){
                    updateTexture();
                    mRectBackground.draw(mTexProgram2d,mDisplayProjectionMatrix);
                }
                mRect.draw(mTexProgramExt,mDisplayProjectionMatrix);
            }else if(renderType == RenderType.NORMAL) {
                mRect.draw(mTexProgramExt, mDisplayProjectionMatrix);
            }else if(renderType == RenderType.CROP){
                mRectCrop.draw(mTexProgramExt,mDisplayProjectionMatrix);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The external texture needs its filters set here, because the SurfaceTexture created
            // below writes into it.
            int textures[] = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
            checkGlError("glBindTexture mTextureID");

            // Nearest filtering when minifying
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // Linear interpolation when magnifying
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            GLES20.glGenTextures(1, textures, 0);
            mTextureBackgroundID = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBackgroundID);
            checkGlError("glBindTexture mTextureBackgroundID");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // Both sides are mSize, so the offscreen copy matches the square area.
            prepareFramebuffer(mSize,mSize);

            // Maps x and y from 0..mSize to the viewport, so sprite units equal the square's
            // units.
            Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, mSize, 0, mSize, -1, 1);

            mTexProgramExt = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            mTexProgram2d = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
            mTexBlur1Program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BLUR_2D);
            mTexBlur2Program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BLUR_2D);

            mRect.setTexture(mTextureID);
            mRectBackground.setTexture(mTextureBackgroundID);
            // The blur sprites sample the framebuffer's colour texture filled in BLUR mode.
            mRectBlur1.setTexture(mOffscreenTexture);
            mRectBlur2.setTexture(mOffscreenTexture);
            mRectCrop.setTexture(mTextureID);

            SurfaceTexture oldSurface = mSurface;
            mSurface = new SurfaceTexture(mTextureID);
            mSurface.setOnFrameAvailableListener(this);

            Surface surface = new Surface(mSurface);
            // The player decodes into the SurfaceTexture; each new frame then triggers
            // onFrameAvailable.
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            surface.release();

            // A new GL context (the view resumed after a pause) calls this again: the player,
            // prepared the first time, only moves to the new surface and keeps its state.
            if (oldSurface != null) {
                oldSurface.release();
                return;
            }

            try {
                // prepare is synchronous, so it blocks the GL thread until the file is ready.
                mMediaPlayer.prepare();
            } catch (IOException t) {
                // An unreadable video leaves the player unprepared, with nothing to seek or start.
                t.printStackTrace();
                return;
            }

            synchronized(this) {
                // Drops any frame flag raised before the seek, so the next latch follows playback
                // from the start time.
                updateSurface = false;
            }

            mMediaPlayer.seekTo(mVideoStartTime);
            mMediaPlayer.start();
        }

        /**
         * Called as frames arrive, possibly off the GL thread, so it only sets the flag under the
         * shared lock.
         */
        @Override
        synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            updateSurface = true;
        }

        /**
         * Builds an RGBA texture and a framebuffer that renders into it; it throws when GLES does
         * not report the framebuffer complete.
         */
        private void prepareFramebuffer(int width, int height) {

            checkGlError("prepareFramebuffer start");

            int[] values = new int[1];

            // Create a texture object and bind it.  This will be the color buffer.
            GLES20.glGenTextures(1, values, 0);
            checkGlError("glGenTextures");
            mOffscreenTexture = values[0];   // expected > 0
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffscreenTexture);
            checkGlError("glBindTexture " + mOffscreenTexture);

            // Create texture storage.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            // Set parameters.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameter");

            // Create framebuffer object and bind it.
            GLES20.glGenFramebuffers(1, values, 0);
            checkGlError("glGenFramebuffers");
            mFramebuffer = values[0];    // expected > 0
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
            checkGlError("glBindFramebuffer " + mFramebuffer);

            // Create a depth buffer and bind it.
            GLES20.glGenRenderbuffers(1, values, 0);
            checkGlError("glGenRenderbuffers");
            mDepthBuffer = values[0];    // expected > 0
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBuffer);
            checkGlError("glBindRenderbuffer " + mDepthBuffer);

            // Attach the texture (color buffer) to the framebuffer object.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mOffscreenTexture, 0);
            checkGlError("glFramebufferTexture2D");

            // See if GLES is happy with all this.
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer not complete, status=" + status);
            }

            // Switch back to the default framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            checkGlError("prepareFramebuffer done");
        }

        /**
         * Throws on the first pending error, so the loop body runs at most once.
         */
        private void checkGlError(String op) {
            int error;
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                throw new RuntimeException(op + ": glError " + error);
            }
        }

    }
    private long mDuration;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public PointF getVideoScale(){
        // Returns mRect's current scale, which includes any negative sign left by flips.
        return new PointF(mRect.getScaleX(),mRect.getScaleY());
    }
    public int getRotateCount(){
        // Values 0 to 3: the number of quarter turns left after whole circles.
        return rotateCount % 4;
    }

    public String getFlipRotateStr() {
        // Holds one filter per rotate or flip, in call order, each with a leading comma.
        return flipRotateStr.toString();
    }

    public void setPosition(float x,float y){
        // Moves the fitted video's centre, in square units.
        mRect.setPosition(x,y);
    }
    public PointF getPosition(){
        return new PointF(mRect.getPositionX(),mRect.getPositionY());
    }
    public void setRenderType(RenderType renderType){
        // The renderer reads this field on its next frame; no redraw is requested here.
        mRenderer.renderType = renderType;
    }
    public void setRenderBlurType(RenderBlurType renderBlurType){
        mRenderer.renderBlurType = renderBlurType;
    }
    public RenderType getRenderType(){
        return mRenderer.renderType;
    }
    public RenderBlurType getRenderBlurType(){
        return mRenderer.renderBlurType;
    }
    public void alignCenter(){
        // Integer division: with an odd mSize, the centre lands half a unit short.
        mRect.setPosition(mSize / 2, mSize / 2);
    }
    /**
     * Turns the video a quarter clockwise. flipRotateStr keeps each turn and flip, in order, as
     * the FFmpeg filters that repeat them.
     */
    public void rotate(){
        mRenderer.rotate();
        rotateCount++;
        flipRotateStr.append(",transpose=1");
    }
    public void flip(){
        mRenderer.flip();
        // Records the mirror after the renderer applies it, keeping the filter string in step with
        // the screen.
        flipRotateStr.append(",hflip");
    }
    public void setScale(int progress){
        // Expects the slider's 0..100 range described in VideoRender.setScale.
        mRenderer.setScale(progress);
    }
    public void setRgb(int rgb){
        mRenderer.rgb = rgb;
    }
    public int getRgb(){
        return mRenderer.rgb;
    }
    public void setBackgroundBitmap(Bitmap bitmap){
        mRenderer.setBackgroundBitmap(bitmap);
    }
    /**
     * Sets mSize, the start time, the player source and the metadata before building VideoRender,
     * whose constructor reads them all.
     */
    public VideoSurfaceView(Context context, int size, Uri uri,int startTime) {
        super(context);

        // GLES 2.0, falling back to 3.0
        try {
            this.setEGLContextClientVersion(2);
        }catch (Exception e){
            this.setEGLContextClientVersion(3);
        }
        mVideoStartTime = startTime;

        mSize = size;
        mMediaPlayer = new MediaPlayer();
        try {
            // A failed setDataSource only prints the error; prepare in onSurfaceCreated then runs
            // on a player without a source.
            mMediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);

        mVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        mVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (rotation != null) {
            mRotation = Integer.parseInt(rotation);
        }
        // The original sizes describe the video as displayed: for a stored 1920 by 1080 clip with
        // rotation 90, they become 1080 by 1920.
        if (mRotation == 90 || mRotation == 270) {
            mOrigVideoWidth = mVideoHeight;
            mOrigVideoHeight = mVideoWidth;
        } else {
            mOrigVideoWidth = mVideoWidth;
            mOrigVideoHeight = mVideoHeight;
        }

        // Duration is in milliseconds, as the metadata reports it.
        mDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mRenderer = new VideoRender();
        // New views start in BLUR mode with the blurred-video background.
        mRenderer.renderType = RenderType.BLUR;
        mRenderer.renderBlurType = RenderBlurType.BLUR;
        // setRenderer starts the render thread, so renderer fields must be set before this call.
        setRenderer(mRenderer);
    }


    public long getDuration(){
        return mDuration;
    }
    public Sprite2d getRectangle(){
        return mRect;
    }
    public Sprite2d getRectangleCrop(){
        return mRectCrop;
    }
    public MediaPlayer getMediaPlayer(){
        return mMediaPlayer;
    }

    /**
     * Returns the displayed-orientation width, set in the constructor from the rotation.
     */
    public float getOriginalVideoWidth() {
        return mOrigVideoWidth;
    }

    public float getOriginalVideoHeight() {
        return mOrigVideoHeight;
    }

    /**
     * Written once in the constructor and read by the getters above.
     */
    private int mOrigVideoWidth;
    private int mOrigVideoHeight;
}
