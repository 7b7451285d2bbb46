/*
 * Binds menu rows from maps in list order: an Integer drawable id under "image", text under
 * "iconName" and an Integer drawable id under "iconx". Values are cast when a row is bound, so a
 * map lacking an id or holding another type fails at that point rather than when the list is
 * built.
 */
package com.seltarix.icm.csdlxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

import java.util.List;
import java.util.Map;

/**
 * 卡片设置菜单列表：每项有图标(image)、名称(iconName)和右侧箭头(iconx)
 */
public class CardModifyListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; getCount reads its size each time, so edits show after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> list;

    public CardModifyListViewAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled; every field is rewritten on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_modify, parent, false);
        }
        Map<String, Object> map = list.get(position);
        ((ImageView) convertView.findViewById(R.id.card_modify_item_image)).setImageResource((Integer) map.get("image"));
        ((TextView) convertView.findViewById(R.id.card_modify_item_name)).setText((String) map.get("iconName"));
        ((ImageView) convertView.findViewById(R.id.card_modify_item_iconx)).setImageResource((Integer) map.get("iconx"));
        return convertView;
    }
}
