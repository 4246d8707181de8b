/*
 * Drives one MediaPlayer held in static fields, along with the path, name and position of what
 * plays, so every instance and every rebuilt fragment view shares it. initViewVars must run first:
 * it finds the panel, title and surface and wires the play, full-screen and close buttons. play
 * releases any old player and prepares a new one asynchronously from a start position.
 * savePlayingPosition and resumePlayback stop and restart it around the surface's life, and close
 * forgets the path.
 */
package com.zalvotec.AnyFileManager.components;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.GFile;

import java.io.IOException;

/**
 * The built-in player: a preview panel at the bottom of the fragment, which can fill the screen.
 * What plays outlives the views, so a rebuilt fragment view resumes it.
 */
public class BeMediaPlayer {
    static MediaPlayer mediaPlayer;
    static String mediaPath, mediaName;
    /**
     * Milliseconds, as MediaPlayer reports them; this is where the next play starts after
     * savePlayingPosition.
     */
    static int mediaPosition;

    final AnyFragment fragment;
    /**
     * Read when the instance is made: a non-null path left by an earlier instance means a preview
     * is still open.
     */
    public boolean isMediaPreviewOn = mediaPath != null, isMediaFullscreen;
    View panel;
    TextView title;
    Toolbar toolbar;
    SurfaceHolder surfaceHolder;
    int previewHeight;

    public BeMediaPlayer(AnyFragment fragment) {
        this.fragment = fragment;
    }

    public void initViewVars(Activity activity, View root, Toolbar toolbar) {
        this.toolbar = toolbar;
        panel = root.findViewById(R.id.media_player);
        title = root.findViewById(R.id.media_title);
        // The panel's height as laid out, restored when leaving full screen.
        previewHeight = panel.getLayoutParams().height;
        ((SurfaceView) root.findViewById(R.id.media_surface)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A player made before the surface existed gets its picture only now.
                if (mediaPlayer != null)
                    mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // The player is not kept without its surface, so its position is saved and it is
                // released; resumePlayback restarts it from there.
                savePlayingPosition();
            }
        });
        final Button play = root.findViewById(R.id.media_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null)
                    return;
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                else
                    mediaPlayer.start();
            }
        });
        root.findViewById(R.id.media_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen(!isMediaFullscreen);
            }
        });
        root.findViewById(R.id.media_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /** Plays the file from its start; a remote file is streamed */
    public void openMediaFile(GFile f, boolean startPlay) {
        play(fragment.getOpenableGFile(f).path, f.name, 0, startPlay);
    }

    void play(String path, String name, final int position, final boolean start) {
        // At most one player exists at a time: the old one is released before a new one is made.
        release();
        mediaPath = path;
        mediaName = name;
        mediaPosition = position;
        isMediaPreviewOn = true;
        panel.setVisibility(View.VISIBLE);
        title.setText(name);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once preparation ends; seekTo is only valid on a prepared player, so the
                // start position is applied here.
                mp.seekTo(position);
                if (start)
                    mp.start();
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null)
                mediaPlayer.setDisplay(surfaceHolder);
            // Prepares without blocking the UI thread, which matters for a streamed remote file;
            // playback starts in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fragment.handleProcessError(e);
        }
    }

    /** Keeps where the playing is and stops it */
    public void savePlayingPosition() {
        if (mediaPlayer != null) {
            mediaPosition = mediaPlayer.getCurrentPosition();
            release();
        }
    }

    /** Plays again what played, from where it was */
    public void resumePlayback() {
        // The argument is evaluated before play releases the player, so a live player gives its
        // current position, e.g. 42000 ms, and a released one gives the saved mediaPosition.
        play(mediaPath, mediaName, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : mediaPosition, true);
    }

    /** The player fills the screen without the toolbar, or goes back to its preview */
    public void toggleFullScreen(boolean on) {
        isMediaFullscreen = on;
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        lp.height = on ? ViewGroup.LayoutParams.MATCH_PARENT : previewHeight;
        panel.setLayoutParams(lp);
        toolbar.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    void close() {
        release();
        // Clearing the path keeps a later instance from showing the preview again.
        mediaPath = null;
        isMediaPreviewOn = false;
        // Leaves full screen first so the toolbar is shown again before the panel hides.
        toggleFullScreen(false);
        panel.setVisibility(View.GONE);
    }

    static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
