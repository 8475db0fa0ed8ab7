/*
 * When run, feeds its owner a value fetched through the owner's class.
 */
package com.crashlytics.android;

final class ActionRunnable implements Runnable {
	private v owner;

	ActionRunnable(v owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.a(v.access$7700(owner, f.a));
	}
}
