package com.ixvivio.addtexttovideos.opengl;

/**
 * The square that a sprite scales to its size; each sprite sets its own size through
 * Sprite2d.setScale, so several sprites can share one.
 */
public class ScaledDrawable2d extends Drawable2d {

    public ScaledDrawable2d(Prefab shape) {
        super(shape);
    }
}
