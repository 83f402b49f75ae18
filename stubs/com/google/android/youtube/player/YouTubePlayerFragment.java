// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a framework Fragment showing a black player
// area; initialize() reports success with a player that plays nothing but reports loading, start and end.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * developerKey is ignored and success is always reported, unlike the real API, which can report
 * failure, for example when the YouTube app is missing.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final StandInPlayer player = new StandInPlayer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the player view keeps a 16:9 frame of its width
        View view = new View(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, width * 9 / 16);
            }
        };
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
            }
        };
        // like the player service, answer only once the screen is up: after the first layout of the player's view
        if (getView() != null) {
            getView().post(report);
        } else {
            player.handler.post(report);
        }
    }

    @Override
    public void onDestroy() {
        player.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private static class StandInPlayer implements YouTubePlayer {
        /** Every video "plays" for this long, then ends. */
        private static final long VIDEO_LENGTH_MS = 30000;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // No controls of its own to configure.
        }

        @Override
        public void loadVideo(final String videoId) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
            // Every video ends after 30 seconds whatever its real length, and no progress events
            // come in between.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoEnded();
                    }
                }
            }, VIDEO_LENGTH_MS);
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            // The app lays out full screen itself (control flag 8); nothing to change here.
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            // No full-screen button of its own, so no change is ever reported.
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // Draws no controls, so every style looks the same.
        }
    }
}
