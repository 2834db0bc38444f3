/*
 * Callbacks marking the start and finish of connect and of disconnect for a numbered channel.
 */
package com.ixdatix;

public interface MbsChannel
{
    void onMbsConnectStart(int channelId);
    void onMbsConnectFinish(int channelId);

    void onMbsDisconnectStart(int channelId);
    void onMbsDisconnectFinish(int channelId);
}
