/*
 * Shows a card-wallet screen with a balance and card number, a banner image sized to the screen
 * width, and rows for linked cards and bank accounts. Each resume first paints the balance cached
 * in shared preferences. It then posts a card-list request whose callback recomputes the balance,
 * refreshes that cache, tags every card with an icon and background, publishes the cards to
 * HBApplication keyed by card number, and rebuilds the rows. The saved UserInfo decides the banner
 * path: ACCOUNTCLS1 "0" sends a token check whose answer, or failure, reaches initView, while any
 * other value hides the banner at once. Two buttons open the scan and collect-money screens.
 */
package com.seltarix.icm.csdlxy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.QRCollectMoneyActivity;
import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.CheckAccountOneBackInfo;
import com.seltarix.icm.csdlxy.bean.OpenAccountOneInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.hcelib.util.DensityUtil;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CardFragment extends Fragment {
	private View view;
	TextView tv_title, cardMoney, cardNO;
	ImageView mImage;
	RelativeLayout mRelativeLayout;
	public int clickPosition = -1;
	/**
	 * Holds the whole RESLIST of the latest successful response; the callback replaces this
	 * reference rather than adding to the list.
	 */
	private List<CardInfo> cardList = new ArrayList<CardInfo>();
	/**
	 * Filled only with entries whose ACCTTYPE is "1"; setCardList turns each signed one with a
	 * bound bank account into a row.
	 */
	private List<CardInfo> mainCardList = new ArrayList<CardInfo>();
	private LinearLayout llCardList;
	private ICMProgressDialog m_pDialog;
	private String isHaveThird="no";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_card, container, false);
		TextView tv = ((TextView) view.findViewById(R.id.tab_title_text));
		tv.setTextSize(20);
		tv.setText(HBApplication.getOrgName());
		tv.setVisibility(View.VISIBLE);
		cardMoney = (TextView) view.findViewById(R.id.cardMoney);
		cardNO = (TextView) view.findViewById(R.id.cardNo);
		
		TextView info = (TextView) view.findViewById(R.id.info);
		info.setText(getString(R.string.string_fragment_card));
		mImage = (ImageView) view.findViewById(R.id.iv_card);
		mRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		llCardList = (LinearLayout) view.findViewById(R.id.llCardList);
		if (isAdded() && getActivity() != null) {
			tv_title.setText(getResources().getString(R.string.string_fragment_card_money));
		}
		view.findViewById(R.id.card_saoyisao).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanQRcodeActivity.class);
				// The "operate" extra carries the localized title text itself, not a resource id.
				intent.putExtra("operate", getResources().getString(R.string.string_scan_code));
				startActivity(intent);
			}
		});
		view.findViewById(R.id.card_skm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QRCollectMoneyActivity.class);
				intent.putExtra("operate", getResources().getString(R.string.string_pay_code));
				startActivity(intent);

			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	//Fragment加载时，生命周期的函数
	@Override
	public void onResume() {
		super.onResume();

		// The logged-in user is read back from the "login" preferences; when none is stored, the
		// banner is left as inflated and only the balances and card list load.
		UserInfo userInfo = (UserInfo)SharedPreferencesUtil.getObject("login", "UserInfo");
//		赋值卡余额信息、零钱余额、零钱卡号码
		loadData();

		//ACCOUNTCLS1 不为 "0" 时隐藏相关界面
		if (userInfo != null) {
			// Both branches end in setLayoutParams; this one hides the banner without a network
			// call, while the "0" case waits for checkToken's answer.
			if (!"0".equals(userInfo.getACCOUNTCLS1())) {

				mRelativeLayout.setVisibility(View.GONE);
				mImage.setVisibility(View.GONE);

				setLayoutParams();
			} else {
				checkToken(userInfo);

			}
		}
	}

	/**
	 * Paints the cached balance and card number at once, then posts the card-list request; the
	 * cached part needs an attached fragment, but the request is sent either way.
	 */
	private void loadData() {
		if (isAdded() && getActivity() != null) {
			//获取零钱钱包和卡的余额，格式为 金额&=卡号
			String cardBalancesAndCardNo = SharedPreferencesUtil.getCardSomeInfo();
			// The cache has the form cents&=cardNo; without the "&=" separator nothing is painted
			// from it.
			if (!TextUtils.isEmpty(cardBalancesAndCardNo) && cardBalancesAndCardNo.contains("&=")) {
				//得到零钱钱包余额
				String cardBalances = cardBalancesAndCardNo.substring(0, cardBalancesAndCardNo.indexOf("&="));
				//得到卡号
				String cardNumber = cardBalancesAndCardNo.substring(cardBalancesAndCardNo.indexOf("&=") + 2, cardBalancesAndCardNo.length());
				if (!TextUtils.isEmpty(cardBalances)) {
					//余额
					DecimalFormat dFormat=new DecimalFormat("0.00");
					if(cardBalances.equals("")){
						cardBalances="0";
					}
					// Cached amounts are in cents, so "1050" becomes 10.5 and formats as "10.50".
					String balances = dFormat.format(Float.valueOf(cardBalances) / 100);
					setBalance(balances);
				}

				if (!TextUtils.isEmpty(cardNumber)) {
					//设置卡号
					cardNO.setText(cardNumber.equals("") ? "" : getResources().getString(R.string.string_card_no) + "  " + cardNumber);
				}
			}

		}
		//初始化零钱，和主账户list信息
		cardList.clear();
		// Both lists are emptied before the request, so nothing from an earlier load carries into
		// this one.
		mainCardList.clear();
		String accid = HBApplication.getAccId();

		//查询卡包列表
		CardListInfoReq cardListInfoReq = new CardListInfoReq();
		Gson gson = new Gson();
		cardListInfoReq.setACCID(accid);
		cardListInfoReq.setORGID(HBApplication.getOrgId());
		cardListInfoReq.setQUERYHCEPARAM(false);
		String postJson = gson.toJson(cardListInfoReq);
		// The URL is REQURL plus the path stored under "cardList_url" in the properties config;
		// the JSON body carries the account id, the org id and QUERYHCEPARAM false.
		AsyncHttpHelper.getInstance().post(getActivity(),HBApplication.REQURL+ ConfigUtil.getPropertiesURL(getActivity(), "cardList_url"), postJson, new HttpCallBack<CardListInfoRsp>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response){
				String status = response.getRETCODE();
				// Only the status "AAAAAAA" counts as success; any other code shows the
				// search-failure toast and leaves the rows untouched.
				if (status.equals("AAAAAAA")) {
					cardList = response.getRESLIST();
					Map<String, CardInfo> map = new HashMap<String, CardInfo>();
					for (CardInfo info : cardList) {
						// The branches below are tried in order, so ACCTTYPE "1" wins over the
						// online type, and online types "07" and "06" win over the card media.
						String CARDMEDIA = info.getCARDMEDIA();
						String ACCTTYPE = info.getACCTTYPE(); //账户类型
						String ACCTOLTYPE =info.getACCTOLTYPE(); //账户联机类型
						if("06".equals(info.getACCTOLTYPE())){//判断是否有三类户
							isHaveThird="yes";
						}
						/*
						 * 账户类型
						 */
						if("1".equals(ACCTTYPE)){
							//计算零余额+卡余额
							CardInfo wallet = info.getList().get(0);
							String CARDBALANCEWALLET = wallet.getCARDBALANCE();
							String CARDBALANCECARD = info.getCARDBALANCE();
							String CARDBALANCE = "0";
							if(!TextUtils.isEmpty(CARDBALANCEWALLET)){
								CARDBALANCE = CARDBALANCEWALLET;
							}
							if(!TextUtils.isEmpty(CARDBALANCECARD)){
								// Wallet and card balances are integer cents added together:
								// wallet "300" and card "1200" give "1500", shown as "15.00". An
								// empty wallet balance starts the sum at "0", and an empty card
								// balance leaves the wallet amount as it is.
								CARDBALANCE = (Integer.parseInt(CARDBALANCE)+Integer.parseInt(CARDBALANCECARD)) + "";
							}
							DecimalFormat format = new DecimalFormat("0.00");
							Float balance = Float.valueOf(TextUtils.isEmpty(CARDBALANCE)? "0" : CARDBALANCE) / 100;
							String balanceStr = format.format(balance);
							//显示零钱钱包余额
							setBalance(balanceStr);
							if(isAdded() && getActivity()!= null){
								//显示零钱钱包卡号
								cardNO.setText(info.getCARDNO().equals("") ? "" : getResources().getString(R.string.string_card_no) + "  " + info.getCARDNO());
							}

							// The raw cents sum is cached together with the card number in the
							// form loadData reads back; with several type "1" accounts, the last
							// one processed sets both the display and the cache.
							SharedPreferencesUtil.setCardSomeInfo(CARDBALANCE + "&=" + info.getCARDNO());
							//添加list
							mainCardList.add(info);
						}else if("07".equals(ACCTOLTYPE)){
							// Online type "07" takes its display name from resources, like "06"
							// below; media-matched cards keep the name from the response.
							info.setFlag(false);
							info.setIcon(R.drawable.logo_card_bracelet);
							info.setBack_img(R.drawable.bg_yilei);
							info.setCARDNNAME(HBApplication.mContext.getString(R.string.string_account_type1));
						}else if("06".equals(ACCTOLTYPE)){//三类户
							info.setFlag(false);
							info.setIcon(R.drawable.icon_sanlei);
							info.setBack_img(R.drawable.bg_sanlei);
							info.setCARDNNAME(HBApplication.mContext.getString(R.string.string_account_type2));
						}else if("大卡".equals(CARDMEDIA)){
							info.setFlag(false);
							info.setIcon(R.drawable.logo_card_ic);
							info.setBack_img(R.drawable.kabao_bg_shitika);
						}else if("手环".equals(CARDMEDIA)){
							info.setFlag(false);
							info.setIcon(R.drawable.logo_card_bracelet);
							info.setBack_img(R.drawable.kabao_bg_zhinengchuandai);
						}else if("云卡".equals(CARDMEDIA)){
							info.setFlag(false);
							info.setIcon(R.drawable.logo_card_hce);
							info.setBack_img(R.drawable.kabao_bg_yunka);
						}else if("主账户".equals(CARDMEDIA)){
							info.setFlag(false);
							info.setIcon(R.drawable.logo_card_mainaccount);
							info.setBack_img(R.drawable.kabao_bg_zhuzhanghu);
						}else{
							// Unmatched cards get the main-account look but keep whatever flag the
							// response carried, while every matched branch sets it to false.
							info.setIcon(R.drawable.logo_card_mainaccount);
							info.setBack_img(R.drawable.kabao_bg_zhuzhanghu);
						}
						// Keyed by card number, so a later card with the same number replaces an
						// earlier one in the published map.
						map.put(info.getCARDNO(), info);
					}
					// The map is published even when the fragment is detached; only the row
					// rebuild depends on being attached.
					HBApplication.setMap(map);
					// The rows belong to this fragment's views, which a detached fragment no longer
					// shows; its next resume loads the list again.
					if(isAdded() && getActivity()!= null){
						setCardList();
					}

				} else {
					ToastUtil.showToast(getActivity(), R.string.error_search_card_failure,
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardListInfoRsp errorResponse) {
				// A failed request only runs the base handler, so the cached balance painted
				// earlier stays and the rows are not rebuilt.
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			}
		});

	}

	//检查开关
	public void checkToken(UserInfo userInfo) {

		Gson gson = new Gson();
		OpenAccountOneInfo tokenReq = new OpenAccountOneInfo();

		// Only the user's ACCCODE is sent. The reply's result goes to initView on status
		// "AAAAAAA", and "1" is passed on any other status or on a failed request.
		tokenReq.setAcodeId(userInfo.getACCCODE());

		String postJson = gson.toJson(tokenReq);

		AsyncHttpHelper.getInstance().post(getActivity(),HBApplication.REQURL+ ConfigUtil.getPropertiesURL(getActivity(), "checktoken"), postJson, new HttpCallBack<CheckAccountOneBackInfo>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CheckAccountOneBackInfo response) {
				String status = response.getRsCode();
				String result = response.getResult();
				if ("AAAAAAA".equals(status)) {
					initView(result);
				} else{
					initView("1");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CheckAccountOneBackInfo errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				initView("1");
			}
		});
	}

	//初始化控件
	public void initView(String result) {
		// Whether the result is "0" or anything else, this ends with the banner and image hidden
		// and the image height recomputed.
		if ("0".equals(result)) {//已开通
			mImage.setVisibility(View.GONE);
			mRelativeLayout.setVisibility(View.GONE);
		}else{
			mRelativeLayout.setVisibility(View.GONE);
			mImage.setVisibility(View.GONE);
		}
		setLayoutParams();

	}

	//设置布局参数
	public void setLayoutParams() {
		// Any exception, such as image params that are not RelativeLayout params, is printed and
		// the height is left unchanged.
		try {
			if (isAdded() && getActivity() != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
				// The height keeps a 1.59 width-to-height ratio on the screen width less 40 dp: if
				// the width is 1080 and the 40 dp come to 120, the height is (int)(960 / 1.59) =
				// 603.
				params.height = (int) ((DensityUtil.getScreenWidthNew(getActivity()) - DensityUtil.dip2px(getActivity(), 40)) / 1.59);
				mImage.setLayoutParams(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setCardList() {
		// With both lists empty the container is hidden; otherwise the old rows are removed first,
		// so repeated resumes do not stack duplicates.
		if((cardList!=null&&cardList.size()>0)||(mainCardList!=null&&mainCardList.size()>0)){
			llCardList.removeAllViews();
			llCardList.setVisibility(View.VISIBLE);
			if(cardList.size()>0){
				for(int i=0;i<cardList.size();i++){
					final CardInfo item=cardList.get(i);
					// Only ACCTTYPE "0" cards whose ISREALCARD is not "0" get a row, labelled as
					// the name followed by the card number. The type "1" account never appears in
					// this loop.
					if("0".equals(item.getACCTTYPE())&&!"0".equals(item.getISREALCARD())){
						View view= LayoutInflater.from(getActivity()).inflate(R.layout.item_card_fragment,null);
						final TextView card_name= (TextView) view.findViewById(R.id.card_name);
						llCardList.addView(view);
						card_name.setText(item.getCARDNNAME()+"（"+item.getCARDNO()+"）");
					}
				}
			}
			if(mainCardList.size()>0){
				for(int i=0;i<mainCardList.size();i++){
					final CardInfo itemMain=mainCardList.get(i);
					String CARDBANKACCOUNT = itemMain.getCARDBANKACCOUNT();// 查询是否有绑定银行账号
					String SIGNSTATE = itemMain.getSIGNSTATE();    //签约状态，2 为正常
					// A bank-account row needs a non-empty CARDBANKACCOUNT and SIGNSTATE "2"; the
					// account number is passed into a formatted string resource.
					if (!TextUtils.isEmpty(CARDBANKACCOUNT)&&"2".equals(SIGNSTATE)) {
						View viewMain= LayoutInflater.from(getActivity()).inflate(R.layout.item_card_fragment,null);
						final TextView card_name= (TextView) viewMain.findViewById(R.id.card_name);
						llCardList.addView(viewMain);
						card_name.setText(getString(R.string.string_bank_account_txt,CARDBANKACCOUNT));
					}
				}
			}
		}else{
			llCardList.setVisibility(View.GONE);
		}

	}

	public void setBalance(String mBalance) {
		// Language setting 1 always prefixes ¥ and setting 2 never does. Any other value follows
		// the current locale, leaving the sign off for country CN and adding it everywhere else.
		int savedLanguageType = LocalManageUtil.getSetLanguageLocaleInt(HBApplication.mContext);
		if (savedLanguageType == 1) {
			cardMoney.setText("¥" + mBalance);
		} else if (savedLanguageType == 2) {
			cardMoney.setText(mBalance);
		} else {
			Locale mLocale = LocalManageUtil.getLocale();
			String country = mLocale.getCountry();

			if("CN".equals(country)) {
				cardMoney.setText(mBalance );
			}else{
				cardMoney.setText("¥" + mBalance );
			}
		}
	}
}
