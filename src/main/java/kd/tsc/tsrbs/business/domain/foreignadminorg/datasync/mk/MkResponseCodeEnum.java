/*
 * Result codes of the partner recruitment system's department sync that count as done.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

/**
 * MOKA返回码
 */
public enum MkResponseCodeEnum {
    // 成功
    SUCCESS(0),
    // 数据已存在
    DATA_EXIT(1);

    public final int code;

    MkResponseCodeEnum(int code) {
        this.code = code;
    }
}
