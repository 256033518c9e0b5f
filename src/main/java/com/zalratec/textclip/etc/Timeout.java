/*
 * Tracks whether a number of seconds has passed since construction or the last reset, measured in
 * wall-clock milliseconds.
 */
package com.zalratec.textclip.etc;

/**
 * 대기시간을 통해 타이머를 설정할 수 있습니다
 */
public class Timeout {

    private final int timeoutSec;
    private long lastTimeMillis;

    public Timeout(int timeoutSec) {
        // Values below 40 are raised to 40: Timeout(10) expires after 40 seconds, Timeout(60)
        // after 60.
        this.timeoutSec =  10 * 4 > timeoutSec ? 10 * 4 : timeoutSec;
        this.lastTimeMillis = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return (System.currentTimeMillis() - this.lastTimeMillis) > this.timeoutSec * 1000;
    }

    public void reset() {
        this.lastTimeMillis = System.currentTimeMillis();
    }

}
