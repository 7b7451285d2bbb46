/* Stand-in for the maker's HCE cloud card of this phone (a device): the seed's first 云卡, or the 云卡 held; see README. */
package com.seltarix.icm.hcelib.hce.activity;

import android.content.Context;

import com.seltarix.icm.blelib.comm.StandInCard;
import com.seltarix.icm.blelib.comm.StandInReader;

public class ReadHceCardOperatorImpl extends StandInReader {

    public ReadHceCardOperatorImpl(Context context) {
    }

    @Override
    protected StandInCard card() {
        StandInCard c = StandInCard.at("云卡");
        return c != null ? c : StandInCard.first("云卡");
    }

    /** Whether this phone holds the cloud card cardNo. */
    public boolean hasCloudCardOnCurrentOrgID(String cardNo) {
        StandInCard c = card();
        return c != null && c.cardNo.equals(cardNo);
    }
}
