/*
 * Constants of the department sync with the partner recruitment system.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

/**
 * MOKA部门同步常量
 */
public interface DepartmentSyncMkConstance {

    /**
     * 生态伙伴类型（租户的tpdatanum）
     */
    String PARTNER_TYPE = "mk";
}
