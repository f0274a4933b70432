/*
 * Constants of the standard resume.
 */
package kd.tsc.tsrbd.common.constants.rsm;

/**
 * 简历常量
 */
public class ResumeConstants {

    /**
     * 标准简历子页面分录
     */
    public static final String[] SUBPAGES = {"educationexp", "workexp", "projectexp", "languageability",
            "certificate", "trainingexp"};

    private ResumeConstants() {
    }
}
