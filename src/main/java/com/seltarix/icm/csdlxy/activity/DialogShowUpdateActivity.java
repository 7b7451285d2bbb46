/*
 * Shows an update prompt that fills the screen. Its texts are chosen from the saved language
 * setting: 1 is English, 2 is Chinese, and any other value uses Chinese only when the locale's
 * country is CN. A non-empty "remark" extra replaces the message, with each literal backslash-n
 * turned into a line break. Confirm deletes any file at the "filePath" extra and, if a download
 * URL is given, opens DialogShowUVProgressActivity with it. Cancel finishes all activities in
 * PublicWay.activityList only when "isForce" is true, which is also its default. Both buttons, and
 * onStop, finish this activity.
 */
package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.util.feedback.PublicWay;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DialogShowUpdateActivity extends Activity {


    private Button bt_confirm;
    /**
     * Starts empty and is always replaced by one of the language texts below, or by the remark.
     */
    String notice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customdialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        Intent intent = getIntent();
        final String downloadURL = intent.getStringExtra("downloadURL");
        String remark = intent.getStringExtra("remark");
        final String filePath = intent.getStringExtra("filePath");
        // If the extra is missing, the update is treated as forced.
        final boolean isForce = intent.getBooleanExtra("isForce", true);
        Button tvConfirm = (Button) findViewById(R.id.confirm_btn);
        Button tvCancel = (Button) findViewById(R.id.cancel_btn);
        TextView title = (TextView) findViewById(R.id.title);
        int savedLanguageType = LocalManageUtil.getSetLanguageLocaleInt(this);
        if (savedLanguageType == 1) {
            notice = "A new version was found and recommended to update the app!";
            title.setText("Tip");
            tvConfirm.setText("OK");
            tvCancel.setText("Cancel");
        }else if(savedLanguageType == 2){
            notice = "发现新版本，建议立即更新使用!";
            title.setText("提示");
            tvConfirm.setText("确定");
            tvCancel.setText("取消");
        } else {
            // Used only when the saved setting is neither 1 nor 2.
            Locale mLocale = LocalManageUtil.getLocale();
            String country = mLocale.getCountry();
            if ("CN".equals(country)) {
                notice = "发现新版本，建议立即更新使用!";
                title.setText("提示");
                tvConfirm.setText("确定");
                tvCancel.setText("取消");
            } else {
                notice = "A new version was found and recommended to update the app!";
                title.setText("Tip");
                tvConfirm.setText("OK");
                tvCancel.setText("Cancel");
            }
        }
        if (remark != null && !"".equals(remark)) {
            // Turns the two-character sequence backslash-n sent in the remark into real newlines.
            notice = remark.replace("\\n", "\n");
        }
        TextView tvMessage = (TextView) findViewById(R.id.message);
        tvMessage.setText(notice);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(filePath);
                // Deletes any file already at filePath before the new download starts.
                if (file.exists()) {
                    file.delete();
                }
                if (downloadURL != null && !"".equals(downloadURL)) {
                    Intent intent = new Intent(DialogShowUpdateActivity.this, DialogShowUVProgressActivity.class);
                    intent.putExtra("downloadURL", downloadURL);
                    // NEW_TASK is added because this activity finishes right after starting the
                    // download screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // Finishes even when no URL was given, so confirm then only dismisses the prompt.
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Activity> activityList = PublicWay.activityList;
                // When the update is not forced, cancel closes only this prompt.
                if (isForce && activityList != null && activityList.size() > 0) {
                    for (Activity activity : activityList) {
                        activity.finish();
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishes on stop, so the prompt does not stay behind when it is covered or the app goes
        // to the background.
        finish();
    }
}
