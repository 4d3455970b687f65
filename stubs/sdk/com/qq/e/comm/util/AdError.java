package com.qq.e.comm.util;

/**
 * Stand-in for the GDT ads SDK's error: why no ad came.
 */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
