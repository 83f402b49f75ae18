/*
 * When the YouTube player fails to initialize, subclasses get one of two responses: a recoverable
 * error shows the library's error dialog, and any other error shows a toast. When that dialog
 * returns, initialization is retried with the provider that the subclass supplies.
 */
package com.gartevo.player3;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import unnamed.ApiKeyProvider;

public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity
        implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // Request code 1 links this dialog to the retry in onActivityResult.
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = String.format(
                    getString(R.string.error_youtube_fragment_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On a result for request 1, initialization runs again with the provider supplied by the
        // subclass.
        if (requestCode == 1) {
            getPlayerProvider().initialize(ApiKeyProvider.loadApiKey(getApplicationContext()), this);
        }
    }

    protected abstract YouTubePlayer.Provider getPlayerProvider();
}
