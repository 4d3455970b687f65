package com.tencent.liteav.basic.log;

/**
 * Stand-in for the Tencent player SDK's log switch. The stand-in player logs nothing.
 */
public class TXCLog {

    public static void setLevel(int level) {
    }
}
