/*
 * Lets the user replace their profile photo, either by taking one with the camera or by handing
 * off to GridImageActivity to pick one. For the camera path, onClick inserts an empty MediaStore
 * image row and passes its URI as the capture output, and onActivityResult reads the photo back
 * from that same URI. A null result intent sends the URI to UploadImages, which turns the file
 * into bytes through ImageUtil and posts them asynchronously. Otherwise the image is decoded with
 * screen-based subsampling, re-encoded as JPEG and posted from a worker thread by
 * UpLoadImgeByByte. Both uploads share one ProgressDialog, which is created in initView and
 * dismissed in onDestroy.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 更新头像
 * 
 */
public class UserPhotoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView icon;
    /**
     * iconx_1 behaves like take_photo and iconx_2 like choice_photo, because onClick routes each
     * pair to the same branch.
     */
    private ImageView iconx_1;
    private ImageView iconx_2;
    private TextView take_photo;
    private TextView choice_photo;
    /**
     * Passed with the camera intent in onClick, so the capture result comes back through
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Shared by both upload paths and created in initView, so onDestroy depends on initView having
     * run during onCreate.
     */
    private ProgressDialog progressDialog;
    private ImageView btn_back;
    /**
     * Content URI of the MediaStore row created just before the camera starts. The camera writes
     * the photo there, and onActivityResult reads it back from this field. It is kept in the
     * saved instance state, as the system may recreate this screen while the camera is open.
     */
    private Uri imageFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_photo);
        TextView tv=(TextView) findViewById(R.id.header_white_title);
        tv.setText(getString(R.string.string_27));
        btn_back=(ImageView) findViewById(R.id.header_white_btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
        initView();
        // Restores the pending capture URI when the screen is recreated while the camera is in
        // front, so the result handler still knows where the photo was written.
        if (savedInstanceState != null) {
            imageFilePath = savedInstanceState.getParcelable("imageFilePath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageFilePath", imageFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    protected void initView() {
        // Created here, before any click can start an upload that shows it.
        progressDialog = new ProgressDialog(this);
        icon = (ImageView) findViewById(R.id.icon);
        iconx_1 = (ImageView) findViewById(R.id.iconx_1);
        iconx_2 = (ImageView) findViewById(R.id.iconx_2);
        take_photo = (TextView) findViewById(R.id.take_photo);
        choice_photo = (TextView) findViewById(R.id.choice_photo);
        take_photo.setText(R.string.takePhoto);
        choice_photo.setText(R.string.choicePhoto);
        take_photo.setOnClickListener(this);
        choice_photo.setOnClickListener(this);
        iconx_1.setOnClickListener(this);
        iconx_2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            this.finish();
            break;
        case R.id.take_photo:
        case R.id.iconx_1:
            ToastUtil.showToast(getApplicationContext(), getString(R.string.string_50), Toast.LENGTH_SHORT);

            // 调用相机拍照
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Inserting the row first gives the camera an existing content URI to write into, and
            // keeping it in imageFilePath tells the result handler where the photo went.
            // DISPLAY_NAME comes from getUpLoadFileName, so two captures in the same second get
            // the same display name.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, getUpLoadFileName());
            values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            imageFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
            startActivityForResult(photoIntent, REQUEST_CODE_CAMERA);
            break;
        case R.id.choice_photo:
        case R.id.iconx_2:

            ToastUtil.showToast(getApplicationContext(), getString(R.string.string_51), Toast.LENGTH_SHORT);

            // The picker flow is handed off completely: this screen finishes right after starting
            // GridImageActivity, so it never receives a result from it.
            Intent intent = new Intent(this, GridImageActivity.class);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }

    // 照片结果处理
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled capture falls through and nothing is uploaded. Both branches read the photo
        // from imageFilePath, not from the contents of the returned intent.
        if (result == RESULT_OK) {
            if (data == null) {
                // When the camera returns no intent, the saved URI goes to the ImageUtil-based
                // upload.
                UploadImages(imageFilePath);
                
            } else {
                try {
                    Display display = getWindowManager().getDefaultDisplay();
                    
                    // The screen size in pixels is the limit used to pick the subsampling factor
                    // below.
                    int dw=display.getWidth();   
                    int dh=display.getHeight();   
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // inJustDecodeBounds如果设置为true,仅仅返回图片实际的宽和高,宽和高是赋值给opts.outWidth,opts.outHeight;
                    op.inJustDecodeBounds = true;  
                    // This first stream only supplies the dimensions, because a bounds-only decode
                    // returns no bitmap. It is closed, and a second stream is opened for the real
                    // decode.
                    InputStream in = getContentResolver().openInputStream(imageFilePath);
                          BitmapFactory.decodeStream(in, null, op);            
                    in.close();
                
                // 计算缩放比
                    int wRatio = (int) Math.ceil(op.outWidth / (float) dw);   
                    int hRatio = (int) Math.ceil(op.outHeight / (float) dh);
                // 如果超出指定大小，则缩小相应的比例
                    if (wRatio > 1 && hRatio > 1) {   
                           if (wRatio > hRatio) {    
                                 op.inSampleSize = wRatio; // 设置缩放比例  
                           } else {    
                                 op.inSampleSize = hRatio;   
                           }   
                    }   
                    // This must be reset, or the second decode would again return only bounds and
                    // no pixels.
                    op.inJustDecodeBounds = false;   
                
                    in = getContentResolver().openInputStream(imageFilePath);
                    Bitmap pic = BitmapFactory.decodeStream(in,
                            null, op);
                    in.close();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Re-encodes the decoded bitmap into memory as JPEG at quality 100, and these
                    // bytes are exactly what UpLoadImgeByByte sends.
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    UpLoadImgeByByte(byteArray);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(this, getString(R.string.lable_modifyimg_faild), Toast.LENGTH_SHORT);
                }
            }

        }
    }

    // 生成文件名字
    @SuppressLint("SimpleDateFormat")
    private static String getUpLoadFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted 'IMG' is literal text, so names look like IMG_ followed by an 8-digit date,
        // an underscore, a 6-digit time and .jpg, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    
    /**
     * 上传图片
     */
    public void UploadImages(Uri uri){
        progressDialog.setTitle(R.string.uploading_photos);
        progressDialog.show();
        // The upload name carries the org id as a folder-like prefix. On success, only the part
        // after the last '/' is stored as the photo path.
        final String imgName=HBApplication.getOrgId()+"/"+ImageUtil.getUpLoadFileName();
        // The content URI is resolved to a file path, and ImageUtil turns that file into the bytes
        // sent as the IMGHEX part.
        byte[] imgBytes = ImageUtil.transImage(ImageUtil.getRealFilePath(this, uri), 245, 245, 70);
        RequestParams m_params = new RequestParams();
         
        m_params.put("MOBILE", HBApplication.getMOBILENO());
        // Sent as a multipart file part, with imgName as its file name and a JPEG content type.
        m_params.put("IMGHEX", new ByteArrayInputStream(imgBytes), imgName,
                "image/jpeg");
        AsyncHttpHelper.getInstance().post(this,
                HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "updatePhoto_url"), m_params,
                new HttpCallBack<BaseRsp>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                            BaseRsp response) {
                        progressDialog.dismiss();
                        String code=response.getRETCODE();
                        // Only this return code counts as success. The UserInfo cached in
                        // preferences gets the new photo name, is handed to HBApplication and
                        // saved back, and then the screen closes.
                        if("AAAAAAA".equals(code))
                        {
                            ToastUtil.showToast(UserPhotoActivity.this, R.string.lable_modifyimg_success, Toast.LENGTH_SHORT);
                           progressDialog.dismiss();
                            // Example: for imgName "org/IMG_x.jpg", lastIndexOf('/') is 3, so
                            // substring(4) stores "IMG_x.jpg".
                            String photoName=imgName.substring(imgName.lastIndexOf('/')+1);
                            UserInfo userInfo = (UserInfo)SharedPreferencesUtil.getObject("login","UserInfo");
                            userInfo.setPHOTOPATH(photoName);
                            HBApplication.setUserInfo(userInfo);
                            SharedPreferencesUtil.saveObject("login","UserInfo", userInfo);
                            finish();
                        }else if(!TextUtils.isEmpty(code)){
                            String errorCode =SharedPreferencesUtil.getErrorCode(code);
                            if(!TextUtils.isEmpty(errorCode)){
                               ToastUtil.showToast(UserPhotoActivity.this, errorCode, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            String rawJsonData, BaseRsp errorResponse) {
                        // On a transport failure the user is sent to UserInfoActivity and this
                        // screen closes.
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        progressDialog.dismiss();
                        Intent intent = new Intent(UserPhotoActivity.this, UserInfoActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * 上传数据
     */
    public void UpLoadImgeByByte(final byte[] imgBytes) {
        progressDialog.setTitle(R.string.uploading_photos);
        progressDialog.show();
        // The post runs on a new thread because SyncHttpClient.post blocks until the response
        // arrives. The dialog is shown first, on the thread that called this method.
        new Thread() {
            @Override
            public void run() {
                // This name has no org-id prefix, unlike the one built in UploadImages.
                final String imgName = getUpLoadFileName();
                SyncHttpClient syncHttpClient = new SyncHttpClient();
                syncHttpClient.setTimeout(30);
                RequestParams mParams = new RequestParams();
                mParams.put("MOBILE", HBApplication.getMOBILENO());
                mParams.put("IMGHEX", new ByteArrayInputStream(imgBytes), imgName,
                        "image/jpeg");
                // Success leads to LoginActivity and failure to UserInfoActivity, and in both
                // cases the dialog is dismissed and this screen finishes. The response body is not
                // inspected, and the cached UserInfo is left unchanged on this path.
                syncHttpClient.post(
                        HBApplication.REQURL + ConfigUtil.getPropertiesURL(UserPhotoActivity.this, "updatePhoto_url"),
                        mParams, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                progressDialog.dismiss();
                                ToastUtil.showToast(UserPhotoActivity.this,
                                        getString(R.string.lable_modifyimg_faild), Toast.LENGTH_SHORT);

                                Intent intent = new Intent(UserPhotoActivity.this, UserInfoActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                progressDialog.dismiss();
                                ToastUtil.showToast(UserPhotoActivity.this,
                                        getString(R.string.lable_modifyimg_success), Toast.LENGTH_SHORT);
                                Intent intent = new Intent(UserPhotoActivity.this, LoginActivity.class);
                                startActivity(intent);

                                finish();
                            }
                        });
            }
        }.start();
    }
}
