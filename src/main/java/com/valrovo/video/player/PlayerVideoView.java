/*
 * Gives TXVodPlayer a local type, built from a Context, that the player classes share.
 */
package com.valrovo.video.player;

import android.content.Context;

import com.tencent.rtmp.TXVodPlayer;

public class PlayerVideoView extends TXVodPlayer {
    public PlayerVideoView(Context context) {
        super(context);
    }
}
