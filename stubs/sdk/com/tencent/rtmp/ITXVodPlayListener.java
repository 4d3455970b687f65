package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Stand-in for the Tencent player SDK's event callback (see TXVodPlayer for the events sent).
 */
public interface ITXVodPlayListener {

    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
