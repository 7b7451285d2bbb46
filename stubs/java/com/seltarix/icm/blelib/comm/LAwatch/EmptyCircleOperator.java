/* Stand-in for the maker's blelib request builder (fills the app's request beans for the card writes): see README. */
package com.seltarix.icm.blelib.comm.LAwatch;

import android.content.Context;

import com.seltarix.icm.csdlxy.entity.req.CardChgConsumeReq;
import com.seltarix.icm.csdlxy.entity.req.EncryptRandomReq;

import static com.seltarix.icm.blelib.comm.StandInCard.fen;

public class EmptyCircleOperator {

    public EmptyCircleOperator(Context context) {
    }

    /** The request for the cryptogram of the card's random. */
    public EncryptRandomReq getEnRandomJson(EncryptRandomReq req, String random, String cardSerialNo, String cardNo) {
        req.setCardRandom(random);
        req.setCardSerialNo(cardSerialNo);
        req.setCardNo(cardNo);
        return req;
    }

    /** The limit change; limits come in yuan as typed and go to the server in fen. */
    public CardChgConsumeReq getChgCosumeJson(CardChgConsumeReq req, String cardNo, String orgId, String limitOnce,
                                              String limitOnceNoPwd, String limitToday, String acctType) {
        req.setCARDNO(cardNo);
        req.setORGID(orgId);
        req.setLIMITONCE(fen(limitOnce));
        req.setLIMITONCENOPWD(fen(limitOnceNoPwd));
        req.setLIMITTODAY(fen(limitToday));
        req.setACCTTYPE(acctType);
        return req;
    }
}
