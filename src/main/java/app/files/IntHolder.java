/*
 * Mutable box holding one int that callers can read and overwrite through value.
 */
package app.files;

public class IntHolder {
    public int value = 0;
    public IntHolder(int n) {value = n;}
}
