package com.garvenia;

final class Audioplayer_1586942263_eadd972504$17
        implements TrackInfoListener {
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    Audioplayer_1586942263_eadd972504$17(Audioplayer_1586942263_eadd972504 audioplayer_1586942263_eadd972504, AudioItem audioItem1) {
        outer = audioplayer_1586942263_eadd972504;
        audioItem = audioItem1;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        com.garvenia.Audioplayer_1586942263_eadd972504.access$5300(outer);
        // The title and description always come from the item, not from the track info.
        outer.infoTitle = audioItem.title;
        if (ti != null) {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoGenre = ti.genre;
        } else {
            // With no track info, these fields are blanked so values from an earlier track do not
            // remain.
            outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        com.garvenia.Audioplayer_1586942263_eadd972504.access$5100(outer);
        // The flag is set before showDialog(2) runs.
        outer.trackInfoLoaded = true;
        Audioplayer_1586942263_eadd972504.access$5500(outer);
        outer.showDialog(2);
    }
}
