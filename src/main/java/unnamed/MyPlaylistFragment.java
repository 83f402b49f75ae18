/*
 * Lists the user's playlists in a ListView and opens VideoByPlaylistIdActivity for a tapped row.
 * initViews first makes sure at least one playlist exists, then builds the adapter, registers a
 * receiver, sets loaded and loads. loadPlaylists empties the list at once, then fills it from
 * PlaylistRepository on a LoadTask, resizing the ListView to its content after each change. The
 * refesh-my-playlist broadcast triggers a reload.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gartevo.player3.R;
import com.gartevo.player3.VideoByPlaylistIdActivity;

import java.util.ArrayList;

public class MyPlaylistFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private ListView listView;
    private PlaylistAdapter adapter;
    private ArrayList<PlaylistEntity> playlists;
    private PlaylistRepository dataSource;

    /**
     * Supplies the next playlist id from a stored counter; the counter is raised after each id it
     * hands out.
     */
    private AppSettings playlistCounter;
    /**
     * False until initViews has run; the public loadPlaylists returns early before that, so it
     * never touches the missing adapter or ListView.
     */
    private boolean loaded;

    @Override
    protected void initViews(View view) {
        dataSource = new PlaylistRepository(activity);
        playlistCounter = new AppSettings(activity);
        // Runs before the first load so that the default playlist appears in the first list shown.
        ensureDefaultPlaylist();

        playlists = new ArrayList<>();
        adapter = new PlaylistAdapter(activity);
        listView = (ListView)view.findViewById(R.id.listview2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerReceivers();
        loaded = true;
        loadPlaylists();
    }

    private void ensureDefaultPlaylist(){
        if (!dataSource.hasPlaylists()){
            // Example: with a stored count of 0, the new playlist gets id 0 with an empty image
            // and a video count of 0, and the counter becomes 1 for the next playlist made this
            // way.
            dataSource.addPlaylist(new PlaylistEntity(playlistCounter.getPlaylistCount(), "My playlist", "", 0));
            playlistCounter.setPlaylistCount(playlistCounter.getPlaylistCount() + 1);
        }
    }

    public void loadPlaylists(){
        if (!loaded){
            return;
        }
        // The list is cleared first, so the ListView shows no rows while the repository is read.
        playlists = new ArrayList<>();
        adapter.setItems(playlists);
        // The ListView height is recomputed from its rows whenever the items change: here for the
        // empty list, and again after the load.
        AppUtils.setListViewHeightToContent(listView);
        // The task is not stored, so overlapping calls each run to completion and whichever
        // finishes last sets the items.
        new LoadTask(activity) {

            @Override
            protected void doInBackground() {
                // Runs on the worker thread and writes the fragment field; onPostExecute reads it
                // on the UI thread.
                playlists = dataSource.getAllPlaylists();

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                adapter.setItems(playlists);
                AppUtils.setListViewHeightToContent(listView);
            }

        }.start();

    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_my_music;
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.refresh.history")) {


            } else if (action.equals("action.it.com.refesh.my.playlist")){
                loadPlaylists();
            } else if (action.equals("action.it.com.reload.bookmark")) {

            } else if (action.equals("action.it.com.download.video.success"))
            {

            } else if (action.equals("action.it.com.remove.file.sus")){


            }
        }
    };

    private void registerReceivers(){
        IntentFilter inf = new IntentFilter();
        inf.addAction("action.it.com.refresh.history");
        inf.addAction("action.it.com.refesh.my.playlist");
        inf.addAction("action.it.com.reload.bookmark");
        inf.addAction("action.it.com.download.video.success");
        inf.addAction("action.it.com.remove.file.sus");
        AppUtils.registerInternalReceiver(getActivity(), receiver, inf);
    }

    @Override public void onDestroy() {
        try {
            getActivity().unregisterReceiver(receiver);

        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The view id is checked, so only clicks from listview2 open a playlist.
        switch (adapterView.getId()){
            case R.id.listview2:
                openPlaylist(position);

                break;
            default:
                break;
        }
    }

    private void openPlaylist(int index){

        // Read from the adapter's items, so the index maps to the row that was tapped.
        int playlistId = adapter.getItems().get(index).getPlaylistId();
        String name = adapter.getItems().get(index).getName();
        Intent intent = new Intent(this.activity, VideoByPlaylistIdActivity.class);
        intent.putExtra("playlistId", playlistId);
        intent.putExtra("playlistName", name);

        startActivity(intent);
    }

}
