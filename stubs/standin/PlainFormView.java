/*
 * Stand-in for a form view of the platform's client: keeps the notifications it shows, the
 * client actions queued through its proxy and the messages of the jobs it dispatches, so a caller
 * can read them back.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.MessageHandler;

public class PlainFormView implements IFormView {

    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final Map<String, Object> actions = new LinkedHashMap<>();
    private final IClientViewProxy proxy = actions::put;
    private final MessageHandler jobMessages = new MessageHandler();

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast(proxy);
        }
        return type == MessageHandler.class ? type.cast(jobMessages) : null;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** The client actions by name, with the parameter each was given. */
    public Map<String, Object> getActions() {
        return actions;
    }

    public MessageHandler getJobMessages() {
        return jobMessages;
    }
}
