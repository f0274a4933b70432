/*
 * One SMS to send: phone, content and sender, and for a limited send the business key, the
 * maximum number of sends and the lock time applied once it is reached.
 */
package kd.tsc.tsrbs.business.domain.sms.entity;

import java.util.concurrent.TimeUnit;

/**
 * 短信参数
 */
public class SmsModel {

    private String phone;
    private String content;
    private Long optUserId;
    private String busKey;
    private int maxSendNumber;
    private Long lockTime;
    private TimeUnit lockTimeUnit;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getOptUserId() {
        return optUserId;
    }

    public void setOptUserId(Long optUserId) {
        this.optUserId = optUserId;
    }

    public String getBusKey() {
        return busKey;
    }

    public void setBusKey(String busKey) {
        this.busKey = busKey;
    }

    public int getMaxSendNumber() {
        return maxSendNumber;
    }

    public void setMaxSendNumber(int maxSendNumber) {
        this.maxSendNumber = maxSendNumber;
    }

    public Long getLockTime() {
        return lockTime;
    }

    public void setLockTime(Long lockTime) {
        this.lockTime = lockTime;
    }

    public TimeUnit getLockTimeUnit() {
        return lockTimeUnit;
    }

    public void setLockTimeUnit(TimeUnit lockTimeUnit) {
        this.lockTimeUnit = lockTimeUnit;
    }
}
