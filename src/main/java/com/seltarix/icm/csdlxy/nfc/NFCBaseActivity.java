/*
 * Base activity for card-reading pages. showNFCdialog puts up a full-screen tip dialog and turns
 * on NFC reader mode, and onTagDiscovered reports each tag to the subclass's NFChandler.
 * closeNFCdialog, also run from onDestroy, removes the dialog and turns reader mode off.
 * Subclasses must set NFChandler before a tag arrives, or the result is dropped. The dialog
 * reference doubles as the flag that reader mode is on.
 */
package com.seltarix.icm.csdlxy.nfc;

import android.app.Activity;
import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.EnumDeviceType;
import com.seltarix.icm.csdlxy.util.NFCUtils;

/**
 * NFC读卡页面基类：显示贴卡提示，以读卡模式等待卡片，发现卡片后向NFChandler发送1000，卡片无法连接时发送1002
 */
public class NFCBaseActivity extends Activity implements NfcAdapter.ReaderCallback {

    public static final int MSG_CARD_FOUND = 1000;
    public static final int MSG_CONNECT_FAIL = 1002;

    /**
     * Set by subclasses; posting through it moves the card result onto that handler's thread.
     */
    protected Handler NFChandler;
    protected TextView tvTip;
    protected ImageView ivTip;
    /**
     * Non-null only between showNFCdialog and closeNFCdialog, which uses it to avoid disabling
     * reader mode twice.
     */
    private Dialog nfcDialog;

    /** NFC开启时用NFC读卡；没有NFC时用支付终端；有NFC但未开启时提示 */
    public EnumDeviceType getSupportDeviceType() {
        if (!NFCUtils.isNFCSupported(this)) {
            return EnumDeviceType.isDevice;
        }
        return NFCUtils.isNFCOpen(this) ? EnumDeviceType.isNFC : EnumDeviceType.isNotNFCDevice;
    }

    public void showNFCdialog() {
        // No parent root, because the view becomes the dialog's whole content.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);
        tvTip = (TextView) view.findViewById(R.id.tv_card_reader_tip);
        ivTip = (ImageView) view.findViewById(R.id.iv_card_reader_tip);
        ImageView btnBack = (ImageView) view.findViewById(R.id.header_white_btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's onDestroy then closes the dialog and reader mode.
                finish();
            }
        });
        ivTip.setImageResource(R.drawable.img_card_reader_tips);
        tvTip.setText(R.string.nfc_card_tip);
        nfcDialog = new Dialog(this, R.style.dialog);
        nfcDialog.setContentView(view);
        nfcDialog.show();
        // Set after show so the dialog window fills the screen.
        nfcDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Reads only NFC-A and NFC-B tags and skips NDEF probing. getDefaultAdapter returns null
        // on devices without NFC, so this should follow a getSupportDeviceType result of isNFC.
        NfcAdapter.getDefaultAdapter(this).enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    public void closeNFCdialog() {
        if (nfcDialog != null) {
            nfcDialog.dismiss();
            nfcDialog = null;
            // Reader mode is turned off only when the dialog was open, so repeated calls do
            // nothing.
            NfcAdapter.getDefaultAdapter(this).disableReaderMode(this);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        if (NFChandler != null) {
            // IsoDep.get returns null for tags without ISO-DEP, and those are reported as
            // MSG_CONNECT_FAIL.
            NFChandler.sendEmptyMessage(IsoDep.get(tag) != null ? MSG_CARD_FOUND : MSG_CONNECT_FAIL);
        }
    }

    @Override
    protected void onDestroy() {
        // Ensures reader mode is released whenever the page goes away, including through the back
        // button.
        closeNFCdialog();
        super.onDestroy();
    }
}
