/* Stand-in for the maker's blelib card-reader interface (a device): see README. */
package com.seltarix.icm.blelib.interfaces.comm;

public interface ReadCardOperator {

    /** The serial number of the card that answers the application aid, or null when no card answers. */
    String getCardSerialNo(String aid);

    /** A fresh random of the card, which the next write must answer with its cryptogram. */
    String getRandomNumber(String aid);

    Boolean writeCardPwd(String enRandom, String newPwd);

    /** Limits in yuan, as the screens show them. */
    Boolean writeCardCosumeLimit(String enRandom, String limitOnce, String limitToday);
}
