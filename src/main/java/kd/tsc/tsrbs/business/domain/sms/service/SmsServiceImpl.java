/*
 * Sends SMS through the inherited sendMessage after basic checks, and offers a rate-limited
 * variant that counts sends per business key and phone in the distributed cache. Both send methods
 * return 0 without sending when the phone or content is empty or the operator id is null.
 * limitSendSms reads the counter and rejects the call once it has reached the maximum. Otherwise
 * it increments the counter and then sends, and the last allowed send may set the lock time as the
 * expiry. Reading, checking and incrementing run one call at a time, so simultaneous sends cannot
 * pass the check on the same count. One shared instance is handed out through the Singleton enum.
 */
package kd.tsc.tsrbs.business.domain.sms.service;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbs.business.domain.sms.entity.SmsModel;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 短信服务实现类
 */
public class SmsServiceImpl extends AbstractSmsService {

    /**
     * 获取日志
     */
    private static final Log LOGGER = LogFactory.getLog(SmsServiceImpl.class);

    /**
     * 不对外开放的缓存
     */
    private DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * 发送短信-立即发送
     *
     * @param smsModel 短信内容
     * @return 消息ID
     */
    @Override
    public Long sendSms(SmsModel smsModel) {

        if (HRStringUtils.isEmpty(smsModel.getPhone())) {
            return 0L;
        }
        if (HRStringUtils.isEmpty(smsModel.getContent())) {
            return 0L;
        }
        if (smsModel.getOptUserId() == null) {
            return 0L;
        }
        return sendMessage(smsModel);
    }

    /**
     * 发送短信-限制发送
     *
     * @param smsModel 短信参数
     * @return 消息ID
     */
    @Override
    public synchronized Long limitSendSms(SmsModel smsModel) throws KDBizException {

        if (HRStringUtils.isEmpty(smsModel.getPhone())) {
            return 0L;
        }

        if (HRStringUtils.isEmpty(smsModel.getContent())) {
            return 0L;
        }

        if (smsModel.getOptUserId() == null) {
            return 0L;
        }

        // String concatenation turns a null business key into the text "null" before the phone.
        String key = smsModel.getBusKey() + smsModel.getPhone();

        String sendNumber = (String) redisCache.get(key);

        // A cached value that is not numeric makes parseLong throw a NumberFormatException.
        if (StringUtils.isNotEmpty(sendNumber) && Long.parseLong(sendNumber) >= smsModel.getMaxSendNumber()) {
            throw new KDBizException("Number of times the maximum limit has been exceeded " + smsModel.getMaxSendNumber());
        }

        if (StringUtils.isEmpty(sendNumber)) {
            // 设置发送次数为1，失效时间一小时
            redisCache.inc(key, 1, TimeUnit.HOURS);
        } else {
            setLockTime(smsModel, key, sendNumber);
        }

        return sendMessage(smsModel);
    }

    /**
     * 设置锁定时间
     *
     * @param smsModel
     * @param key
     * @param sendNumber
     */
    private void setLockTime(SmsModel smsModel, String key, String sendNumber) {
        if (smsModel.getLockTime() == null || smsModel.getLockTimeUnit() == null) {
            redisCache.inc(key);
        } else {
            // 达到最大次数需要锁定
            if (Long.parseLong(sendNumber) >= smsModel.getMaxSendNumber() - 1) {
                redisCache.inc(key, smsModel.getLockTime().intValue(), smsModel.getLockTimeUnit());
            } else {
                redisCache.inc(key);
            }
        }
    }

    /**
     * 单例枚举
     *
     */
    public enum Singleton {
        //实例
        INSTANCE;
        //实例
        private SmsServiceImpl instance;

        /**
         * 私有构造
         */
        Singleton() {
            // The enum constant is built once, so every getInstance call returns the same object.
            instance = new SmsServiceImpl();
        }

        /**
         * 获取实例
         *
         * @return 实例
         */
        public SmsServiceImpl getInstance() {
            return instance;
        }
    }
}
