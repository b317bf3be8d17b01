package com.garvenia;

final class Audioplayer_1586942263_eadd972504$18
        implements Runnable
{
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    Audioplayer_1586942263_eadd972504$18(Audioplayer_1586942263_eadd972504 audioplayer_1586942263_eadd972504, AudioItem audioItem1)
    {
        outer = audioplayer_1586942263_eadd972504;
        audioItem = audioItem1;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info path, but with no track info: every field except the title
        // and description is blank.
        outer.removeDialog(3);
        com.garvenia.Audioplayer_1586942263_eadd972504.access$5300(outer);
        Audioplayer_1586942263_eadd972504.access$5500(outer);
        outer.infoTitle = audioItem.title;
        outer.infoAlbum = outer.infoArtist = outer.infoGenre = outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        com.garvenia.Audioplayer_1586942263_eadd972504.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
