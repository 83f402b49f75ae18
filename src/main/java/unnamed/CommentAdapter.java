/*
 * A RecyclerView adapter for YoutubeComment rows in which a null list entry stands for a loading
 * row. getItemViewType maps null entries to the loading type, onCreateViewHolder inflates the
 * matching layout, and binding fills only comment holders, with the name, the text, the relative
 * date and the author image. setComments replaces the whole list and redraws every row.
 * addComments appends to the current list and notifies only the inserted range, so rows already
 * shown stay in place.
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

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type ids only need to differ from each other, because onCreateViewHolder compares
     * the id it receives against the loading one.
     */
    private final int viewTypeItem = 0, viewTypeLoading = 1;

    private Context context;
    private ArrayList<YoutubeComment> comments = new ArrayList<YoutubeComment>();

    public CommentAdapter(Context context) {
        this.context = context;
    }

    public void setComments(ArrayList<YoutubeComment> comments) {
        // A null list makes getItemCount return 0, but addComments and getItemViewType need a
        // non-null list.
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void addComments(ArrayList<YoutubeComment> newComments) {
        // The list passed to setComments is appended to in place. For example, with 20 comments
        // and 10 new ones, start is 20 and rows 20 to 29 are announced as inserted.
        int start = comments.size();
        comments.addAll(newComments);
        notifyItemRangeInserted(start, newComments.size());
    }

    @Override
    public int getItemCount() {
        return (comments == null) ? 0 : comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position whose entry is null gets the loading layout instead of a comment row.
        return (comments.get(position) == null) ? viewTypeLoading : viewTypeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeLoading) {
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.layout_loading_item, parent, false));
        }
        return new CommentViewHolder(LayoutInflater.from(context).inflate(
                R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        // Loading holders have nothing to bind, so they are skipped.
        if (rawHolder instanceof CommentViewHolder) {
            CommentViewHolder holder = (CommentViewHolder) rawHolder;
            YoutubeComment comment = comments.get(position);
            holder.nameView.setText(comment.getUserName());
            holder.commentView.setText(comment.getComment());
            holder.dateView.setText(AppUtils.formatTimeAgo(comment.getPublishedDate()));
            try {
                ImageLoader.with(context).load(comment.getAuthorImageUrl())
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(holder.authorImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView authorImage;
        TextView nameView;
        TextView commentView;
        TextView dateView;

        public CommentViewHolder(View root) {
            super(root);
            authorImage = (ImageView) root.findViewById(R.id.img_author);
            nameView = (TextView) root.findViewById(R.id.txt_author_name);
            commentView = (TextView) root.findViewById(R.id.txt_comment);
            dateView = (TextView) root.findViewById(R.id.txt_comment_date);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View root) {
            super(root);
        }
    }
}
