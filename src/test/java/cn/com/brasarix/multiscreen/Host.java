/*
 * Tests drive the app through one Host. service() and open() create components and keep them.
 * pump() turns the starts that Robolectric only records into onStartCommand calls and opened
 * screens. waitFor and pass call pump in 20 ms steps while other threads work. The constructor
 * must run before the app touches WTBroadcast or WifiAdmin, and stop or close ends the run.
 */
package cn.com.brasarix.multiscreen;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.com.brasarix.multiscreen.broadcast.WTBroadcast;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.util.WifiAdmin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric only records: each started service is created once
 * and handed its start intents, MyService's binder is registered for bindService, each started
 * screen is opened, and the main looper is idled while waiting. Each Host is a fresh process: the
 * app's static singleton and receiver list start empty, as Robolectric renews only the framework's
 * statics; close ends the process's components. It holds no logic of the app's own.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Holds one instance per service class; service() fills it and stop(cls) empties it.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Every screen opened, in order, destroyed ones included; last and close walk it from the end.
	 */
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The start ids passed to onStartCommand count up from 1 across all services.
	 */
	private int startId;

	public Host() {
		WTBroadcast.ehList.clear();
		try {
			Field f = WifiAdmin.class.getDeclaredField("instance");
			f.setAccessible(true);
			// Clears the static WifiAdmin.instance left by an earlier test in this JVM; a missing
			// field becomes an AssertionError.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys the screens still open, newest first, then the services, as the system does. */
	public void close() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Screens that are already destroyed are skipped, so none is destroyed twice.
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).destroy();
			}
		}
		stop();
		pump();
	}

	/** Stops a running service as the system does on stopService: onDestroy, and it is gone. */
	public void stop(Class<?> cls) {
		// The class must be running; otherwise remove returns null and this call throws
		// NullPointerException.
		services.remove(cls).onDestroy();
	}

	/** The service of that class, created once; MyService's binder is registered for binding. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
			if (s instanceof MyService) {
				// onBind(null) is called once, and its binder answers every bindService to this
				// component.
				shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, cls), s.onBind(null));
			}
		}
		return (T) s;
	}

	/** Opens a screen as the system would for this intent. */
	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start and resume before it is recorded.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** The screen of that class opened last, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T last(Class<T> cls) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Matches the exact class, so a subclass of cls is not found.
			if (screens.get(i).get().getClass() == cls) {
				return (T) screens.get(i).get();
			}
		}
		return null;
	}

	/** Runs what is due: main-looper messages, recorded service starts and recorded screen starts. */
	@SuppressWarnings("unchecked")
	public void pump() {
		boolean busy = true;
		// Repeats until a pass finds nothing to run, because a started service or screen can post
		// messages or start more, and the next pass runs those.
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent i;
			while ((i = shadowApp.getNextStartedService()) != null) {
				busy = true;
				// Creates the service on its first start, then delivers the intent with flags 0.
				service((Class<? extends Service>) load(i)).onStartCommand(i, 0, ++startId);
			}
			while ((i = shadowApp.getNextStartedActivity()) != null) {
				busy = true;
				open((Class<? extends Activity>) load(i), i);
			}
		}
	}

	/** Pumps until the condition holds, failing after the given time. */
	public void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			pump();
			// The condition is checked before the deadline, so a condition that holds on the last
			// pump still passes.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The sleep gives socket and server threads time to act; with 5000 ms that is at
				// most about 250 rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the given time pass while pumping. */
	public void pass(long ms) {
		// Unlike waitFor there is no condition, so the full time always passes.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Hands a finished screen's result to the screen that started it for a result, as the system does. */
	public void result(Activity caller, Activity finished) {
		// receiveResult matches the finished screen's intent to the caller's
		// startActivityForResult and delivers the result code and data.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Ends the run as the system does when the app's process goes: each created service is destroyed. */
	public void stop() {
		// Iterates over a copy because stop(cls) removes entries from the map.
		for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
			stop(cls);
		}
	}

	/**
	 * The system copies each intent handed to startService (it is parcelled), so an Intent object
	 * the app reuses and changes does not alter starts already made. Registered for every test in
	 * robolectric.properties.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class CopiedServiceIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// Passes a copy on, so the recorded intent no longer shares the app's object.
			return super.startService(new Intent(service));
		}
	}

	private static Class<?> load(Intent i) {
		try {
			// The intent must name its component; an implicit intent has none, and getComponent()
			// returns null.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
