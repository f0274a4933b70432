/*
 * Stand-in for the platform's stoppable task.
 */
package kd.bos.schedule.api;

public interface StopTask {

    void stop();
}
