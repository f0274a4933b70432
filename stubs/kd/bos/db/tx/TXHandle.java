/*
 * Stand-in for the platform's transaction handle: on close after markRollback, the in-memory
 * store goes back to its state when the transaction began.
 */
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {

    private final Object[] snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
