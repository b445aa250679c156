/*
 * Counts a 90-second budget down on a worker thread, subtracting only wall-clock time that passes
 * while running. start launches the worker, pause and resume flip the running flag under the
 * shared lock and wake the worker, and reset stops and joins the current worker before creating a
 * new, unstarted one. start must therefore follow each reset for counting to happen again.
 */
package MDP2;

class CountdownTimer implements Runnable {

	private boolean running = false;
	private boolean finished = false;
	private long remainingMs;
	private boolean stopRequested = false;
	private Thread worker;
	private long tickMs = 0;

	private Object lock = new Object();

	private boolean started = false;

	private long totalMs;

	private long startTime;

	public CountdownTimer() {

		tickMs = 1000;
		totalMs = 90000;

		reset();

	}

	public void reset() {

		remainingMs = totalMs;

		if (worker != null) {

			// Setting the stop request and notifying under the lock wakes a worker parked in wait,
			// so the join below can return.
			synchronized (lock) {

				stopRequested = true;
				lock.notify();

			}

			try {

				worker.join();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		running = false;
		stopRequested = false;
		worker = new Thread(this);

	}

	public void run() {

		long elapsed;
		long lastTime = System.currentTimeMillis();

		while (remainingMs > 0 && !stopRequested) {

			synchronized (lock) {

				if (!running) {

					try {

						lock.wait();

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Moving lastTime forward after a pause throws the paused span away, so it is
					// never subtracted.
					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;

				} else {

					try {
						lock.wait(tickMs);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// only time spent while running counts down
					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;

					remainingMs -= elapsed;

				}

			}

		}

		synchronized (this) {

			running = false;
			finished = true;
		}

	}

	public void start() {

		started = true;
		running = true;
		startTime = System.currentTimeMillis();
		if (worker != null)
			worker.start();

	}

	public void resume() {

		synchronized (lock) {

			if (!running) {

				running = true;
				lock.notify();

			}
		}
	}

	public void pause() {

		synchronized (lock) {
			running = false;
			lock.notify();
		}

	}

	public boolean isStarted() {

		return started;

	}

	public long getRemainingMs() {

		synchronized (lock) {

			return remainingMs;

		}

	}

}
