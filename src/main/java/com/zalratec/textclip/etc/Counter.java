/*
 * Mutable tally that starts at zero; increment adds one and getCount reads it.
 */
package com.zalratec.textclip.etc;

public class Counter {

    int count = 0;
    public void increment() {
        this.count++;
    }
    public int getCount() {
        return this.count;
    }

}
