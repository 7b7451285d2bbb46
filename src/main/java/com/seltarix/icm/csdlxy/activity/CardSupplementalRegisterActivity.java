/*
 * The same card page as recharge, with only the title changed.
 */
package com.seltarix.icm.csdlxy.activity;

import com.seltarix.icm.csdlxy.R;

/**
 * 卡补登记：显示所选的卡
 */
public class CardSupplementalRegisterActivity extends CardRechargeActivity {

    @Override
    protected int title() {
        return R.string.lable_card_rechrage;
    }
}
