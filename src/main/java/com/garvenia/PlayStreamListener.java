/*
 * Forwards StreamInfoTask results for one track to the player: a resolved stream is played through
 * the player's static playStream, and an error may be stored as lastError.
 */
package com.garvenia;

/**
 * Keeps the item it was created for, so the result is matched to that item.
 */
final class PlayStreamListener
        implements StreamInfoTask.Listener
{
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    PlayStreamListener(Audioplayer_1586942263_eadd972504 activity, AudioItem audioItem)
    {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Audioplayer_1586942263_eadd972504.playStream(outer, audioItem, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastError. Other codes are ignored.
        if (code == -3 || code == -1)
            outer.lastError = message;
    }
}
