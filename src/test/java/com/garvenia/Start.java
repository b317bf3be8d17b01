/*
 * Launches the player activity under Robolectric, lets Host run the services it starts, then
 * prints the activity title and the text of each row in the track list.
 */
package com.garvenia;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by README's start command (not a test): launches the player under
 * Robolectric, the host, starts the services it asks for and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// Host is built first, so the AsyncTask executor and the broadcast manager are set up
		// before the activity uses them.
		final Host host = new Host();
		final Audioplayer_1586942263_eadd972504 player = Robolectric.setupActivity(Audioplayer_1586942263_eadd972504.class);
		host.settle();
		final RecyclerView list = (RecyclerView) player.findViewById(R.id.tracks);
		System.out.println("== " + player.getTitle());
		// Only rows the RecyclerView has laid out are children, so only the rows on screen are
		// printed.
		for(int i = 0; i < list.getChildCount(); i++) {
			System.out.println("   " + ((TextView) list.getChildAt(i)).getText());
		}
	}
}
