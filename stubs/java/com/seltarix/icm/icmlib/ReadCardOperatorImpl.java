/* Stand-in for the maker's IC card reader (NFC or the Bluetooth terminal; a device): reads the 大卡 held to it; see README. */
package com.seltarix.icm.icmlib;

import android.content.Context;

import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.blelib.comm.StandInReader;

public class ReadCardOperatorImpl extends StandInReader {

    public ReadCardOperatorImpl(Context context) {
    }

    @Override
    protected StandInCard card() {
        return StandInCard.at("大卡");
    }
}
