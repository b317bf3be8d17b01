/*
 * Stands in for the Android system in tests so that intent-started services actually run. Tests
 * register receivers with listen, start services through the application, then call settle. settle
 * repeatedly delivers queued starts, idles loopers and runs AsyncTask work until a full pass finds
 * nothing left. Running services are kept in a map across passes and dropped once they stop
 * themselves, so the next start creates a fresh instance.
 */
package com.garvenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part under Robolectric, which only records startService: it starts each service
 * the app asked for (one running instance a class, as Android keeps), destroys an IntentService
 * once it stopped itself, and idles the loopers and background tasks until all is done.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class; holds each service that was created and not yet destroyed.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Increases with every delivery, so each onStartCommand gets a new id, starting at 1.
	 */
	private int startId;
	/**
	 * Runs the app's AsyncTasks' background work when settle asks for it.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	/**
	 * The app's LocalBroadcastManager is a static singleton: each test gets a fresh one, so that
	 * receivers of an earlier test hear nothing.
	 */
	Host() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			// Clearing the private static field makes the next getInstance build a new manager.
			final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Records the local broadcasts of these actions, in order.
	 */
	List<Intent> listen(String... actions) {
		final List<Intent> heard = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// A filter matches an intent only if it holds every category the intent carries, so
		// broadcasts sent with the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * The running instance of the service, created on first use.
	 */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if(controller == null) {
			// create runs onCreate once; later intents for this class reuse that instance.
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/**
	 * Hands each intent asked for to its service's onStartCommand and runs the main looper, without
	 * waiting for the workers.
	 */
	boolean deliver() {
		boolean busy = false;
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				// Android lets stopSelf(startId) stop a service only for its latest start id, so
				// the id must keep rising.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++startId);
			} catch(ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			busy = true;
		}
		// Runs main-thread work such as posted results from background tasks; doing so counts as
		// progress.
		if(!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = true;
		}
		return busy;
	}

	/**
	 * Runs everything until nothing is left to do, then lets the screen draw a frame.
	 */
	void settle() {
		boolean busy = true;
		while(busy) {
			busy = deliver();
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper is handled by deliver, and a looper whose thread has ended has
				// nothing to run.
				if(looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// runAll returns how many queued tasks it ran; any at all means their results may need
			// another pass.
			busy |= background.runAll() > 0;
			for(Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
				final ServiceController<? extends Service> controller = it.next();
				// A service that stopped itself is destroyed and forgotten here, just as Android
				// would do.
				if(shadowOf(controller.get()).isStoppedBySelf()) {
					controller.destroy();
					it.remove();
				}
			}
			// Work run earlier in this pass may have started services or posted messages, so they
			// are delivered before deciding whether to loop again.
			busy |= deliver();
		}
		// Advances the clock 100 ms so that delayed main-thread posts also run.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}
}
