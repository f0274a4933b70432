/*
 * Stand-in for the platform's job form and scheduler: runs the task class the job names, at once
 * and in the current request context, with the job's parameters. Progress and custom data go to
 * the view's message handler, when the view has one.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("task class cannot be started: " + jobInfo.getTaskClassname());
        }
        task.setTaskId(jobInfo.getId());
        MessageHandler messageHandler = parentView == null ? null : parentView.getService(MessageHandler.class);
        if (messageHandler != null) {
            task.setMessageHandle(messageHandler);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
    }
}
