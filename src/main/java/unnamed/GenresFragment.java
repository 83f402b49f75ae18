/*
 * Shows music-genre channels in a grid, fetched through YouTubeRepository on a LoadTask. initViews
 * builds the repository, adapter and grid, registers a receiver, sets loaded and then loads.
 * loadChannels cancels any running load, fetches the channels off the UI thread and gives them to
 * the adapter on the UI thread. Tapping a cell starts PlaylistOfChannelActivity with the channel's
 * id and name as extras.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartevo.player3.PlaylistOfChannelActivity;
import com.gartevo.player3.R;

import java.util.ArrayList;

public class GenresFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private ArrayList<ChannelItem> channels;
    private YouTubeRepository dataSource;

    /**
     * False until initViews has run. loadChannels is public and returns early while this is false,
     * so it never touches the adapter before it exists.
     */
    private boolean loaded;
    /**
     * Holds the running load so that the next loadChannels can cancel it before starting another.
     */
    LoadTask loadTask;

    @Override
    protected void initViews(View view) {
        dataSource = new YouTubeRepository(activity);
        adapter = new ChannelAdapter(activity);
        channels = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Three columns by default and four when AppUtils reports a large screen.
        int spanCount = 3;
        if (AppUtils.isLargeScreen(activity)) {
            spanCount = 4;
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter.setOnItemClickListener(new ChannelAdapter.ChannelClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item is read from the adapter's list, so the position maps to the cell the
                // user tapped.
                openChannel(adapter.getChannels().get(position));
            }
        });

        recyclerView.setAdapter(adapter);
        registerReceivers();
        loaded = true;
        loadChannels();

    }

    protected void openChannel(ChannelItem item){
        Intent it = new Intent(getActivity(), PlaylistOfChannelActivity.class);
        // The two extra keys are what the opened activity receives, so renaming them here changes
        // what it gets.
        it.putExtra("channelId", item.getChannelId());
        it.putExtra("channelName", item.getChannelName());
        getActivity().startActivity(it);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_genres;
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    private void registerReceivers(){
        IntentFilter inf = new IntentFilter();
        AppUtils.registerInternalReceiver(getActivity(), receiver, inf);
    }

    @Override public void onDestroy() {
        try {
            // Any failure is only logged, so super.onDestroy always runs.
            getActivity().unregisterReceiver(receiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }


    public void loadChannels(){

        if (!loaded){
            return;
        }
        if (loadTask != null){
            loadTask.cancel();
        }
        // The field is replaced with a new empty list before the task starts; doInBackground then
        // overwrites it with the repository result.
        channels = new ArrayList<>();

        loadTask = new LoadTask(activity) {

            @Override
            protected void doInBackground() {
                // Runs on the worker thread and writes the fragment field directly; onPostExecute
                // reads it back on the UI thread.
                channels = dataSource.getMusicGenreChannels();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Runs only if the task was not cancelled, so a superseded load never replaces the
                // newer channels.
                adapter.setChannels(channels);
            }

        };
        loadTask.start();

    }

}
