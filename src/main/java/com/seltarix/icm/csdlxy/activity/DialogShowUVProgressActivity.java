/*
 * Downloads an update package from the URL passed in the launching intent, shows its progress in a
 * dialog, then hands the saved file to the system package installer. onCreate reads the URL and
 * asks for permission to write to external storage. If it is granted, passPermissons starts
 * AppUpdateRunnable on a worker thread and builds the progress dialog; if it is refused, quitApp
 * closes the app after two seconds. The worker writes the response body to disk through
 * downloadUpdateFile and posts DOWN_PROCESS, DOWN_OK or DOWN_ERROR messages to `handler`, which
 * updates the dialog views. A failed download ends in quitSys, which finishes every activity in
 * PublicWay.activityList and then this one.
 */
package com.seltarix.icm.csdlxy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.HttpClientUtil;
import com.seltarix.icm.csdlxy.util.PermissionsUtils;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.feedback.PublicWay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DialogShowUVProgressActivity extends BaseActivity {

    /**
     * Created in passPermissons; dismissed on DOWN_OK and in onDestroy, which also clears it.
     */
    private ProgressDialog pd;
    /**
     * Set in onCreate from the "downloadURL" extra and read by the worker thread.
     */
    String downloadURL;
    public Handler quitAppHandler = new Handler();

    /**
     * These three views come from the dialog's notification_item layout, not from the activity
     * layout, and are assigned in passPermissons.
     */
    private TextView textview;
    private ProgressBar content_view_progress;
    private TextView content_view_jin;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity. The worker thread only sends messages here, and all view changes
     * run on that thread.
     */
    @SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OK:
                    // Builds the installer intent for the file the worker saved under APP_PATH,
                    // then forces the progress display to 100% before launching it.
                    Intent intent = getFileIntent(HBApplication.APP_PATH);
                    textview.setText(getString(R.string.lable_download_success));
                    content_view_progress.setProgress(100);
                    content_view_jin.setText("100%");
                    startActivity(intent);
                    if (pd != null) {
                        pd.dismiss();
                    }
                    break;
                case DOWN_ERROR:
                    textview.setText(getString(R.string.lable_download_fail));
                    // The dialog stays up with the failure text. quitSys finishes the activity a
                    // second later, and onDestroy then dismisses pd.
                    quitSys();
                    break;
                case DOWN_PROCESS:
                    textview.setText(getString(R.string.lable_downloading));
                    // msg.obj is the boxed Integer percent that downloadUpdateFile puts in the
                    // message.
                    content_view_progress.setProgress((Integer) msg.obj);
                    content_view_jin.setText(msg.obj + "%");
                    break;
            }
        }
    };
    public class AppUpdateRunnable implements Runnable {

        @Override
        public void run() {
            File file = new File(HBApplication.APP_PATH, HBApplication.APP_ND_NAME);
            if (!file.exists()) {
                // Only the parent directories are created; the file itself is created or truncated
                // when downloadUpdateFile opens it for writing.
                file.getParentFile().mkdirs();
            }
			try {
				long fileSize = downloadUpdateFile(downloadURL, file);
				// A body of zero bytes sends no message, so the dialog keeps its last state.
				if (fileSize > 0) {
				    handler.sendEmptyMessage(DOWN_OK);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every failure ends here, including a non-200 status that downloadUpdateFile
				// turns into an exception.
				handler.sendEmptyMessage(DOWN_ERROR);
			}
			
        }
    }
    PermissionsUtils.IPermissionsResult permissionsResultStorage = new PermissionsUtils.IPermissionsResult() {

        @Override
        public void passPermissons() {
            // The download starts before the dialog is built; its views are looked up just below.
            new Thread(new AppUpdateRunnable()).start();
            pd = new ProgressDialog(DialogShowUVProgressActivity.this);
            pd.setMessage(getResources().getString(R.string.loading));
            pd.setCancelable(false);
            pd.show();
            // Replaces the dialog's content with notification_item after show(), so the three
            // progress views are found inside the dialog.
            pd.setContentView(R.layout.notification_item);
            textview = (TextView) pd.findViewById(R.id.content_view_text1);
            content_view_progress = (ProgressBar) pd.findViewById(R.id.content_view_progress);
            content_view_jin = (TextView) pd.findViewById(R.id.content_view_jin);
            // A max of 100 matches the whole-number percentages that DOWN_PROCESS carries.
            content_view_progress.setMax(100);
            content_view_jin.setText("0%");
        }

        @Override
        public void forbitPermissons() {
            ToastUtil.showToast(DialogShowUVProgressActivity.this, getString(R.string.lable_open_permission), Toast.LENGTH_SHORT);
            quitApp();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_version_progress);

        Intent intent = getIntent();
        downloadURL = intent.getStringExtra("downloadURL");
        String[] permissionsStorage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant or refusal comes back through permissionsResultStorage, either directly or
        // after onRequestPermissionsResult forwards the system's answer.
        PermissionsUtils.getInstance().chekPermissions(this, permissionsStorage, permissionsResultStorage);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // version update handler
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static Handler versionUpdateHandler = new Handler();
    /**
     * Message codes that the worker sends to `handler`.
     */
    private static final int DOWN_OK = 1;
    private static final int DOWN_ERROR = 0;
    private static final int DOWN_PROCESS = 2;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the runtime permission answer to PermissionsUtils, which calls passPermissons
        // or forbitPermissons.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }




    /**
     * Overwrites saveFile with the body of a GET request to downloadUrl in 1024-byte reads and
     * returns the number of bytes written. It throws on a non-200 status or on any I/O error.
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {

        long downloadSize = 0;
        int reportCount = 0;
        HttpClient httpClient = HttpClientUtil.getNewHttpClient();
        HttpGet httpGet = new HttpGet(downloadUrl);
        HttpResponse response;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception(response.getStatusLine().toString());
            }
            HttpEntity entity = response.getEntity();

            // getContentLength is -1 when the server gives no length; then downloadSize <= length
            // is never true, so no progress messages are sent.
            int length = (int) entity.getContentLength();
            is = entity.getContent();
            fileOutputStream = new FileOutputStream(saveFile, false);
            byte[] buf = new byte[1024];

            int readsize = 0;
            while (true) {
                readsize = is.read(buf);
                if (readsize <= 0) {
                    break;
                }
                fileOutputStream.write(buf, 0, readsize);
                downloadSize += readsize;

                // Sends a progress message once percent reaches ten times the number already sent,
                // so there is at most one message per read. With length 5000, the reads reach
                // 1024, 2048, 3072, 4096 and 5000 bytes, which give 20, 41, 61, 82 and 100; these
                // pass the thresholds 0, 10, 20, 30 and 40, so all five are sent.
                if (downloadSize <= length) {
                    int percent = Integer.parseInt(new DecimalFormat("0").format(Float.valueOf(downloadSize * 100)
                            / Float.valueOf(length)));
                    if (percent >= reportCount * 10) {
                        Message msg = new Message();
                        msg.what = DOWN_PROCESS;
                        msg.obj = percent;
                        handler.sendMessage(msg);
                        reportCount++;
                    }
                }
            }
            is.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so AppUpdateRunnable can post DOWN_ERROR.
            throw e;
        } finally {
            // Closes the streams when an exception skipped the close calls above.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return downloadSize;
    }

    /**
     * After one second, shows the failure toast, finishes every activity in
     * PublicWay.activityList, and then finishes this one. It posts through the static
     * versionUpdateHandler.
     */
    public void quitSys() {
        versionUpdateHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ToastUtil.showToast(DialogShowUVProgressActivity.this, getString(R.string.lable_download_fail));
                List<Activity> activityList = PublicWay.activityList;
                if (activityList != null && activityList.size() > 0) {
                    for (Activity activity : activityList) {
                        activity.finish();

                    }
                }
                DialogShowUVProgressActivity.this.finish();

            }
        }, 1000);
    }

    /**
     * Does the same as quitSys but without a toast, after two seconds, and through quitAppHandler.
     */
    public void quitApp() {
        quitAppHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<Activity> activityList = PublicWay.activityList;
                if (activityList != null && activityList.size() > 0) {
                    for (Activity activity : activityList) {
                        activity.finish();

                    }
                }
                DialogShowUVProgressActivity.this.finish();
            }
        }, 2000);
    }

    public Intent getFileIntent(String path) {
        File file = new File(path, HBApplication.APP_ND_NAME);
        Uri uri = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = FileProvider.getUriForFile(this, "com.seltarix.icm.csdlxy.fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        return intent;
    }

    public static String getMIMEType(File f) {
        String type = "";
        String fName = f.getName();
        // The text after the last dot; with no dot, lastIndexOf gives -1, so this is the whole
        // name. "update.apk" gives "apk".
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length());
        if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*/*";
        }
        return type;
    }
}
