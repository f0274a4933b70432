/*
 * Base of the SMS services: sendMessage hands a message to the platform's SMS channel and
 * returns the id the channel gives it.
 */
package kd.tsc.tsrbs.business.domain.sms.service;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tsc.tsrbs.business.domain.sms.entity.SmsModel;

/**
 * 短信服务
 */
public abstract class AbstractSmsService {

    public abstract Long sendSms(SmsModel smsModel);

    public abstract Long limitSendSms(SmsModel smsModel) throws KDBizException;

    /**
     * 通过平台短信通道发送
     *
     * @param smsModel 短信内容
     * @return 消息ID
     */
    protected Long sendMessage(SmsModel smsModel) {
        return (Long) DispatchServiceHelper.invokeBizService("base", "msg", "ISmsService", "sendSms",
                smsModel.getPhone(), smsModel.getContent(), smsModel.getOptUserId());
    }
}
