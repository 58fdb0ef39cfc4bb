/*
 * Creates threads that share a name prefix plus a running number, and gives each one the same
 * uncaught-exception handler. The handler must be set before the first thread is requested.
 */
package app.concurrent;

import android.support.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	/**
	 * Starts at 1 and is atomic, so concurrent calls still get distinct names such as "Worker #1"
	 * and "Worker #2".
	 */
	private final AtomicInteger threadCounter = new AtomicInteger(1);

	private final String namePrefix;
	private Thread.UncaughtExceptionHandler exceptionHandler;

	public NamedThreadFactory() {
		// The default prefix is the class's simple name, giving "NamedThreadFactory #1" and so on.
		namePrefix = NamedThreadFactory.class.getSimpleName();
	}

	public NamedThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	@Override
	public Thread newThread(@NonNull Runnable runnable) {
		if (exceptionHandler == null) throw new IllegalStateException("No UncaughtExceptionHandler. You must call setExceptionHandler before creating a new thread");

		Thread thread = new Thread(runnable, namePrefix + " #" + threadCounter.getAndIncrement());
		thread.setUncaughtExceptionHandler(exceptionHandler);
		return thread;
	}
}
