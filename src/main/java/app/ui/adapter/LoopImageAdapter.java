package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormelia.meetingdemo.R;

import d.b.g0;

import e.a.a.b;
import app.build.model.DeviceState;
import app.build.model.MediaItem;

import java.util.List;

/**
 * Shows one page of itemsPerPage images from a shared list, repeated endlessly while scrolling.
 */
public class LoopImageAdapter extends RecyclerView.Adapter<LoopImageAdapter.LoopImageViewHolder> {

    public Context context;
    public int page;
    public List<MediaItem> images;
    public int itemsPerPage = 6;

    public LoopImageAdapter(Context context, List<MediaItem> images, int page) {
        this.context = context;
        this.images = images;
        this.page = page;
    }

    @g0
    @Override
    public LoopImageViewHolder onCreateViewHolder(@g0 ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_img_list, parent, false);
        return new LoopImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@g0 LoopImageViewHolder holder, int position) {
        // Positions wrap within the page: page 2 with position 13 gives p 1 and list index 13. The
        // list needs at least (page + 1) * itemsPerPage entries.
        int p = position % itemsPerPage;
        MediaItem image = images.get(page*itemsPerPage+p);
        // 加载图片
        if (image.isPlaceholder()) {
            b.e(context)
                    .a(R.drawable.img_no)
                    .e(R.drawable.load)
                    .a(holder.image);
        } else {
            b.e(context).a(images.get(p + page * itemsPerPage).getPath()).e(R.drawable.load).a(holder.image);
        }

    }

    @Override
    public int getItemCount() {
        // A near-endless count lets the list keep scrolling, and every position is folded back
        // onto the same page.
        return Integer.MAX_VALUE;
    }

    public class LoopImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public LoopImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_img);
            image.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent();
                    // Sends the raw adapter position, not reduced by itemsPerPage. It is -1 if the
                    // holder is no longer bound.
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
