/*
 * Plays one video source onto this view's SurfaceTexture. Callers set a data source, an optional
 * listener and a scale type, then call play, which prepares synchronously, fits the picture and
 * starts; stop releases the player. The texture may become ready before or after play. The texture
 * callbacks keep the Surface in a field and attach it to any live player, and play attaches it
 * when it already exists.
 */
package vn.galvalix.youdo.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView that plays one video with a MediaPlayer.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        FIT_CENTER
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    /**
     * Null whenever nothing is playing; play and stop both keep to that rule.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayerListener listener;
    private String dataSource;
    private ScaleType scaleType;
    private Surface surface;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listens to its own texture to learn when a Surface can be made from it.
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) {
        this.dataSource = path;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Prepares the data source, starts it and tells the listener; the end of the video calls
     * onVideoEnd.
     */
    public void play() {
        // Releases any earlier player first, so at most one player exists at a time.
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(dataSource);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onVideoEnd();
                    }
                }
            });
            // A blocking prepare: the caller's thread waits for the source. The video sizes read
            // next are only valid after this call.
            mediaPlayer.prepare();
            fitVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            mediaPlayer.start();
            if (listener != null) {
                listener.onVideoPrepared();
            }
        } catch (Exception e) {
            Log.e("TextureVideoView", "play " + dataSource, e);
            // A bad source or a failed prepare leaves no player behind, and onVideoPrepared is not
            // called.
            stop();
        }
    }

    /**
     * Stops and releases the player; nothing happens when nothing plays.
     */
    public void stop() {
        if (mediaPlayer != null) {
            // The field is cleared before release, so later calls see no player. Removing the
            // completion listener keeps a released player from reaching onVideoEnd.
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.setOnCompletionListener(null);
            player.release();
        }
    }

    /**
     * With FIT_CENTER the whole video is shown inside the view, keeping its aspect ratio.
     */
    private void fitVideo(int videoWidth, int videoHeight) {
        // Skips the fit when the view has not been laid out or the video size is unknown, leaving
        // the texture's default stretch to the view.
        if (scaleType != ScaleType.FIT_CENTER || videoWidth <= 0 || videoHeight <= 0
                || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // The texture stretches the video to fill the view, and these ratios undo that stretch.
        // For a 320x240 video in a 640x640 view, scaleX is 0.5 and scaleY is 0.375, so fit is 0.5.
        // The matrix then scales x by 1 and y by 0.75 about the centre, which leaves a 640x480
        // picture with bars above and below.
        float scaleX = (float) videoWidth / getWidth();
        float scaleY = (float) videoHeight / getHeight();
        float fit = Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX / fit, scaleY / fit, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A Surface is made from the texture as soon as it exists, so a player started earlier can
        // begin drawing.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets TextureView release the texture. Clearing the field keeps a later
        // play from attaching a Surface whose texture is gone.
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
