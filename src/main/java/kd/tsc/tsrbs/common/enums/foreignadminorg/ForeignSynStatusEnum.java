/*
 * Sync status of a tenant's binding: a push is running, or the last one is over. A new binding
 * starts at "1", neither of these.
 */
package kd.tsc.tsrbs.common.enums.foreignadminorg;

/**
 * 外部绑定组织同步状态
 */
public enum ForeignSynStatusEnum {
    // 同步中
    SYNCHRONIZING("2"),
    // 同步完成
    SYN_COMPLETE("3");

    public final String code;

    ForeignSynStatusEnum(String code) {
        this.code = code;
    }
}
