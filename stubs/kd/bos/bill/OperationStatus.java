/*
 * Stand-in for the platform's form operation status.
 */
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
