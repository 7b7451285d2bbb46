/*
 * Shows the stored user's profile and sends taps on the photo and nickname rows to their editor
 * screens. onCreate only binds views and listeners. All values are filled in onResume from the
 * UserInfo kept under "login"/"UserInfo" and from the application's mobile number, so views are
 * bound first and data is loaded on every resume.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;

/**
 * 个人信息: the stored user's photo, nickname, name and mobile; opens the photo and nickname screens.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound once in onCreate, which always runs before onResume, so onResume can fill them without
     * null checks.
     */
    private ImageView user_photo;
    private TextView user_nickname;
    private TextView user_name;
    private TextView user_mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        TextView tv = (TextView) findViewById(R.id.header_white_title);
        tv.setText(R.string.lable_user_info);
        findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        user_photo = (ImageView) findViewById(R.id.user_photo);
        user_nickname = (TextView) findViewById(R.id.user_nickname);
        user_name = (TextView) findViewById(R.id.user_name);
        user_mobile = (TextView) findViewById(R.id.user_mobile);
        // Both rows share this activity as listener; onClick tells them apart by view id.
        findViewById(R.id.ll_user_photo).setOnClickListener(this);
        findViewById(R.id.ll_user_nickname).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return, so a changed photo or nickname shows at once.
        UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
        // The stored UserInfo must be present, as its fields are read without a check.
        user_nickname.setText(userInfo.getNICKNAME());
        user_name.setText(userInfo.getACCNAME());
        user_mobile.setText(HBApplication.getMOBILENO());
        // The image address is HBApplication.URL, then "/attachment/", then PHOTOPATH, so a path
        // "p.jpg" becomes URL + "/attachment/p.jpg"; the placeholder shows until the load
        // completes.
        Glide.with(this).load(HBApplication.URL + "/attachment/" + userInfo.getPHOTOPATH())
                .placeholder(android.R.drawable.ic_menu_myplaces).into(user_photo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_user_photo:
            startActivity(new Intent(this, UserPhotoActivity.class));
            break;
        case R.id.ll_user_nickname:
            startActivity(new Intent(this, UserUpdateNameActivity.class));
            break;
        default:
            break;
        }
    }
}
