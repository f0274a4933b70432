/*
 * Type of a coordination message: across domains or within one.
 */
package kd.tsc.tsrbs.common.constants.coordination;

/**
 * 协调消息类型
 */
public enum CoordMsgTypeEnum {
    // 跨域
    CROSS_DOMAIN("1"),
    // 域内
    IN_DOMAIN("2");

    private final String number;

    CoordMsgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
