/*
 * Singleton that talks to the payment server and keeps local pools of one-use pay codes. Every
 * request goes through getHttpRequest. post builds JSON POST requests from config keys, and query
 * additionally treats a response as failed unless its RETCODE equals OK. applyUserPayCode and
 * applyUnipayUserPayCode fill two database pools for the requested account, and the get methods
 * take codes out for the logged-in account read by accCode. procPushMsg turns push messages into
 * broadcasts.
 */
package com.seltarix.icm.csdlxy.qrpay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.TextHttpResponseHandler;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.activity.WaterControlActivity;
import com.seltarix.icm.csdlxy.bean.GetPhotoRsp;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.qrpay.bean.UnipayUserPayCode;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCode;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateReq;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCodeCreateRsp;
import com.seltarix.icm.csdlxy.qrpay.bean.WPOSPaidResult;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ViewUtils;

import org.xutils.ex.DbException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * 二维码支付服务：付款码池、推送消息处理、收款码及账户查询
 */
public class QRPaymentManager implements QRPaymentService {

	private static final String TAG = "QRPaymentManager";
	/**
	 * Success value compared against RETCODE or against the response header code.
	 */
	private static final String OK = "AAAAAAA";
	// 推送消息类型：3-商户主扫支付，4-收款成功，5-收款支付中，6-水控结算
	public static final int PUSH_MSG_WPOS_PAYED = 6;

	/**
	 * Lazily created by getInstance; one client and one Gson serve all calls.
	 */
	private static QRPaymentManager instance;
	/**
	 * Shared by all requests, so the SSL factory set for an https URL stays on it for later calls
	 * too.
	 */
	private AsyncHttpClient client = new AsyncHttpClient();
	private Gson gson = new Gson();

	public static synchronized QRPaymentManager getInstance() {
		if (instance == null) {
			instance = new QRPaymentManager();
		}
		return instance;
	}

	/**
	 * 请求服务器，应答原文在主线程回调
	 *
	 * @param isPost true 时以 JSON 提交 param，否则 GET url
	 */
	public void getHttpRequest(Context context, String url, String param, boolean isPost, final AsyncCallBack callBack) {
		// Matched by prefix only, so any url beginning with "https" switches the shared client's
		// socket factory.
		if (url.startsWith("https")) {
			client.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
		}
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The body is passed through unparsed; callers decide what counts as success.
				callBack.onCompleted(true, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.e(TAG, "request failed: " + statusCode, throwable);
				// HTTP errors and network failures both end here with success false, still passing
				// whatever body was received.
				callBack.onCompleted(false, responseString);
			}
		};
		if (isPost) {
			// param is sent verbatim as a UTF-8 JSON body; GET requests ignore it.
			client.post(context, url, new StringEntity(param, "UTF-8"), "application/json", handler);
		} else {
			client.get(context, url, handler);
		}
	}

	private void post(Context context, String key, Map<String, String> param, AsyncCallBack callBack) {
		// The URL is REQURL plus the path configured under key; a missing key yields REQURL alone,
		// since getPropertiesURL returns "" then.
		getHttpRequest(context, HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, key), gson.toJson(param), true, callBack);
	}

	/** 应答 RETCODE 为成功时回调应答原文，否则回调失败 */
	private void query(Context context, String key, Map<String, String> param, final AsyncCallBack callBack) {
		post(context, key, param, new AsyncCallBack() {
			@Override
			public void onCompleted(boolean success, Object obj) {
				// Example: an HTTP 200 body whose RETCODE differs from OK, or unparsable text,
				// reports false but still passes the body so the caller can read the error.
				callBack.onCompleted(success && OK.equals(retCode((String) obj)), obj);
			}
		});
	}

	private static String retCode(String json) {
		try {
			// A null or non-object body, or a missing RETCODE, ends in the catch and gives null,
			// which never equals OK.
			return JsonParser.parseString(json).getAsJsonObject().get("RETCODE").getAsString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String accCode() {
		// Reads the logged-in user stored under login/UserInfo; with no user the account code is
		// empty.
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		return userInfo == null ? "" : userInfo.getACCCODE();
	}

	@Override
	public void activationProof(HBApplication app, Context context, String acc) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("ACCCODE", acc);
		query(context, "activationProof_url", param, new AsyncCallBack() {
			@Override
			public void onCompleted(boolean success, Object obj) {
				Log.i(TAG, "activationProof: " + success);
			}
		});
	}

	/** 按客户号取头像，成功时回调头像文件名（/attachment/ 下） */
	@Override
	public void getUserPhoto(Context context, String custNo, final AsyncCallBack callBack) {
		// custNo is appended to the query string without encoding.
		String url = HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, "getPicByCustNO_url") + "?CUSTNO=" + custNo;
		getHttpRequest(context, url, "", false, new AsyncCallBack() {
			@Override
			public void onCompleted(boolean success, Object obj) {
				GetPhotoRsp rsp = null;
				try {
					// A null or malformed body leaves rsp null and leads to the failure branch.
					rsp = gson.fromJson((String) obj, GetPhotoRsp.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (success && rsp != null && OK.equals(rsp.getRETCODE())) {
					// Success hands back only the IMGHEX field, not the whole response.
					callBack.onCompleted(true, rsp.getIMGHEX());
				} else {
					// On failure obj is the parsed response, or null when the body could not be
					// parsed.
					callBack.onCompleted(false, rsp);
				}
			}
		});
	}

	/** 申请付款码并存入本地码池，失败时回调 UserPayCodeCreateRsp（无应答时为 null） */
	@Override
	public void applyUserPayCode(Context context, final UserPayCodeCreateReq req, final AsyncCallBack callBack) {
		getHttpRequest(context, HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, "applyUserPayCode_url"), gson.toJson(req), true, new AsyncCallBack() {
			@Override
			public void onCompleted(boolean success, Object obj) {
				UserPayCodeCreateRsp rsp = parseRsp(success, obj);
				// parseRsp has already returned null for HTTP failure, bad JSON or a missing
				// header, so getRspnInfo is non-null here.
				if (rsp == null || !OK.equals(rsp.getRspnInfo().getCode())) {
					callBack.onCompleted(false, rsp);
					return;
				}
				try {
					List<UserPayCode> codes = rsp.getCodeList();
					for (UserPayCode code : codes) {
						// Codes are stamped with the requested account so later lookups by accCode
						// can find them.
						code.setAccCode(req.getAcodeId());
					}
					// Only that account's expired codes are dropped before the new batch is saved;
					// its valid old codes stay in the pool.
					UserPayCodeDbBase.getInstance().deleteDeadCode(req.getAcodeId());
					UserPayCodeDbBase.getInstance().save(codes);
					callBack.onCompleted(true, rsp);
				} catch (DbException e) {
					e.printStackTrace();
					callBack.onCompleted(false, rsp);
				}
			}
		});
	}

	private UserPayCodeCreateRsp parseRsp(boolean success, Object obj) {
		try {
			// A failed request is never parsed, so its body is ignored.
			UserPayCodeCreateRsp rsp = success ? gson.fromJson((String) obj, UserPayCodeCreateRsp.class) : null;
			// A response without rspnInfo counts as unparsed.
			return rsp != null && rsp.getRspnInfo() != null ? rsp : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 取出下一个可用付款码（一次性使用），失效的先删除；没有时返回空串 */
	@Override
	public String getUserPayCode(Context context) {
		try {
			UserPayCodeDbBase db = UserPayCodeDbBase.getInstance();
			// Expired codes are purged first, so findFirst sees only live ones.
			db.deleteDeadCode(accCode());
			UserPayCode code = db.findFirst(accCode());
			if (code == null) {
				return "";
			}
			// Deleted before being returned, so each code is handed out once; if delete throws, ""
			// is returned and the code stays in the pool.
			db.delete(code);
			return code.getPayCode();
		} catch (DbException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public int getAvailUserPayCode(Context context) {
		try {
			// Counts the current user's pool; any database error reads as 0.
			return (int) UserPayCodeDbBase.getInstance().getAvailCount(accCode());
		} catch (DbException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** 申请银联付款码，bFirst 时先清空本账户的码池 */
	@Override
	public void applyUnipayUserPayCode(Context context, final UserPayCodeCreateReq req, final AsyncCallBack callBack, final boolean bFirst) {
		getHttpRequest(context, HBApplication.REQURL + ConfigUtil.getPropertiesURL(context, "applyUnipayPayCode_url"), gson.toJson(req), true, new AsyncCallBack() {
			@Override
			public void onCompleted(boolean success, Object obj) {
				UserPayCodeCreateRsp rsp = parseRsp(success, obj);
				if (rsp == null || !OK.equals(rsp.getRspnInfo().getCode())) {
					callBack.onCompleted(false, rsp);
					return;
				}
				try {
					// Unipay codes are read from codeList in the raw JSON, because rsp's list
					// holds UserPayCode objects.
					JsonObject json = JsonParser.parseString((String) obj).getAsJsonObject();
					List<UnipayUserPayCode> codes = gson.fromJson(json.get("codeList"), new TypeToken<List<UnipayUserPayCode>>() {
					}.getType());
					for (UnipayUserPayCode code : codes) {
						code.setAccCode(req.getAcodeId());
					}
					UnipayUserPayCodeDbBase db = UnipayUserPayCodeDbBase.getInstance();
					// bFirst clears the account's whole pool so that only the new batch remains;
					// otherwise only expired codes are removed.
					if (bFirst) {
						db.deleteCodeAll(req.getAcodeId());
					} else {
						db.deleteDeadCode(req.getAcodeId());
					}
					db.save(codes);
					callBack.onCompleted(true, rsp);
				} catch (DbException e) {
					e.printStackTrace();
					callBack.onCompleted(false, rsp);
				}
			}
		});
	}

	@Override
	public String getUnipayUserPayCode(Context context) {
		try {
			UnipayUserPayCodeDbBase db = UnipayUserPayCodeDbBase.getInstance();
			// Same one-use take as getUserPayCode, against the Unipay table.
			db.deleteDeadCode(accCode());
			UnipayUserPayCode code = db.findFirst(accCode());
			if (code == null) {
				return "";
			}
			db.delete(code);
			return code.getPayCode();
		} catch (DbException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public int getAvailUnipayUserPayCode(Context context) {
		try {
			return (int) UnipayUserPayCodeDbBase.getInstance().getAvailCount(accCode());
		} catch (DbException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 推送消息：水控结算交给前台的水控页面，否则与二维码交易结果一起交给 QRPayBroadcastReceiver
	 */
	@Override
	public void procPushMsg(HBApplication app, Context context, String msgStr, int nMsgType) {
		Intent intent;
		// For a water-control settlement with WaterControlActivity in front, its own action is
		// broadcast; otherwise QRPayBroadcastReceiver gets the result under paidResultWater.
		if (nMsgType == PUSH_MSG_WPOS_PAYED) {
			WPOSPaidResult result = gson.fromJson(msgStr, WPOSPaidResult.class);
			if (ViewUtils.isTopActivity(context, WaterControlActivity.class)) {
				intent = new Intent(WaterControlActivity.WPOSPayBroadcastReceiver.ACTION_WPOS_PAYED);
				// Keeps the implicit action broadcast inside this app.
				intent.setPackage(context.getPackageName());
				intent.putExtra("paidResult", result);
			} else {
				intent = new Intent(context, QRPayBroadcastReceiver.class);
				intent.putExtra("paidResultWater", result);
			}
		} else {
			// Every other type goes to QRPayBroadcastReceiver with the parsed result, plus the
			// message type as payType.
			intent = new Intent(context, QRPayBroadcastReceiver.class);
			intent.putExtra("paidResult", gson.fromJson(msgStr, QRPaidResult.class));
			intent.putExtra("payType", nMsgType);
		}
		context.sendBroadcast(intent);
	}

	@Override
	public String createCollectQrCode(String transNo) {
		// Built locally from the transaction number; for example, transNo T123 gives
		// qrc/collect/T123.
		return "qrc/collect/" + transNo;
	}

	@Override
	public void queryRecentTransfer(Context context, String custNo, String qrType, AsyncCallBack callBack) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("CUSTNO", custNo);
		param.put("QRTYPE", qrType);
		// Goes through query, so success also requires RETCODE to equal OK.
		query(context, "recentTransfer_url", param, callBack);
	}

	@Override
	public void queryAcctByCustNo(Context context, String custNo, AsyncCallBack callBack) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("CUSTNO", custNo);
		// Same RETCODE check as the other queries.
		query(context, "queryAcctByCustNo_url", param, callBack);
	}

	@Override
	public void queryAcctByMobile(Context context, String mobile, AsyncCallBack callBack) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("MOBILE", mobile);
		// Looked up by mobile number instead of by customer number.
		query(context, "queryAcctByMobile_url", param, callBack);
	}
}
