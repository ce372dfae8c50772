/*
 * Shows one page of six images from a shared MediaItem list inside a RecyclerView that reports
 * Integer.MAX_VALUE items, so the page can be scrolled endlessly while cycling through its six
 * slots. Tapping an image broadcasts its raw adapter position.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormelia.meetingdemo.R;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import app.build.model.DeviceState;
import app.build.model.MediaItem;

import java.util.List;

public class LoopImageAdapter extends RecyclerView.Adapter<LoopImageAdapter.LoopImageViewHolder> {

    public Context context;
    public int page;
    public List<MediaItem> images;
    /**
     * Slots per page; the list must hold at least (page + 1) * itemsPerPage entries or binding
     * goes out of range.
     */
    public int itemsPerPage = 6;

    public LoopImageAdapter(Context context, List<MediaItem> images, int page) {
        this.context = context;
        this.images = images;
        this.page = page;
    }

    @NonNull
    @Override
    public LoopImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_img_list, parent, false);
        return new LoopImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoopImageViewHolder holder, int position) {
        // Folds the endless position into a slot: for page 2 and position 15, p is 3 and the item
        // is images[15].
        int p = position % itemsPerPage;
        MediaItem image = images.get(page*itemsPerPage+p);
        // 加载图片
        if (image.isPlaceholder()) {
            Glide.with(context)
                    .load(R.drawable.img_no)
                    .placeholder(R.drawable.load)
                    .into(holder.image);
        } else {
            Glide.with(context).load(images.get(p + page * itemsPerPage).getUrl()).placeholder(R.drawable.load).into(holder.image);
        }

    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    public class LoopImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public LoopImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_img);
            image.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent();
                    // The extra carries the endless adapter position, not the slot or list index,
                    // so receivers must reduce it themselves.
                    intent.putExtra("pic", getAdapterPosition());
                    intent.setAction("com.tormelia.meeting.CLICK");
                    context.sendBroadcast(intent);
                } catch(Exception ex) {
                    DeviceState.log(ex.toString());
                }

            });

        }
    }
}
