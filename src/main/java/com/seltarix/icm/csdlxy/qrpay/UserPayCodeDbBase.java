/*
 * Stores a user's regular pay codes in the local xUtils database, with the same query shapes as
 * the Unipay version but on the UserPayCode table. A single instance, created on the first
 * getInstance call, shares one DbManager from HBApplication.daoConfig. Reads keep only rows of the
 * given ACC_CODE whose DEAD_DATE is later than the current yyyyMMddHHmmss time, and they pick the
 * lowest CODE_INDEX first. The delete helpers either drop the expired remainder or clear the whole
 * account.
 */
package com.seltarix.icm.csdlxy.qrpay;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.qrpay.bean.UserPayCode;
import com.seltarix.icm.csdlxy.util.DateUtil;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class UserPayCodeDbBase {

    /**
     * Assigned only in getInstance, so instances must come from there to have a database handle.
     */
    private DbManager dbManager;
    public static UserPayCodeDbBase dbBase;

    public static UserPayCodeDbBase getInstance() {
        if (dbBase == null) {
            dbBase = new UserPayCodeDbBase();
            dbBase.dbManager = x.getDb(HBApplication.daoConfig);
        }
        return dbBase;
    }

    /**
     * 用户第一个可用支付码的下标（按CODE_INDEX排序）
     *
     * @param accCode
     *            用户账号
     * @return 下标，无可用支付码时为0
     */
    public long getNextIndex(String accCode) throws DbException {
        // Fixed-width, year-first timestamps make the string comparison match time order, provided
        // DEAD_DATE is stored the same way.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        UserPayCode payCode = dbManager.selector(UserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).orderBy("CODE_INDEX").findFirst();
        // Returns 0 when no unexpired code is left for the account.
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
        // Same filter as getNextIndex, so the count and the index always describe the same set of
        // rows.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        return dbManager.selector(UserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).count();
    }

    /**
     * 选取下标最小的可用支付码：select min(code_index) from acc_code where
     * acc_code ='用户账号'
     *
     * @param accCode
     *            用户账号
     * @return UserPayCode
     */
    public UserPayCode findFirst(String accCode) throws DbException {
        // Returns the whole unexpired row with the lowest CODE_INDEX, or null when there is none;
        // expired rows are skipped as well.
        String currentTime = DateUtil.getCurruntDate("yyyyMMddHHmmss");
        // 筛选失效日期大于当前日期
        return dbManager.selector(UserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", ">", currentTime).orderBy("CODE_INDEX").findFirst();
    }

    /**
     * 保存所有支付码
     *
     * @throws DbException
     */
    public void save(List<UserPayCode> payCodeList) throws DbException {
        dbManager.save(payCodeList);
    }

    /**
     * 更新支付码
     *
     * @param payCode
     * @throws DbException
     */
    public void update(UserPayCode payCode) throws DbException {
        // saveOrUpdate inserts rows that are absent and updates rows that exist, unlike save,
        // which only inserts.
        dbManager.saveOrUpdate(payCode);
    }

    /**
     * 更新支付码 有就更新，没有就保存
     *
     * @param payCodeList
     * @throws DbException
     */
    public void update(List<UserPayCode> payCodeList) throws DbException {
        dbManager.saveOrUpdate(payCodeList);
    }

    /**
     * 删除指定支付码
     *
     * @param payCode
     * @throws DbException
     */
    public void delete(UserPayCode payCode) throws DbException {
        dbManager.delete(payCode);
    }

    /**
     * 删除指定支付码
     *
     * @param payCodeList
     * @throws DbException
     */
    public void deleteList(List<UserPayCode> payCodeList) throws DbException {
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
        List<UserPayCode> list = dbManager.selector(UserPayCode.class).where("ACC_CODE", "=", accCode)
                .and("DEAD_DATE", "<=", currentTime).findAll();
        // The <= bound is the exact complement of the reads' >, so a code that expires at the
        // current second is removed here.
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
        // Ignores DEAD_DATE and removes every code stored for the account.
        List<UserPayCode> list = dbManager.selector(UserPayCode.class).where("ACC_CODE", "=", accCode)
                .findAll();
        dbManager.delete(list);
    }


}
