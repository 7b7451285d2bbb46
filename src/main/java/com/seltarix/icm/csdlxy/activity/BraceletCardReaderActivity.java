/*
 * Reuses the card-reading screen, but swaps in a Bluetooth bracelet reader and a prompt asking the
 * user to bring the bracelet near.
 */
package com.seltarix.icm.csdlxy.activity;

import com.seltarix.icm.blelib.comm.LAwatch.BLEReadCardOperatorImpl;
import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;
import com.seltarix.icm.csdlxy.R;

/**
 * 手环余额查询：经蓝牙读手环里的卡
 */
public class BraceletCardReaderActivity extends ICCardReaderActivity {

    @Override
    protected ReadCardOperator reader() {
        return new BLEReadCardOperatorImpl(this);
    }

    @Override
    protected int tip() {
        return R.string.lable_bracelet_near;
    }
}
