/*
 * Pairs a saved video's path with its thumbnail for the album grid.
 */
package com.ixvivio.addtexttovideos.model;

import android.graphics.Bitmap;

/** A saved video and its thumbnail, which may be null. */
public class ImgItem {

    /**
     * May be null; the grid then shows a placeholder.
     */
    private Bitmap video_thumb;
    /**
     * Turned into a Uri with Uri.parse when the video is opened.
     */
    private String video_path;

    public Bitmap getVideo_thumb() {
        return video_thumb;
    }

    public void setVideo_thumb(Bitmap video_thumb) {
        this.video_thumb = video_thumb;
    }

    public String getVideo_path() {
        return video_path;
    }

    public void setVideo_path(String video_path) {
        this.video_path = video_path;
    }
}
