/*
 * Stand-in for the platform's scheduled task: runs with a message handler that takes its
 * progress and custom data, and a stop flag.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/**
 * Tasks in this stub start unstopped with their own MessageHandler. feedbackProgress drops its
 * data argument and passes on only progress and desc.
 */
public abstract class AbstractTask {

    protected String taskId;
    private MessageHandler messageHandle = new MessageHandler();
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public MessageHandler getMessageHandle() {
        return messageHandle;
    }

    public void setMessageHandle(MessageHandler messageHandle) {
        this.messageHandle = messageHandle;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        getMessageHandle().sendProgress(progress, desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        getMessageHandle().sendCustomData(data);
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
