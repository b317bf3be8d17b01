/*
 * Handles a failed tag read: closes the progress dialog and tells the user the info could not be
 * got.
 */
package com.garvenia;

import android.widget.Toast;

final class ShowTrackInfoError
        implements Runnable
{
    final Audioplayer_1586942263_eadd972504 outer;

    ShowTrackInfoError(Audioplayer_1586942263_eadd972504 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Only removes dialog 3 and shows a long toast. No info fields are changed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
