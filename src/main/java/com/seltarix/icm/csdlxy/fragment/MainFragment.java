/*
 * Home screen with three fixed entries that open the payment code, scanner and charge pages, plus
 * a grid of feature tiles chosen from values saved at login. Each onResume rebuilds the grid from
 * getGridData and starts a card-list request that fills mainCard in the background. openItem
 * passes each tile's title as the "operate" extra. For the three card-setting pages it also passes
 * the main card, and it refuses to open them until that card is known.
 */
package com.seltarix.icm.csdlxy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.CardChangePwdActivity;
import com.seltarix.icm.csdlxy.activity.CardChgCosumeLimitActivity;
import com.seltarix.icm.csdlxy.activity.CardOpenAgreeQCActivity;
import com.seltarix.icm.csdlxy.activity.QRPaymentActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.activity.WebviewActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.GridItemBean;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HomeViewDeliver;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

/**
 * 首页：付款码、扫一扫、卡充值，以及按登录时保存的页面类型和菜单类型选出的功能宫格
 */
public class MainFragment extends Fragment {
	private View view;
	private GridView gridView;
	/**
	 * Keys come from HomeViewDeliver, and the grid reads by index with valueAt, so tiles appear in
	 * ascending key order.
	 */
	private SparseArray<GridItemBean> gridData = new SparseArray<GridItemBean>();
	//主账户，修改密码、修改限额和绑定银行卡要用到
	private CardInfo mainCard;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_main, container, false);
		((TextView) view.findViewById(R.id.tab_title_text)).setText(HBApplication.getOrgName());
		view.findViewById(R.id.main_pay_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), QRPaymentActivity.class));
			}
		});
		view.findViewById(R.id.main_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanQRcodeActivity.class);
				// The scanner page gets the scan-code string as its operation name.
				intent.putExtra("operate", getResources().getString(R.string.string_scan_code));
				startActivity(intent);
			}
		});
		view.findViewById(R.id.main_charge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), WebviewActivity.class));
			}
		});
		gridView = (GridView) view.findViewById(R.id.main_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps through valueAt(position), the same index GridAdapter used to
				// draw this tile.
				openItem(gridData.valueAt(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The grid is rebuilt on every resume because the page and menu types live in saved
		// preferences and can change between visits; a fresh adapter then redraws every tile.
		gridData = getGridData();
		gridView.setAdapter(new GridAdapter());
		// mainCard is not cleared first, so until the response arrives the card from an earlier
		// load, or null, is used.
		loadMainCard();
	}

	/**
	 * 页面类型 "02"（一类、三类户，未开联机账户）和 "03"（已开联机账户）带交易明细；
	 * 其余按菜单类型："02"（个人三类户）为全部功能，否则为卡的基本功能
	 */
	public static SparseArray<GridItemBean> getGridData() {
		// Page type takes priority: "03" gives the opened-account grid whatever the menu type is.
		// The menu type is checked only when pageType is neither "02" nor "03", null included.
		String pageType = SharedPreferencesUtil.takeSP("login", "pageType");
		if ("02".equals(pageType)) {
			return HomeViewDeliver.getGridAllDataWithDetail();
		} else if ("03".equals(pageType)) {
			return HomeViewDeliver.getGridOpenedAccountData();
		} else if ("02".equals(SharedPreferencesUtil.getMenuType())) {
			return HomeViewDeliver.getGridAllData();
		}
		return HomeViewDeliver.getGridData();
	}

	//打开宫格对应的页面：选卡页按标签操作，卡的设置页带上主账户
	private void openItem(GridItemBean item) {
		Intent intent = new Intent(getActivity(), item.getClazz());
		intent.putExtra("operate", item.getTitle());
		// Classes are compared by identity, and only these three pages need the main card.
		if (item.getClazz() == CardChangePwdActivity.class || item.getClazz() == CardChgCosumeLimitActivity.class
				|| item.getClazz() == CardOpenAgreeQCActivity.class) {
			// Before the card list returns, or when it holds no card with ACCTTYPE "1", the user
			// sees a toast and no page opens.
			if (mainCard == null) {
				ToastUtil.showToast(getActivity(), R.string.error_search_card_failure, Toast.LENGTH_SHORT);
				return;
			}
			intent.putExtra("cardInfo", mainCard);
		}
		startActivity(intent);
	}

	//查询卡包列表，取主账户
	private void loadMainCard() {
		CardListInfoReq cardListInfoReq = new CardListInfoReq();
		cardListInfoReq.setACCID(HBApplication.getAccId());
		cardListInfoReq.setORGID(HBApplication.getOrgId());
		cardListInfoReq.setQUERYHCEPARAM(false);
		// The address is HBApplication.REQURL followed by the cardList_url property. Only
		// onSuccess is overridden, so any other outcome leaves mainCard as it was.
		AsyncHttpHelper.getInstance().post(getActivity(), HBApplication.REQURL + ConfigUtil.getPropertiesURL(getActivity(), "cardList_url"),
				new Gson().toJson(cardListInfoReq), new HttpCallBack<CardListInfoRsp>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response) {
				// Only RETCODE "AAAAAAA" is accepted; if several cards have ACCTTYPE "1", the loop
				// keeps the last one.
				if ("AAAAAAA".equals(response.getRETCODE())) {
					for (CardInfo info : response.getRESLIST()) {
						if ("1".equals(info.getACCTTYPE())) {
							mainCard = info;
						}
					}
				}
			}
		});
	}

	/**
	 * Reads the gridData field on every call, so it draws whatever array onResume stored last.
	 */
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gridData.size();
		}

		@Override
		public Object getItem(int position) {
			return gridData.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is passed in, and the icon and
			// title are rebound each time.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_grid, parent, false);
			}
			GridItemBean item = gridData.valueAt(position);
			((ImageView) convertView.findViewById(R.id.grid_icon)).setImageResource(item.getIcon());
			((TextView) convertView.findViewById(R.id.grid_text)).setText(item.getTitle());
			return convertView;
		}
	}
}
