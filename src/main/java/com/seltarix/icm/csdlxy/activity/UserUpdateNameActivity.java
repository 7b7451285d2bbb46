/*
 * Lets the user change their nickname. onCreate loads the cached UserInfo from SharedPreferences
 * and pre-fills the field, onClick validates the trimmed input and builds an UpdateNickNameReq,
 * and updateNickName posts it as JSON. On the success code, checkVerifyResult writes the new name
 * into that same UserInfo object, hands it to HBApplication, saves it back to SharedPreferences
 * and closes the screen. The nickName field carries the validated value from the click to the
 * response handler.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.req.UpdateNickNameReq;
import com.seltarix.icm.csdlxy.entity.resp.UpdateNickNameRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

/**
 * 
 * 更新昵称
 * 
 */
public class UserUpdateNameActivity extends BaseActivity implements View.OnClickListener {
    
    private EditText userName;
    private Button savedUser;
    private ICMProgressDialog m_pDialog;
    private ImageView btn_back;
    /**
     * This is the object updated and saved again on success, so it must come from the same
     * preferences key it is written back to.
     */
    private UserInfo userInfo = null;
    private String nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user);
        TextView tv = (TextView) findViewById(R.id.header_white_title);
        tv.setText(R.string.title_nick_update);
        btn_back = (ImageView) findViewById(R.id.header_white_btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        m_pDialog = new ICMProgressDialog(this);
        m_pDialog.setTitle(R.string.progress_dialog_verify);
        // Must run before initView, which reads the nickname from this object to fill the field.
        userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
        initView();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
    }

    protected void initView() {
        userName = (EditText) findViewById(R.id.userName);
        userName.setText(userInfo.getNICKNAME());
        // Puts the cursor after the pre-filled name so typing appends to it.
        userName.setSelection(userName.getText().toString().length());
        savedUser = (Button) findViewById(R.id.savedUser);
        savedUser.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.savedUser:
            // Trimming removes only the outer spaces, so an inner space still fails the pattern
            // below.
            nickName = userName.getText().toString().trim();
            if (TextUtils.isEmpty(nickName)) {
                ToastUtil.showToast(this, R.string.error_empty_usrName, Toast.LENGTH_SHORT);
                userName.requestFocus();
                return;
            }
            // This allows only ASCII letters, digits, underscore and the CJK range from 4E00 to
            // 9FA5, and it needs at least one character. Example: "Tom_1" passes, while "Tom 1"
            // and "Tom-1" fail.
            String reg = "^[a-zA-Z0-9_\u4e00-\u9fa5]+$";
            if (!(nickName.matches(reg)))
            {
                ToastUtil.showToast(this, this.getString(R.string.string_nickname_error), Toast.LENGTH_SHORT);
                userName.requestFocus();
                return;
            }
            UpdateNickNameReq userReq = new UpdateNickNameReq();
            userReq.setMOBILE(HBApplication.getMOBILENO());
            userReq.setNICKNAME(nickName);
            // The keyboard is closed before the request so it does not cover the progress dialog.
            hideSoftInput(new View[] { userName });
            updateNickName(userReq);
            break;
        case R.id.btn_back:
            this.finish();
            break;
        default:
            break;
        }
    }
    
    /**提交昵称修改请求
     * @param userReq
     */
    public void updateNickName(UpdateNickNameReq userReq) {
        m_pDialog.show();
        Gson gson = new Gson();
        // The request object is serialized to a JSON string and sent as the body, rather than as
        // form parameters.
        String s=gson.toJson(userReq);
        // 发送请求
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "updateUser_url"),
                s, new HttpCallBack<UpdateNickNameRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                            UpdateNickNameRsp response) {
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            // The dialog is hidden rather than dismissed, so the same instance can
                            // be shown on the next save, and onDestroy dismisses it.
                            m_pDialog.hide();
                        }
                        checkVerifyResult(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            String rawJsonData, UpdateNickNameRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        // A failed request only hides the dialog here, and the screen stays open
                        // so the user can retry.
                        if (m_pDialog != null && m_pDialog.isShowing()) {
                            m_pDialog.hide();
                        }
                    }
                });
    }
    
    /**
     * 处理昵称修改结果
     */
    private void checkVerifyResult(UpdateNickNameRsp userRsp) {
        String code=userRsp.getRETCODE();
        // Only this return code counts as a successful update.
        if("AAAAAAA".equals(code))
        {
            // nickName holds the trimmed value that passed the pattern check when the request was
            // sent.
            userInfo.setNICKNAME(nickName);
            HBApplication.setUserInfo(userInfo);
            SharedPreferencesUtil.saveObject("login", "UserInfo", userInfo);
            ToastUtil.showToast(this, R.string.update_userName_success,Toast.LENGTH_SHORT);
            finish();
        }else if(!TextUtils.isEmpty(code)){
            String errorCode =SharedPreferencesUtil.getErrorCode(code);
            if(!TextUtils.isEmpty(errorCode)){
               ToastUtil.showToast(this, errorCode, Toast.LENGTH_SHORT);
            }
        }
        
       
    }
    
    /**
     * 
     * @Title: hideSoftInput
     * @Description: 隐藏键盘
     */
    public void hideSoftInput(View[] view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each view's window token is used, so the keyboard is closed whichever of the given
        // fields opened it.
        for (int i = 0; i < view.length; i++) {
            imm.hideSoftInputFromWindow(view[i].getWindowToken(), 0);
        }
    }
}
