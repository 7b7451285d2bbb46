/* Stand-in for the maker's push service (com.seltarix.icm.push): see README. */
package com.seltarix.icm.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DeviceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
