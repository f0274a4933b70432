/*
 * Reads a business setting: the value stored under the key in the rows of the config form; null
 * when none is stored.
 */
package kd.tsc.tsrbd.business.domain.config.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务配置参数
 */
public class BizConfigParamHelper {

    public Object get(String formId, String key) {
        DynamicObject config = new HRBaseServiceHelper(formId).queryOne(key, new QFilter[0]);
        return config == null ? null : config.get(key);
    }
}
