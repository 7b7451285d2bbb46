/* Stand-in for the maker's HCE library read screen (a device screen): reads this phone's cloud card; see README. */
package com.seltarix.icm.hcelib.hce.activity;

import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;
import com.seltarix.icm.csdlxy.activity.ICCardReaderActivity;

public class HceCardReadResultActivity extends ICCardReaderActivity {

    @Override
    protected ReadCardOperator reader() {
        return new ReadHceCardOperatorImpl(this);
    }
}
