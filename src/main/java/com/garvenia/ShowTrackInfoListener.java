/*
 * Receives the tags read for one item, closes the progress dialog and ends the lookup. It then
 * fills the player's info fields from the item and the tags, and shows the info dialog (id 2).
 */
package com.garvenia;

final class ShowTrackInfoListener
        implements TrackInfoListener {
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    ShowTrackInfoListener(Audioplayer_1586942263_eadd972504 activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Closing dialog 3 comes first, as on the stream and error paths.
        outer.removeDialog(3);
        Audioplayer_1586942263_eadd972504.endTrackInfoLookup(outer);
        // The title and description always come from the item, not from the track info.
        outer.infoTitle = audioItem.title;
        if (ti != null) {
            // Each tag is taken as given; blankMissingInfo handles the fields once all are set.
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoGenre = ti.genre;
        } else {
            // With no track info, these fields are blanked so values from an earlier track do not
            // remain.
            outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        }
        // No tag supplies a comment, so it is blank on every call.
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1586942263_eadd972504.blankMissingInfo(outer);
        // The flag is set before showDialog(2) runs.
        outer.trackInfoLoaded = true;
        // Any earlier info dialog is removed just before dialog 2 is shown again.
        Audioplayer_1586942263_eadd972504.removeInfoDialog(outer);
        outer.showDialog(2);
    }
}
