/*
 * Immutable pair of two ints, fixed at construction and read through getFirst and getSecond.
 */
package com.zalratec.textclip.etc;

/**
 * 두개의 숫자값(int)을 한세트로 묶어 다루 위한 클래스입니다
 */
public class IntPair {
    private final int first;
    private final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
    public int getFirst() {
        return first;
    }
    public int getSecond() {
        return second;
    }

}
