/*
 * Shows a full-width popup that lists the given cards by account-type label and passes row taps to
 * the caller's item click listener. The window closes on the close icon or on a touch released
 * above the pop_layout panel. The adapter keeps the caller's list reference and reads it on each
 * getCount and getView call.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;

import java.util.List;

@SuppressLint("InflateParams") public class MallSelectPayTypeWindow extends PopupWindow  {
	private View mMenuView;
	private ListView lv_pay_set;
	private SetPayTypeAdapter setPayTypeAdapter;
	 Button btn_gotopay;
	 private ImageView closeButton;
	public MallSelectPayTypeWindow(Activity context,
				List<CardInfo> list,
				AdapterView.OnItemClickListener onItemClickListener ){
			super(context);
			
			mMenuView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_popwindow_mall_pay_set, null);
			lv_pay_set = (ListView) mMenuView.findViewById(R.id.lv_pay_set);
			setPayTypeAdapter = new SetPayTypeAdapter(context,list);
			lv_pay_set.setAdapter(setPayTypeAdapter);
			// The listener receives the row position, which is also the list index because
			// getItemId returns the position.
			lv_pay_set.setOnItemClickListener(onItemClickListener);
			closeButton = (ImageView) mMenuView.findViewById(R.id.close_popw);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			//设置弹出窗体的View   
			this.setContentView(mMenuView);
			//设置弹出窗体的宽   
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			//设置弹出窗体的高   
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			//设置弹出窗体可点击   
			this.setFocusable(true);

			//实例化一个ColorDrawable颜色为半透明   
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			//设置弹出窗体的背景   
			this.setBackgroundDrawable(dw);

			//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框   
			mMenuView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {

					// The top edge of pop_layout inside mMenuView, in the same coordinates as the
					// touch y; with the top at 300, a release at y 100 dismisses and one at 400
					// does not.
					int height = mMenuView.findViewById(R.id.pop_layout).getTop();
					int y=(int) event.getY();
					if(event.getAction()==MotionEvent.ACTION_UP){
						if(y<height){
							dismiss();
						}
					}
					// Returning true keeps the down event, which is needed for the matching
					// ACTION_UP to reach this listener.
					return true;
				}
			});

		}
	public class SetPayTypeAdapter extends BaseAdapter {
		private Context mContext;
		private List<CardInfo> data;
		public SetPayTypeAdapter(Context mContext, List<CardInfo> data) {
			super();
			this.mContext = mContext;
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("ViewHolder") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is ignored, so the tag set below
			// always holds this row's holder.
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_pay_set, null);
			if (view != null) {
				ViewHolder holder = new ViewHolder();
				holder.card_name=(TextView) view.findViewById(R.id.card_name);
				holder.drag_handle = (ImageView) view.findViewById(R.id.drag_handle);
				holder.view=view.findViewById(R.id.view);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			// The drag handle and the extra view from item_pay_set are hidden, so each row shows
			// only the name.
			holder.drag_handle.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);
			CardInfo cardInfo = data.get(position);
			// "00", "06" and "07" pick their labels; any other account type leaves card_name with
			// the text from the layout.
			if ("00".equals(cardInfo.getACCOUNTTYPE())) {
				holder.card_name.setText(mContext.getString(R.string.lable_card_account));
			}else if("06".equals(cardInfo.getACCOUNTTYPE())){
				holder.card_name.setText(mContext.getString(R.string.lable_unipay_III));
			}else if("07".equals(cardInfo.getACCOUNTTYPE())){
				holder.card_name.setText(mContext.getString(R.string.lable_unipay_I));
			}
			return view;
		}
		
		private class ViewHolder {
			public View view;
			public ImageView drag_handle;
			public TextView card_name;
		}
	}
	public static int dip2px(Context context, float dpValue) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
	    // density 1.5 gives 15.5, cast to 15; 11 dp gives 17.0, cast to 17.
	    return (int) (dpValue * scale + 0.5f);
	}
}
