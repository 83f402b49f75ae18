/*
 * Lists the videos stored in one local playlist, whose id and name come from the launching
 * intent's extras. onCreate sets up the toolbar, a RecyclerView backed by MyPlaylistVideoAdapter
 * and a broadcast receiver, then calls loadVideos. That method reads the rows from VideoRepository
 * through a LoadTask and hands them to the adapter. A playlist-refresh broadcast triggers a full
 * reload, while download and file-removal broadcasts only redraw the rows. Tapping a row opens the
 * player with the whole shown list, starting at that row.
 */
package com.gartevo.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.gartevo.player3.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.LoadTask;
import unnamed.MyPlaylistVideoAdapter;
import unnamed.VideoRepository;

/*
 * The videos of one of the user's own playlists (Playlists tab).
 */
public class VideoByPlaylistIdActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous listeners and the task can reach it.
     */
    Context context;

    private MyPlaylistVideoAdapter adapter;
    /**
     * Replaced by each load: written in doInBackground and handed to the adapter in onPostExecute.
     */
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    private VideoRepository repository;
    /**
     * Stays 0 when there are no extras or the key is missing.
     */
    private int playlistId;
    /**
     * The load in flight, kept so a newer load can cancel it.
     */
    LoadTask loadTask;

    /*
    Reloads when a playlist changes, refreshes the "Cached" labels
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action changes which videos are in the playlist, so only it reloads from
            // the repository.
            if (action.equals("action.it.com.refesh.my.playlist")) {
                loadVideos();
            } else if (action.equals("action.it.com.download.video.success")) {
                // A download or removal changes only how rows look, so they are redrawn from the
                // data already held.
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.com.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            playlistId = b.getInt("playlistId");
            // The title comes from the extras as well; without extras the activity keeps its
            // default title.
            setTitle(b.getString("playlistName"));
        }

        repository = new VideoRepository(context);
        adapter = new MyPlaylistVideoAdapter(context);
        videos = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter.setOnItemClickListener(new MyPlaylistVideoAdapter.PlaylistItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Passes the adapter's own list, so position indexes exactly what is on screen.
                AppUtils.openPlayerWithList(context, adapter.getVideos(), position);
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until loadVideos shows it for a load.
        progressBar.setVisibility(View.GONE);

        // The receiver is registered before the first load and unregistered in onDestroy.
        registerActionReceiver();
        loadVideos();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.refesh.my.playlist");
        filter.addAction("action.it.com.download.video.success");
        filter.addAction("action.it.com.remove.file.sus");
        AppUtils.registerInternalReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    private void loadVideos() {
        // Cancels any earlier load, so only the latest one is meant to deliver its rows.
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadTask(this) {

            @Override
            protected void doInBackground() {
                // Assigns a new list reference instead of filling the old one.
                videos = repository.getPlaylistVideos(playlistId);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // The playlist id goes to the adapter together with the rows.
                adapter.setVideos(videos, playlistId);
            }
        };
        loadTask.start();
    }
}
