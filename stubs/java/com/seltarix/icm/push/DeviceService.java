/* Stand-in for the maker's push service (com.seltarix.icm.push): polls the backend stand-in for queued messages; see README. */
package com.seltarix.icm.push;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.qrpay.AsyncCallBack;
import com.seltarix.icm.csdlxy.qrpay.QRPaymentManager;
import com.seltarix.icm.csdlxy.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class DeviceService extends Service {

    /** How often the queued messages of the logged-in account are fetched. */
    public static final long FETCH_INTERVAL_MS = 2000;

    private final MyBinder binder = new MyBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public class MyBinder extends Binder {

        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (HBApplication.getAccId().length() > 0) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("ACCID", HBApplication.getAccId());
                QRPaymentManager.getInstance().getHttpRequest(DeviceService.this,
                        HBApplication.REQURL + ConfigUtil.getPropertiesURL(DeviceService.this, "pushFetch_url"),
                        new Gson().toJson(param), true, new AsyncCallBack() {
                            @Override
                            public void onCompleted(boolean success, Object obj) {
                                handler.postDelayed(fetch, FETCH_INTERVAL_MS);
                                if (success) {
                                    deliver((String) obj);
                                }
                            }
                        });
            } else {
                handler.postDelayed(fetch, FETCH_INTERVAL_MS);
            }
        }
    };

    /** Hands each fetched message to QRPaymentManager.procPushMsg. */
    private void deliver(String json) {
        JsonObject rsp = JsonParser.parseString(json).getAsJsonObject();
        if (!rsp.has("MSGLIST")) {
            return;
        }
        for (JsonElement e : rsp.getAsJsonArray("MSGLIST")) {
            JsonObject msg = e.getAsJsonObject();
            QRPaymentManager.getInstance().procPushMsg((HBApplication) getApplication(), this,
                    msg.get("MSG").getAsString(), msg.get("TYPE").getAsInt());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        handler.post(fetch);
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(fetch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Sends a message to another user's topic ("qrc/paying/CUSTNO"). */
    public static void pushMsg(String otherParty, String json) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("TOPIC", otherParty);
        param.put("MSG", json);
        QRPaymentManager.getInstance().getHttpRequest(HBApplication.mContext,
                HBApplication.REQURL + ConfigUtil.getPropertiesURL(HBApplication.mContext, "pushMsg_url"),
                new Gson().toJson(param), true, new AsyncCallBack() {
                    @Override
                    public void onCompleted(boolean success, Object obj) {
                    }
                });
    }
}
