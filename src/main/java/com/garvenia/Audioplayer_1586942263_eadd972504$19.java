package com.garvenia;

import android.widget.Toast;

final class Audioplayer_1586942263_eadd972504$19
        implements Runnable
{
    final Audioplayer_1586942263_eadd972504 outer;

    Audioplayer_1586942263_eadd972504$19(Audioplayer_1586942263_eadd972504 audioplayer_1586942263_eadd972504)
    {
        outer = audioplayer_1586942263_eadd972504;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Only removes dialog 3 and shows a long toast. No info fields are changed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
