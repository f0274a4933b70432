/*
 * Stand-in for the platform's client proxy: actions queued for the client.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
