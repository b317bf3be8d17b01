/*
 * Fills the player's info fields for an item with no tags to read, then shows the info dialog (id
 * 2), which the tests read back as title and message.
 */
package com.garvenia;

final class ShowStreamTrackInfo
        implements Runnable
{
    final Audioplayer_1586942263_eadd972504 outer;
    final AudioItem audioItem;

    ShowStreamTrackInfo(Audioplayer_1586942263_eadd972504 activity, AudioItem audioItem)
    {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info path, but with no track info: every field except the title
        // and description is blank.
        outer.removeDialog(3);
        // The progress dialog (id 3) is closed first, as on the tag and error paths.
        Audioplayer_1586942263_eadd972504.endTrackInfoLookup(outer);
        Audioplayer_1586942263_eadd972504.removeInfoDialog(outer);
        outer.infoTitle = audioItem.title;
        outer.infoAlbum = outer.infoArtist = outer.infoGenre = outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        // Runs only after every field has a value, as on the tag path.
        Audioplayer_1586942263_eadd972504.blankMissingInfo(outer);
        // Marks info as loaded; the error path never sets this.
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
