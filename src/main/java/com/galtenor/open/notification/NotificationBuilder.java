/*
 * Collects a notification's title, text, tap intent and small icon, then builds the platform
 * notification from them.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationBuilder {
	public PendingIntent contentIntent;
	public String contentText;
	public String contentTitle;

	private final Context context;
	private int icon;
	private Notification.Builder builder;

	public NotificationBuilder(Context context) {
		this.context = context;
	}

	public NotificationBuilder setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	/** Takes the title, text, intent and icon set so far. */
	public void prepare() {
		// Takes the values as they are now: later changes to the fields need another prepare().
		builder = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).setWhen(System.currentTimeMillis());
	}

	public Notification build() {
		// build() prepares only the first time, using the fields as they stand then.
		if (builder == null) {
			prepare();
		}
		return builder.build();
	}
}
