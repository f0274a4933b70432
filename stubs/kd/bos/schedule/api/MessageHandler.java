/*
 * Stand-in for the platform's task message handler: logs the progress a task reports, and logs
 * and keeps its custom data.
 */
package kd.bos.schedule.api;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

    private Map<String, Object> customData;

    public void sendProgress(int percent, String desc) {
        LOGGER.info("progress {}%: {}", percent, desc);
    }

    public void sendCustomData(Map<String, Object> data) {
        LOGGER.info("custom data: {}", data);
        customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
