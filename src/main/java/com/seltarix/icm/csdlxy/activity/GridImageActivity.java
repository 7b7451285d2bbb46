/*
 * Lists the image paths from the external media store and shows them in a grid loaded by Glide.
 * Tapping an image uploads it, resized by ImageUtil, as the user's photo. The upload names the
 * file under the organisation id and posts it with the mobile number. On the success code, the
 * bare file name becomes PHOTOPATH of the saved UserInfo, in both HBApplication and shared
 * preferences, and the page closes.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.entity.resp.BaseRsp;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.ImageUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * 选择头像: the phone's pictures in a grid; the one tapped is uploaded as the new photo.
 */
public class GridImageActivity extends BaseActivity {

    /**
     * Filled once in onCreate; grid positions index straight into this list, both for display and
     * for the tap.
     */
    private final List<String> paths = new ArrayList<String>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_image);
        TextView tv = (TextView) findViewById(R.id.header_white_title);
        tv.setText(R.string.string_52);
        findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog = new ProgressDialog(this);
        // Only the DATA column is requested, so column 0 of each row is the file path. A null
        // cursor leaves the list, and so the grid, empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled ImageView when the grid offers one; Glide then loads the new
                // file into that view.
                ImageView iv = convertView == null ? new ImageView(GridImageActivity.this) : (ImageView) convertView;
                // A fixed 240-pixel cell height with centre crop keeps every cell the same size
                // whatever the image's proportions.
                iv.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(GridImageActivity.this).load(new File(paths.get(position))).into(iv);
                return iv;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                uploadImage(paths.get(position));
            }
        });
    }

    /** Uploads the picture as UserPhotoActivity does with the camera's. */
    private void uploadImage(String path) {
        progressDialog.setTitle(R.string.uploading_photos);
        progressDialog.show();
        // For organisation id "A1" the name is "A1/" plus the generated file name. The part after
        // the last slash is what later becomes PHOTOPATH.
        final String imgName = HBApplication.getOrgId() + "/" + ImageUtil.getUpLoadFileName();
        RequestParams params = new RequestParams();
        params.put("MOBILE", HBApplication.getMOBILENO());
        // The picture is converted by ImageUtil.transImage with the arguments 245, 245 and 70. It
        // is sent from memory as the IMGHEX part, using the composed name as its file name.
        params.put("IMGHEX", new ByteArrayInputStream(ImageUtil.transImage(path, 245, 245, 70)), imgName,
                "mutilpart/form-data");
        AsyncHttpHelper.getInstance().post(this,
                HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "updatePhoto_url"), params,
                new HttpCallBack<BaseRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseRsp response) {
                        // Dismissed on any server reply, before the return code is checked.
                        progressDialog.dismiss();
                        String code = response.getRETCODE();
                        if ("AAAAAAA".equals(code)) {
                            ToastUtil.showToast(GridImageActivity.this, R.string.lable_modifyimg_success, Toast.LENGTH_SHORT);
                            // The persisted UserInfo is read, updated and written back to both the
                            // static field and preferences, so the two agree.
                            UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
                            userInfo.setPHOTOPATH(imgName.substring(imgName.lastIndexOf('/') + 1));
                            HBApplication.setUserInfo(userInfo);
                            SharedPreferencesUtil.saveObject("login", "UserInfo", userInfo);
                            finish();
                        } else if (!TextUtils.isEmpty(code)) {
                            // An empty code, or one with no stored message, ends with no feedback.
                            String errorCode = SharedPreferencesUtil.getErrorCode(code);
                            if (!TextUtils.isEmpty(errorCode)) {
                                ToastUtil.showToast(GridImageActivity.this, errorCode, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          String rawJsonData, BaseRsp errorResponse) {
                        // A transport failure always ends in the failure toast.
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        progressDialog.dismiss();
                        ToastUtil.showToast(GridImageActivity.this, R.string.lable_modifyimg_faild, Toast.LENGTH_SHORT);
                    }
                });
    }
}
