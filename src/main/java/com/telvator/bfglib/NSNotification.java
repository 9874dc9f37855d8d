package com.telvator.bfglib;

/**
 * A named notification with an optional sender object, delivered by NSNotificationCenter.
 */
public class NSNotification {
	private final String name;
	private final Object object;

	/**
	 * Private, so instances come only from notificationWithName; both fields are fixed once built
	 * and either may be null.
	 */
	private NSNotification(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public static NSNotification notificationWithName(String name, Object object) {
		return new NSNotification(name, object);
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}
}
