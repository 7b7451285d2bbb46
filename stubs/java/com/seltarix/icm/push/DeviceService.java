/* Stand-in for the maker's push service (com.seltarix.icm.push): see README. */
package com.seltarix.icm.push;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DeviceService extends Service {

    private final MyBinder binder = new MyBinder();

    public class MyBinder extends Binder {

        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void pushMsg(String otherParty, String json) {
    }
}
