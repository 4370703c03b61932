/*
 * Runs doInBackground on a thread built in the constructor, then posts its result through a
 * main-looper Handler to postWork; publishProgress posts values to progress the same way. Each
 * instance runs once, since a Thread cannot be started twice.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.os.Handler;
import android.os.Looper;

public abstract class Background<T,P> {

	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private Thread thread;

	public Background() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				final T result = doInBackground();
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						postWork(result);
					}
				});
			}
		};
		thread = new Thread(task);
	}

	public void start() {
		thread.start();
	}

	public void cancel() {
		// Only sets the interrupt flag; doInBackground must poll isCancelled to stop early, and
		// postWork still runs with whatever it returns.
		thread.interrupt();
	}

	public boolean isCancelled() {
		return thread.isInterrupted();
	}

	protected void publishProgress(final P... progresses) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				progress(progresses);
			}
		});
	}

	protected void progress(P... progresses) {
		//for override
	}

	protected void postWork(T result) {
		//for override
	}

	protected abstract T doInBackground();

}
