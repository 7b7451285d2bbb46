/*
 * Stores a user's Unipay pay codes in the local xUtils database, filtered by account (ACC_CODE)
 * and ordered by CODE_INDEX. One lazily created instance holds a DbManager built from
 * HBApplication.daoConfig. Every read counts only rows whose DEAD_DATE is later than the current
 * time formatted as yyyyMMddHHmmss. deleteDeadCode removes exactly the other rows of the account,
 * so a purge before reading does not change what reads return.
 */
package com.seltarix.icm.csdlxy.qrpay;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.qrpay.bean.UnipayUserPayCode;
import com.seltarix.icm.csdlxy.util.DateUtil;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 用户银联二维码池码管理db
 */
public class UnipayUserPayCodeDbBase {

    /**
     * Set only inside getInstance; an instance created with new elsewhere has none.
     */
    private DbManager dbManager;
    public static UnipayUserPayCodeDbBase dbBaseUni;

    /**
     * Builds the instance and its DbManager on the first call, then returns that same instance.
     */
    public static UnipayUserPayCodeDbBase getInstance() {
        if (dbBaseUni == null) {
            dbBaseUni = new UnipayUserPayCodeDbBase();
            dbBaseUni.dbManager = x.getDb(HBApplication.daoConfig);
        }
        return dbBaseUni;
    }

    /**
     * 用户第一个可用支付码的下标（按CODE_INDEX排序）
     *
     * @param accCode
     *            用户账号
     * @return 下标，无可用支付码时为0
     */
    public long getNextIndex(String accCode) throws DbException {
        // Both sides are 14-digit strings with the year first, so the query's string comparison
        // follows time order as long as DEAD_DATE uses the same format.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        UnipayUserPayCode payCode = dbManager.selector(UnipayUserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).orderBy("CODE_INDEX").findFirst();
        // 0 means the account has no unexpired code, not necessarily a stored index.
        return payCode != null ? payCode.getCodeIndex() : 0;
    }

    /**
     * 用户可用支付码数量
     *
     * @param accCode
     *            用户账号
     * @return 可用数量
     */
    public long getAvailCount(String accCode) throws DbException {
        // Uses the same filter as getNextIndex, so a count of 0 goes with an index of 0.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        return dbManager.selector(UnipayUserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).count();
    }

    /**
     * 选取下标最小的可用支付码：select min(code_index) from acc_code where
     * acc_code ='用户账号'
     *
     * @param accCode
     *            用户账号
     * @return UnipayUserPayCode
     */
    public UnipayUserPayCode findFirst(String accCode) throws DbException {
        // Expired rows are excluded along with other accounts. Returns the unexpired row with the
        // lowest CODE_INDEX, or null if there is none.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        return dbManager.selector(UnipayUserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).orderBy("CODE_INDEX").findFirst();
    }

    /**
     * 保存所有支付码
     *
     * @throws DbException
     */
    public void save(List<UnipayUserPayCode> payCodeList) throws DbException {
        dbManager.save(payCodeList);
    }

    /**
     * 更新支付码
     *
     * @param payCode
     * @throws DbException
     */
    public void update(UnipayUserPayCode payCode) throws DbException {
        // saveOrUpdate updates a row that already exists and inserts one otherwise, whereas save
        // only inserts.
        dbManager.saveOrUpdate(payCode);
    }

    /**
     * 更新支付码 有就更新，没有就保存
     *
     * @param payCodeList
     * @throws DbException
     */
    public void update(List<UnipayUserPayCode> payCodeList) throws DbException {
        dbManager.saveOrUpdate(payCodeList);
    }

    /**
     * 删除指定支付码
     *
     * @param payCode
     * @throws DbException
     */
    public void delete(UnipayUserPayCode payCode) throws DbException {
        dbManager.delete(payCode);
    }

    /**
     * 删除指定支付码
     *
     * @param payCodeList
     * @throws DbException
     */
    public void deleteList(List<UnipayUserPayCode> payCodeList) throws DbException {
        dbManager.delete(payCodeList);
    }

    /**
     * 删除失效的支付码
     *
     * @param accCode
     *            用户账号
     * @throws DbException
     */

    public void deleteDeadCode(String accCode) throws DbException {
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期小于等于当前日期
        List<UnipayUserPayCode> list = dbManager.selector(UnipayUserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", "<=", currentTime).findAll();
        // Uses <= so that a code whose DEAD_DATE equals the current second is deleted here, and is
        // also left out by the > filters of the reads.
        dbManager.delete(list);
    }

    /**
     * 删除该账户的所有支付码
     *
     * @param accCode
     *            用户账号
     * @throws DbException
     */

    public void deleteCodeAll(String accCode) throws DbException {
        // No date filter: both expired and live codes of the account are removed.
        List<UnipayUserPayCode> list = dbManager.selector(UnipayUserPayCode.class).where("ACC_CODE", "=", accCode)
                .findAll();
        dbManager.delete(list);
    }

}
