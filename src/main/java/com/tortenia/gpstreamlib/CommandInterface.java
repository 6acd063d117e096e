/*
 * Callback contract for time values and commands with payload buffers.
 */
package com.tortenia.gpstreamlib;

public interface CommandInterface {
    int TimeCallBack(long time);
    int CommandCallBack(int commandId, int param, byte[] payload, byte[] buf,int bufLen,byte[] errStr, int errStrLen);
}
