// Stand-in for the YouTube Android Player API's YouTubePlayer, under the (partly short) names the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Sets the full-screen control flags (8 = the app lays out full screen itself). */
    void a(int controlFlags);

    /** Loads and plays the video. */
    void a(String videoId);

    /** Enters or leaves full screen. */
    void a(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStyle(PlayerStyle style);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        /** The video starts loading. */
        void a();

        void onLoaded(String videoId);

        /** An ad starts. */
        void b();

        /** The video starts. */
        void c();

        /** The video ends. */
        void d();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        /** Playing. */
        void a();

        /** Paused. */
        void b();

        /** Stopped. */
        void c();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum PlayerStyle {
        DEFAULT
    }

    enum ErrorReason {
    }
}
