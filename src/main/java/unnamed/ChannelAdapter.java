/*
 * A RecyclerView adapter that shows ChannelItem entries as rows with a name and an image, and
 * reports row taps. setChannels replaces the list and redraws every row, and a null list counts as
 * empty. Each holder looks up its views once and sends a tap, with the row's adapter position, to
 * the listener set through setOnItemClickListener. Images load asynchronously through ImageLoader,
 * with the thumbnail drawable used both while loading and on error.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevo.player3.R;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<ChannelItem> channels;
    /**
     * The holders read this field when a tap happens, so a listener set after rows are bound still
     * gets their taps.
     */
    ChannelClickListener listener;

    public ChannelAdapter(Context context) {
        super();
        this.context = context;
    }

    public ArrayList<ChannelItem> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelItem> channels) {
        // The caller's list is kept by reference, so later changes the caller makes to it need
        // another notify before they show.
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (getChannels() == null) ? 0 : getChannels().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ChannelViewHolder holder = (ChannelViewHolder) rawHolder;
        ChannelItem channel = getChannels().get(position);
        holder.nameView.setText(channel.getChannelName());
        // Any exception while starting the image load is only printed, and the row keeps the name
        // it was already given.
        try {
            ImageLoader.with(context).load(channel.getChannelImage()).placeholder(R.drawable.item_video_img_thumb)
                    .error(R.drawable.item_video_img_thumb).into(holder.imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        public ChannelViewHolder(View root) {
            super(root);
            imageView = (ImageView) root.findViewById(R.id.img_channel);
            nameView = (TextView) root.findViewById(R.id.txt_channel_name);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This can be RecyclerView.NO_POSITION (-1) while the row is being removed or
                    // a layout is pending, and the listener then receives -1.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(ChannelClickListener listener) {
        this.listener = listener;
    }

    public interface ChannelClickListener {
        void onItemClick(View view, int position);
    }
}
