package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications by name to registered observers, calling their public
 * methodName(NSNotification) by reflection.
 */
public class NSNotificationCenter {
	private static final String TAG = "NSNotificationCenter";

	/**
	 * Created lazily; defaultCenter is synchronized so two threads never make two centers.
	 */
	private static NSNotificationCenter z_defaultCenter = null;

	/**
	 * One addObserver call; nothing stops duplicates, and each duplicate record is delivered to
	 * separately.
	 */
	private static class ObserverRecord {
		final Object observer;
		final String methodName;
		final String name;
		final Object object;

		ObserverRecord(Object observer, String methodName, String name, Object object) {
			this.observer = observer;
			this.methodName = methodName;
			this.name = name;
			this.object = object;
		}
	}

	/**
	 * Guarded by its own monitor; deliver works on a copy so handlers may add or remove observers
	 * while it runs.
	 */
	private final List<ObserverRecord> observers = new ArrayList<ObserverRecord>();

	public static synchronized NSNotificationCenter defaultCenter() {
		if (z_defaultCenter == null) {
			z_defaultCenter = new NSNotificationCenter();
		}
		return z_defaultCenter;
	}

	/**
	 * A null object means notifications of that name from any sender object.
	 */
	public void addObserver(Object observer, String methodName, String name, Object object) {
		// An incomplete registration is dropped without an error.
		if (observer == null || methodName == null || name == null) {
			return;
		}
		synchronized (observers) {
			observers.add(new ObserverRecord(observer, methodName, name, object));
		}
	}

	/**
	 * Removes every registration of the observer.
	 */
	public void removeObserver(Object observer) {
		synchronized (observers) {
			// Walks backwards so removing an index does not shift the entries still to visit;
			// observers match by identity, not equals.
			for (int i = observers.size() - 1; i >= 0; i--) {
				if (observers.get(i).observer == observer) {
					observers.remove(i);
				}
			}
		}
	}

	/**
	 * delayMs 0 delivers now on the calling thread; a positive delay delivers later on the main looper.
	 */
	public void postNotification(final NSNotification n, int delayMs) {
		if (n == null) {
			return;
		}
		// A negative delay counts as 0.
		if (delayMs <= 0) {
			deliver(n);
		} else {
			// The delayed notification is always delivered on the main thread, whatever thread
			// posted it.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					deliver(n);
				}
			}, delayMs);
		}
	}

	private void deliver(NSNotification n) {
		List<ObserverRecord> copy;
		synchronized (observers) {
			// Handlers run on this snapshot outside the lock, so observers added during delivery
			// miss this notification.
			copy = new ArrayList<ObserverRecord>(observers);
		}
		for (ObserverRecord record : copy) {
			if (!record.name.equals(n.getName())) {
				continue;
			}
			// Sender filter: a null record object matches any sender, otherwise identity or equals
			// must match.
			if (record.object != null && record.object != n.getObject()
					&& !record.object.equals(n.getObject())) {
				continue;
			}
			synchronized (observers) {
				// Skips observers removed by an earlier handler of this notification.
				if (!observers.contains(record)) {
					continue;
				}
			}
			try {
				// Looked up on each delivery; getMethod sees only public methods, inherited
				// included, taking exactly one NSNotification.
				Method method = record.observer.getClass().getMethod(record.methodName, NSNotification.class);
				method.invoke(record.observer, n);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Observer " + record.methodName + " failed on " + n.getName(), e.getCause());
			} catch (Exception e) {
				Log.e(TAG, "Cannot call " + record.methodName + " for " + n.getName(), e);
			}
		}
	}
}
