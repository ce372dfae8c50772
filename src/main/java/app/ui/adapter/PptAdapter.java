/*
 * Fills a list view with PptItem rows, reusing a recycled row unless it is missing or not visible.
 * A selected item gets the selected background, and the label shows the item's path from its
 * twenty-first character on.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelia.meetingdemo.R;

import app.build.model.PptItem;

import java.util.List;

public class PptAdapter extends ArrayAdapter<PptItem> {
    public Context context;
    public int layoutResId;
    public List<PptItem> items;
    public PptAdapter(Context context, int layoutResId, List<PptItem> items) {
        super(context, layoutResId,items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A hidden recycled row is replaced by a new one rather than made visible again.
        if (convertView == null || convertView.getVisibility() != View.VISIBLE) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(layoutResId, null);
        }
        PptItem item = getItem(position);
        // 指定显示的数据
        TextView txt_ppt = convertView.findViewById(R.id.txt_ppt);
        LinearLayout l_ppt = convertView.findViewById(R.id.linear_ppt);
        if(item.isSelected()) {
            l_ppt.setBackgroundResource(R.drawable.table_select);
        } else {
            l_ppt.setBackgroundResource(R.drawable.table_normal);
        }
        // The path must be at least 20 characters long for this to succeed.
        txt_ppt.setText(item.getPath().substring(20, item.getPath().length()));

        return convertView;
    }
}
