/* Stand-in for the maker's bracelet card reader over BLE (a device): reads the 手环 card in range; see README. */
package com.seltarix.icm.blelib.comm.LAwatch;

import android.content.Context;

import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.blelib.comm.StandInReader;

public class BLEReadCardOperatorImpl extends StandInReader {

    public BLEReadCardOperatorImpl(Context context) {
    }

    @Override
    protected StandInCard card() {
        return StandInCard.at("手环");
    }
}
