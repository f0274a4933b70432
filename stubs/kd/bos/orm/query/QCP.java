/*
 * Stand-in for the platform's filter compare operators.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    private QCP() {
    }
}
