/*
 * Operation of a sync record, by its code; getOperationType gives null for an unknown or empty
 * code.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

/**
 * 同步操作类型
 */
public enum OperationType {
    // 新增
    INSERT("1"),
    // 变更
    UPDATE("2"),
    // 启用
    START_USING("3"),
    // 禁用
    FORBIDDEN("4");

    public final String code;

    OperationType(String code) {
        this.code = code;
    }

    public static OperationType getOperationType(String code) {
        for (OperationType operationType : values()) {
            if (operationType.code.equals(code)) {
                return operationType;
            }
        }
        return null;
    }
}
