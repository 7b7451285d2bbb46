/*
 * The "Me" screen shows the signed-in user's name, nickname and photo from the UserInfo saved
 * under login. It lists each card from a card-list request as a tappable row, and its menu rows
 * lead to the profile, card operations, invite and logout. Data is read again in every onResume,
 * so changes made on other pages show when the user returns. Logout clears the stored session and
 * restarts at the login page in a new task.
 */
package com.seltarix.icm.csdlxy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.CardChoiceActivity;
import com.seltarix.icm.csdlxy.activity.CardModifyActivity;
import com.seltarix.icm.csdlxy.activity.InviteResultActivity;
import com.seltarix.icm.csdlxy.activity.LoginActivity;
import com.seltarix.icm.csdlxy.activity.UserInfoActivity;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

import cz.msebera.android.httpclient.Header;

/**
 * 我的：登录用户的姓名、昵称和头像，个人信息，卡片设置和卡的操作，邀请，退出登录
 */
public class MeFragment extends Fragment implements View.OnClickListener {
	private View view;
	private ImageView mePhoto;
	private TextView meName, meNickname;
	private LinearLayout meCardList;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_me, container, false);
		mePhoto = (ImageView) view.findViewById(R.id.me_photo);
		meName = (TextView) view.findViewById(R.id.me_name);
		meNickname = (TextView) view.findViewById(R.id.me_nickname);
		meCardList = (LinearLayout) view.findViewById(R.id.me_card_list);
		// Every clickable row shares this fragment's onClick, which tells them apart by view id.
		view.findViewById(R.id.me_header).setOnClickListener(this);
		view.findViewById(R.id.me_user_info).setOnClickListener(this);
		view.findViewById(R.id.me_card_read).setOnClickListener(this);
		view.findViewById(R.id.me_card_charge).setOnClickListener(this);
		view.findViewById(R.id.me_card_rechrage).setOnClickListener(this);
		view.findViewById(R.id.me_card_cancel).setOnClickListener(this);
		view.findViewById(R.id.me_invite).setOnClickListener(this);
		view.findViewById(R.id.me_logout).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		//每次回到本页都重新读取，修改后的昵称和头像立即显示
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		if (userInfo != null) {
			meName.setText(userInfo.getACCNAME());
			meNickname.setText(userInfo.getNICKNAME());
			// The photo address is HBApplication.URL + "/attachment/" + PHOTOPATH; with an empty
			// path Glide is not called and the view keeps its current image.
			if (!TextUtils.isEmpty(userInfo.getPHOTOPATH())) {
				Glide.with(this).load(HBApplication.URL + "/attachment/" + userInfo.getPHOTOPATH())
						.placeholder(R.drawable.icon_user_head).into(mePhoto);
			}
		}
		loadCards();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_header:
		case R.id.me_user_info:
			startActivity(new Intent(getActivity(), UserInfoActivity.class));
			break;
		case R.id.me_card_read:
		case R.id.me_card_charge:
		case R.id.me_card_rechrage:
		case R.id.me_card_cancel:
			//选卡页按这一行的文字操作
			Intent intent = new Intent(getActivity(), CardChoiceActivity.class);
			// The cast requires these four views to be TextViews.
			intent.putExtra("operate", ((TextView) v).getText().toString());
			startActivity(intent);
			break;
		case R.id.me_invite:
			startActivity(new Intent(getActivity(), InviteResultActivity.class));
			break;
		case R.id.me_logout:
			logout();
			break;
		default:
			break;
		}
	}

	//卡片设置：每张卡一行，点击进入该卡的设置
	private void loadCards() {
		CardListInfoReq cardListInfoReq = new CardListInfoReq();
		cardListInfoReq.setACCID(HBApplication.getAccId());
		cardListInfoReq.setORGID(HBApplication.getOrgId());
		cardListInfoReq.setQUERYHCEPARAM(false);
		AsyncHttpHelper.getInstance().post(getActivity(), HBApplication.REQURL + ConfigUtil.getPropertiesURL(getActivity(), "cardList_url"),
				new Gson().toJson(cardListInfoReq), new HttpCallBack<CardListInfoRsp>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response) {
				// The response can arrive after the fragment is detached, when getActivity would
				// be null. In that case, or on any code other than "AAAAAAA", the rows already
				// shown stay as they are.
				if (!isAdded() || !"AAAAAAA".equals(response.getRETCODE())) {
					return;
				}
				// Clearing first keeps repeated resumes from stacking duplicate rows.
				meCardList.removeAllViews();
				// info is final so that each row's click handler opens the settings for its own
				// card.
				for (final CardInfo info : response.getRESLIST()) {
					View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_card_fragment, meCardList, false);
					((TextView) row.findViewById(R.id.card_name)).setText(info.getCARDNNAME() + "（" + info.getCARDNO() + "）");
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), CardModifyActivity.class);
							intent.putExtra("cardInfo", info);
							startActivity(intent);
						}
					});
					meCardList.addView(row);
				}
			}
		});
	}

	//退出登录：清除会话，回到登录页
	private void logout() {
		// Removes DEFAULT_ACCID and TOKEN from the default preferences; apply writes them out in
		// the background.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("DEFAULT_ACCID").remove("TOKEN").apply();
		HBApplication.setAccId("");
		HBApplication.setToken("");
		SharedPreferencesUtil.setCardSomeInfo("");
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the login page cannot
		// return to the signed-in screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		// finish also ends this host activity directly.
		getActivity().finish();
	}
}
