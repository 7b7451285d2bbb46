/*
 * Shows each QCRuleInfo by LOADTYPENAME with an on/off image, marking the row whose LOADTYPE
 * equals the held loadType. A tap stores that row's LOADTYPE, passes it to the callback and
 * redraws, so the mark moves to the tapped row.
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
import com.seltarix.icm.csdlxy.bean.QCRuleInfo;

import java.util.List;

/**
 * 约定充值方式列表：单选，选中项通过回调返回其充值方式
 */
public class AgreementChoiceListViewAdapter extends BaseAdapter {

    public interface AgreementChoiceCallBack {
        void onResult(String loadType);
    }

    private Context context;
    private List<QCRuleInfo> list;
    /**
     * Selection is kept by value, not position. It starts as the constructor argument, marks no
     * row if no LOADTYPE matches, and marks every row that shares the matching LOADTYPE.
     */
    private String loadType;
    private AgreementChoiceCallBack callBack;

    public AgreementChoiceListViewAdapter(Context context, List<QCRuleInfo> list, String loadType, AgreementChoiceCallBack callBack) {
        this.context = context;
        this.list = list;
        this.loadType = loadType;
        this.callBack = callBack;
    }

    @Override
    public int getCount() {
        // A null list reports no rows, so getItem and getView are not reached for it.
        return list == null ? 0 : list.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_agreement_choice, parent, false);
        }
        // Final so the listener can capture it; the listener is set on every bind, so a recycled
        // view reports the row it now shows.
        final QCRuleInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.agreement_choice_name)).setText(info.getLOADTYPENAME());
        ((ImageView) convertView.findViewById(R.id.agreement_choice_check)).setImageResource(
                info.getLOADTYPE().equals(loadType) ? R.drawable.btn_on : R.drawable.btn_off);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadType = info.getLOADTYPE();
                callBack.onResult(loadType);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
