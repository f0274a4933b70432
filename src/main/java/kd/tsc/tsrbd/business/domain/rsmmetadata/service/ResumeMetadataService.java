/*
 * Reads the resume metadata: the entry names kept for a form and resume type.
 */
package kd.tsc.tsrbd.business.domain.rsmmetadata.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 简历元数据服务
 */
public class ResumeMetadataService {

    /**
     * One helper for the tsrbd_rsmmetadata form, created once with the class and shared by every
     * call.
     */
    private static final HRBaseServiceHelper METADATA_HELPER = new HRBaseServiceHelper("tsrbd_rsmmetadata");

    /**
     * Gives one entry name for each metadata row whose formid and rsmtype both match; only the
     * entryname field is loaded, and each row is mapped to that one string.
     */
    public static List<String> getAllEntry(String formId, String rsmType) {
        QFilter filter = new QFilter("formid", "=", formId).and("rsmtype", "=", rsmType);
        return Arrays.stream(METADATA_HELPER.query("entryname", filter.toArray()))
                .map(metadata -> metadata.getString("entryname"))
                .collect(Collectors.toList());
    }

    private ResumeMetadataService() {
    }
}
