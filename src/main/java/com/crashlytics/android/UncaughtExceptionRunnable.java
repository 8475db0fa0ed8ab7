/*
 * Holds a date, thread and throwable so they can be handed to the owner when run, unless
 * owner.m.get() is true by then.
 */
package com.crashlytics.android;

import java.util.Date;

final class UncaughtExceptionRunnable implements Runnable {
	private v owner;
	private Throwable throwable;
	private Thread thread;
	private Date date;

	UncaughtExceptionRunnable(v owner, Date date, Thread thread, Throwable throwable) {

		this.owner = owner;
		this.date = date;
		this.thread = thread;
		this.throwable = throwable;
	}

	public final void run() {
		if (owner.m.get())
			return;

		v.access$8000(owner, this.date, this.thread, this.throwable);
	}
}
