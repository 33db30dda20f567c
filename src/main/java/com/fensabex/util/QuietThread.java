package com.fensabex.util;

/**
 * 
 * When an exception occurs while running, print its message to stderr then quit.
 *
 */
public class QuietThread extends Thread {

	/**
	 * Shared by every QuietThread. It is read when an exception is caught, so changing it affects
	 * threads that are already running.
	 */
	static private boolean printStackTrace = false;

	/**
	 * Private: threads are made only through start_new.
	 */
	private QuietThread (Runnable runnable) {
		super(runnable);
	}

	public static void setPrintExceptionStackTrace (boolean print) {
		printStackTrace = print;
	}
	
	/**
	 * Runs the runnable on a new thread. An Exception it throws is printed to stderr and does not
	 * reach the uncaught handler. Errors still propagate.
	 */
	public static void start_new(final Runnable runnable) {
		
		/**
		 * Wrapper runner for QuietThread to catch possible error message.
		 */
		class WrapperRunnable implements Runnable {
			Runnable runnable;
			public WrapperRunnable(Runnable runnable) {
				this.runnable = runnable;
			}
			@Override
			public void run() {
				
				try {
					runnable.run();
				} catch (Exception e) {
					System.err.println("Exception when running QuietThread: " + e.getLocalizedMessage());
					if (printStackTrace) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		
		// A failure to create or start the thread is printed, not thrown to the caller.
		try {
			final Runnable wrapper_runner = new WrapperRunnable(runnable);
			new QuietThread(wrapper_runner).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
