/*
 * Sync status of one sync record of a foreign admin org: waiting per operation, then success or
 * failure.
 */
package kd.tsc.tsrbs.common.enums.foreignadminorg;

/**
 * 对外招聘组织同步状态
 */
public enum ForeignOrgSynStatusEnum {
    // 新增未同步
    NEW_ADD_NO_SYN("1"),
    // 变更未同步
    CHANGE_NO_SYN("2"),
    // 启用未同步
    START_NO_SYN("3"),
    // 禁用未同步
    FORBIDDEN_NO_SYN("4"),
    // 同步成功
    SYN_SUCCESS("5"),
    // 同步失败
    SYN_FAILED("6");

    public final String code;

    ForeignOrgSynStatusEnum(String code) {
        this.code = code;
    }
}
