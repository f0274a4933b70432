/*
 * Stand-in for the platform's transactions: required() marks the store's state to go back to.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
