/*
 * Adds a read button to the card page. The page shows tip() as the prompt, tries one read straight
 * away in onCreate, and reads again on every tap. A read succeeds only when the serial returned by
 * reader(), queried with the organisation's offline AID, matches the card's serial, ignoring case.
 * Subclasses change only reader() and tip().
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.icmlib.ReadCardOperatorImpl;

/**
 * 大卡余额查询：读卡器读到所选卡片后显示其余额和序列号
 */
public class ICCardReaderActivity extends CardRechargeActivity {

    @Override
    protected int title() {
        return R.string.lable_card_read;
    }

    protected ReadCardOperator reader() {
        return new ReadCardOperatorImpl(this);
    }

    protected int tip() {
        return R.string.lable_put_card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTip.setText(tip());
        Button read = (Button) findViewById(R.id.card_info_btn);
        read.setText(R.string.lable_read_card);
        read.setVisibility(View.VISIBLE);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!read()) {
                    ToastUtil.showToast(ICCardReaderActivity.this, R.string.lable_read_card_fail, Toast.LENGTH_SHORT);
                }
            }
        });
        // This first read is silent; only button taps show the failure toast.
        read();
    }

    /** Reads the card in reach; true when it is the chosen card. */
    private boolean read() {
        // Each read builds a fresh operator through reader().
        String serial = reader().getCardSerialNo(HBApplication.getOrgOfflineAID());
        // A null serial and a different card's serial both count as failure, so only the card
        // chosen on the previous page is accepted.
        if (serial == null || !serial.equalsIgnoreCase(cardInfo.getCARDSERIALNO())) {
            return false;
        }
        tvTip.setText(getString(R.string.lable_read_card_ok, serial));
        return true;
    }
}
