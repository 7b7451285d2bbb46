/*
 * Shows cards with a radio button, one checked at a time, tracked by position in selected. select
 * stores the position, redraws and reports the card to the callback. The constructor calls it for
 * position 0 when the list has cards, so the callback fires before the constructor returns. Taps
 * arrive through an item click listener that getView sets on the parent list.
 */
package com.seltarix.icm.csdlxy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;

import java.util.List;

/**
 * 选卡列表：单选，第一张卡预先选中
 */
public class CardChoiceListViewAdapter extends BaseAdapter {

    public interface CardChoiceCallBack {
        void onResult(CardInfo cardInfo);
    }

    private Context context;
    private List<CardInfo> list;
    private CardChoiceCallBack callBack;
    /**
     * -1 means nothing is checked, which lasts only while the list is empty.
     */
    private int selected = -1;

    public CardChoiceListViewAdapter(Context context, List<CardInfo> list, CardChoiceCallBack callBack) {
        this.context = context;
        this.list = list;
        this.callBack = callBack;
        // list and callback must be non-null: size() is read here and select calls the callback.
        if (list.size() > 0) {
            select(0);
        }
    }

    private void select(int position) {
        selected = position;
        notifyDataSetChanged();
        callBack.onResult(list.get(position));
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_choice, parent, false);
        }
        CardInfo cardInfo = list.get(position);
        // An empty nickname falls back to CARDMEDIA: nickname "" with media "M" and number "123"
        // shows "M（123）".
        String name = TextUtils.isEmpty(cardInfo.getCARDNNAME()) ? cardInfo.getCARDMEDIA() : cardInfo.getCARDNNAME();
        ((TextView) convertView.findViewById(R.id.card_choice_name)).setText(name + "（" + cardInfo.getCARDNO() + "）");
        ((RadioButton) convertView.findViewById(R.id.card_choice_radio)).setChecked(position == selected);
        ((AdapterView<?>) parent).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // i is the tapped row's position; the listener is re-set on every getView, and
                // since each one only selects, the last one set handles the tap the same way.
                select(i);
            }
        });
        return convertView;
    }
}
