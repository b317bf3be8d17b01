package com.garvenia;

/**
 * Keeps the item it was created for, so the result is matched to that item.
 */
final class Audioplayer_1586942263_eadd972504$16
        implements StreamInfoTask.Listener
{
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    Audioplayer_1586942263_eadd972504$16(Audioplayer_1586942263_eadd972504 audioplayer_1586942263_eadd972504, AudioItem audioItem1)
    {
        outer = audioplayer_1586942263_eadd972504;
        audioItem = audioItem1;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        com.garvenia.Audioplayer_1586942263_eadd972504.access$3300(outer, audioItem, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastError. Other codes are ignored.
        if (code == -3 || code == -1)
            outer.lastError = message;
    }
}
