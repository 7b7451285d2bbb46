/*
 * Binds trade rows, each a HashMap of strings, to item_trade_list. A row shows its month header
 * only when it is the first row or its month differs from the row above, so the list must arrive
 * grouped by month for each month to get a single header. Header taps go to the parent, which must
 * be a TradeListHeadersListView, with the row position and the month's hashCode as an id. init
 * must run before the list is shown, as it supplies the context.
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
import com.seltarix.icm.csdlxy.control.TradeListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 交易列表的行：同一月份的交易归在一个分组头下
 */
public class TradeListNewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Empty until init replaces it, so the count is 0 before then.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    public void init(Context context, ArrayList<HashMap<String, String>> list) {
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

    /** The group of a row: its year and month (dateTime is yyyyMMddHHmmss). */
    private String month(int position) {
        // Takes the first four characters, a dash and the next two, so "abcdefgh" gives "abcd-ef";
        // a null value or one shorter than 6 gives "".
        String dateTime = list.get(position).get("dateTime");
        return dateTime == null || dateTime.length() < 6 ? "" : dateTime.substring(0, 4) + "-" + dateTime.substring(4, 6);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_trade_list, parent, false);
        }
        // The "icon" entry must be a drawable id written as decimal text, since it passes through
        // Integer.parseInt.
        HashMap<String, String> map = list.get(position);
        TextView header = (TextView) convertView.findViewById(R.id.trade_header);
        header.setText(month(position));
        header.setVisibility(position == 0 || !month(position).equals(month(position - 1)) ? View.VISIBLE : View.GONE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TradeListHeadersListView) parent).headerClicked(v, position, month(position).hashCode());
            }
        });
        ((TextView) convertView.findViewById(R.id.trade_week)).setText(map.get("week") + " " + map.get("date"));
        ((TextView) convertView.findViewById(R.id.trade_time)).setText(map.get("time"));
        ((ImageView) convertView.findViewById(R.id.trade_icon)).setImageResource(Integer.parseInt(map.get("icon")));
        ((TextView) convertView.findViewById(R.id.trade_merchant)).setText(map.get("merchantN"));
        ((TextView) convertView.findViewById(R.id.trade_remark)).setText(map.get("remark"));
        ((TextView) convertView.findViewById(R.id.trade_amount)).setText(map.get("amount"));
        return convertView;
    }
}
