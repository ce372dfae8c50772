/*
 * Backs a RecyclerView grid of picked media followed by one add cell. getItemCount appends the add
 * cell only while fewer than maxCount items exist, and getItemViewType marks the position just
 * past the last media as that cell. Binding wires the add cell to addListener and each image cell
 * to a delete button and an optional item-click listener. Deletes change the list in place and
 * notify the RecyclerView.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.entity.LocalMedia;
import com.tormelia.meetingdemo.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    public LayoutInflater inflater;

    public OnAddClickListener addListener;

    public List<LocalMedia> medias = new ArrayList<>();

    public static final int TYPE_ADD = 1;
    public static final int TYPE_IMAGE = 2;

    /**
     * Cap on shown media; once reached, the add cell disappears.
     */
    public int maxCount = 30;

    /**
     * Only the first position after the media can be the add cell; with 3 media that is position
     * 3.
     */
    private boolean isAddItem(int position) {
        return position == medias.size();
    }

    public ImageGridAdapter(Context context, OnAddClickListener addListener) {
        this.inflater = LayoutInflater.from(context);
        this.addListener = addListener;
    }


    public List<LocalMedia> getMedias() {
        if (medias != null){
            return medias;
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Keeps the caller's list itself, so removals made by the delete button are seen by the caller
     * too.
     */
    public void setMedias(List<LocalMedia> medias) {
        this.medias = medias;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView deleteButton;

        public ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.fiv);
            deleteButton = view.findViewById(R.id.iv_del);
        }
    }

    @Override
    public ImageGridAdapter.ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.gv_filter_image, viewGroup, false);
        ImageViewHolder holder = new ImageViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.image.setImageResource(R.drawable.ic_add_image);
            holder.image.setOnClickListener(v -> {
                addListener.onAddClick();
            });
            holder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v -> {
                // The position is read at click time, not captured at bind time, because earlier
                // deletions shift the later cells.
                int index = holder.getAdapterPosition();
                // 这里有时会返回-1造成数据下标越界
                if (index != RecyclerView.NO_POSITION && medias.size()>index) {

                    medias.remove(index);
                    notifyItemRemoved(index);
                    // Rebinds the cells from the removed position on, so their click handlers and
                    // the add cell track the new positions.
                    notifyItemRangeChanged(index, medias.size());
                }
            });
            // Holders are recycled, so the delete button is shown here after an add cell may have
            // hidden it.
            LocalMedia media = medias.get(position);
            if (media != null && !TextUtils.isEmpty(media.getPath())) {
                String path = media.getPath();
                Glide.with(holder.itemView.getContext())
                        .load(path)
                        .centerCrop()
                        .placeholder(R.color.app_color_f6)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
                // The item-click listener is attached only if set before binding and only for
                // media with a non-empty path.
                if (onItemClickListener != null) {
                    holder.itemView.setOnClickListener(v -> {
                        int index = holder.getAdapterPosition();

                        onItemClickListener.onItemClick(index, v);
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // With 3 media and maxCount 30 this returns 4, the last being the add cell; with 30 media
        // it returns 30 and no add cell is shown.
        return medias.size() < maxCount ? medias.size() + 1 : medias.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isAddItem(position)) {
            return TYPE_ADD;
        } else {
            return TYPE_IMAGE;
        }
    }

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

}
