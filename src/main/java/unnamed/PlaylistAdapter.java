/*
 * Shows saved playlists in a ListView-style adapter, one row per PlaylistEntity with its name,
 * count and thumbnail. getView reuses rows through a holder stored in the row's tag, and wires
 * each row's option button to a popup menu. That menu can load the playlist's videos from the
 * VideoRepository built in the constructor and start the player at index 0. It can also pass the
 * playlist to the rename or delete dialogs. Callers supply rows through setItems, which swaps the
 * list and asks for a redraw.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevo.player3.R;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.utils.UnderlinedTextView;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PlaylistEntity> items = new ArrayList<>();
    VideoRepository database;
    /**
     * Keeps the child views of one row so a recycled row skips the findViewById lookups; it is
     * attached to the row with setTag and read back with getTag.
     */
    public class PlaylistItemHolder {

          public ImageView thumbnail;
          public TextView nameView;
          public UnderlinedTextView countView;
          public View optionButton;

      }

    public PlaylistAdapter(Context context){
        this.context = context;
        database = new VideoRepository(context);
    }

    public int getCount() {
           // Yields the list size, so an empty list gives 0 rows.
           return items.size()>0? items.size():0;
     }

    public Object getItem(int i) {
           return items.get(i);
    }

    public long getItemId(int position) {
           return position;
    }

    public View getView(final int position, View view, ViewGroup viewgroup) {
         final PlaylistItemHolder holder;

            // A null view means no recycled row is available, so a new row is inflated and its
            // holder built; otherwise the holder saved in the tag is reused as is.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.item_playlist_created, null);

                holder = new PlaylistItemHolder();

                holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
                holder.nameView = (TextView) view.findViewById( R.id.txt_name);
                holder.countView = (UnderlinedTextView) view.findViewById(R.id.txt_number_video);

                holder.optionButton = view.findViewById(R.id.btn_option);

                view.setTag(holder);

            } else {
                holder = (PlaylistItemHolder) view.getTag();
            }

           final PlaylistEntity playlist = this.getItems().get(position);
           holder.nameView.setText(playlist.getName());
           holder.countView.setText(String.valueOf(playlist.getCount()));
           
           // Only a non-empty image path is loaded; an exception while setting up the load is
           // logged and the row still shows its text.
           if(!TextUtils.isEmpty(playlist.getImage()) && !playlist.getImage().equals("")) {
               try {
                   ImageLoader.with(context).load(playlist.getImage()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumbnail);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           } else {
        	   // Clears the thumbnail because a recycled row may still show the previous
        	   // playlist's image.
        	   holder.thumbnail.setImageBitmap(null);
           }

           // The listener is replaced on every bind so a recycled button opens the menu for the
           // playlist now in this row, not the one it showed before.
           holder.optionButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   showPopupMenu(view, playlist, position);
               }
           });




        return view;
    }


    protected void showPopupMenu(View view, final PlaylistEntity playlist, final int position){
        PopupMenu popupMenu = new PopupMenu(this.context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_playlist_item, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the choice as handled; any id outside these three falls
                // through to false.
                switch (item.getItemId()){
                    case R.id.menu_play_all:
                        // Fetches the playlist's videos from the repository by playlist id and
                        // starts playback at the first one.
                        AppUtils.openPlayerWithList(context, getPlaylistVideos(playlist, position),0);
                        return true;
                    case R.id.menu_rename:
                        PlaylistDialogs.showRenamePlaylistDialog(context, playlist);
                        return true;
                    case R.id.menu_delete:
                        PlaylistDialogs.confirmDeletePlaylist(context, playlist);
                        return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    protected ArrayList<VideoObject> getPlaylistVideos(PlaylistEntity playlist, int position){
        return this.database.getPlaylistVideos(playlist.getPlaylistId());
    }

    public ArrayList<PlaylistEntity> getItems() {
         return items;
    }

    public void setItems(ArrayList<PlaylistEntity> items) {
        // Keeps the caller's list object itself, so later edits to it appear after the next
        // notify.
        this.items = items;
        notifyDataSetChanged();
    }


}
