/*
 * Fills a list view with TableItem rows showing each table's name and IP address. The selected
 * flag switches both the row background and the device icon between their selected and normal
 * drawables, so a selected row is marked twice over. Recycled rows are reused unless they are
 * missing or not visible.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelia.meetingdemo.R;

import app.build.model.TableItem;

import java.util.List;

public class TableInfoAdapter extends ArrayAdapter<TableItem> {
    public Context context;
    public int layoutResId;

    public TableInfoAdapter(Context context, int layoutResId, List<TableItem> tables) {
        // The list goes only to ArrayAdapter, which getItem reads from, so changes the caller
        // makes to it show after notifyDataSetChanged.
        super(context, layoutResId,tables);
        this.layoutResId = layoutResId;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getVisibility() != View.VISIBLE) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(layoutResId, null);
        }
        TableItem table = getItem(position);
        LinearLayout table_info = convertView.findViewById(R.id.linear_table_info);
        ImageView img_table = convertView.findViewById(R.id.img_table);
        TextView text_table_name = convertView.findViewById(R.id.text_table_name);
        TextView text_table_ip = convertView.findViewById(R.id.text_table_ip);
        text_table_ip.setText(table.getIp());
        text_table_name.setText(table.getName());
        // Both branches set background and icon, so a recycled row never keeps the look of the row
        // it showed before.
        if(table.isSelected()) {
            table_info.setBackgroundResource(R.drawable.table_select);
            img_table.setImageResource(R.drawable.icon_device_list_selected);
        } else {
            table_info.setBackgroundResource(R.drawable.table_normal);
            img_table.setImageResource(R.drawable.icon_device_list_normal);
        }

        return convertView;
    }
}
