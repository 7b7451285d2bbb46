/*
 * Shows how an operation ended. Callers build the Intent with getIntent, which packs the title,
 * success flag, message and an optional return code as extras. onCreate reads them back to set the
 * title, a green success or red failure label, and the message. The back and OK buttons both just
 * finish.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

/**
 * 操作结果页：标题、成功或失败、说明
 */
public class OperationResultActivity extends BaseActivity {

    public static Intent getIntent(Context context, String title, boolean success, String message) {
        // Passes a null return code, so nothing is appended to the message.
        return getIntent(context, title, success, message, null);
    }

    public static Intent getIntent(Context context, String title, boolean success, String message, String retcode) {
        Intent intent = new Intent(context, OperationResultActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        intent.putExtra("retcode", retcode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_result);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.header_white_title)).setText(intent.getStringExtra("title"));
        // A missing flag reads as false, so the page shows failure.
        boolean success = intent.getBooleanExtra("success", false);
        TextView state = (TextView) findViewById(R.id.result_state);
        state.setText(success ? R.string.lable_success : R.string.lable_fail);
        state.setTextColor(getResources().getColor(success ? R.color.color_text_light_green : R.color.color_text_red));
        String message = intent.getStringExtra("message");
        // Message "Done" with code "E01" displays as "Done（E01）" in full-width parentheses. An
        // empty or null code shows the message alone.
        String retcode = intent.getStringExtra("retcode");
        ((TextView) findViewById(R.id.result_message)).setText(TextUtils.isEmpty(retcode) ? message : message + "（" + retcode + "）");
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.header_white_btn_back).setOnClickListener(close);
        findViewById(R.id.result_ok).setOnClickListener(close);
    }
}
