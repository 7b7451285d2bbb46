/* Stand-in for the maker's reader operators (a device): what the three readers share; see README. */
package com.seltarix.icm.blelib.comm;

import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;

/** A reader that talks to one stand-in card, or to none when card() is null. */
public abstract class StandInReader implements ReadCardOperator {

    protected abstract StandInCard card();

    @Override
    public String getCardSerialNo(String aid) {
        StandInCard c = card();
        return c == null ? null : c.serialNo;
    }

    @Override
    public String getRandomNumber(String aid) {
        StandInCard c = card();
        return c == null ? null : c.newRandom();
    }

    @Override
    public Boolean writeCardPwd(String enRandom, String newPwd) {
        StandInCard c = card();
        return c != null && c.writePwd(enRandom, newPwd);
    }

    @Override
    public Boolean writeCardCosumeLimit(String enRandom, String limitOnce, String limitToday) {
        StandInCard c = card();
        return c != null && c.writeLimits(enRandom, limitOnce, limitToday);
    }
}
