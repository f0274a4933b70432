/*
 * Stand-in for the platform's form view: notifications and the view's services.
 */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message);

    void showErrorNotification(String message);

    <T> T getService(Class<T> type);
}
