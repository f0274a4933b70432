/*
 * Answer of one run of an integration process: the process number and its output map.
 */
package kd.tsc.tsrbs.business.domain.eip;

import java.util.Map;

/**
 * 集成流程实例信息
 */
public class EipProcessInstanceInfo {

    private final String processNumber;
    private final Map<String, Object> output;

    public EipProcessInstanceInfo(String processNumber, Map<String, Object> output) {
        this.processNumber = processNumber;
        this.output = output;
    }

    public Map<String, Object> getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return "EipProcessInstanceInfo{processNumber=" + processNumber + ", output=" + output + '}';
    }
}
