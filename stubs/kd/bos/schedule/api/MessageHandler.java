/*
 * Stand-in for the platform's task message handler: keeps and logs the progress and custom data
 * a task reports.
 */
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

    private final List<String> progress = new ArrayList<>();
    private Map<String, Object> customData;

    public void sendProgress(int percent, String desc) {
        LOGGER.info("progress {}%: {}", percent, desc);
        progress.add(desc);
    }

    public void sendCustomData(Map<String, Object> data) {
        LOGGER.info("custom data: {}", data);
        customData = data;
    }

    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
