/*
 * Runs a MIDlet's game loop and holds the static state the rest of the program reads: the
 * singleton instance, its Display, the run flags and the smoothed frame time. The constructor
 * publishes instance and display. startThread runs run(), which calls the subclass's onInit,
 * clears key state and starts a thread with a GameLoop. GameLoop calls runFrame and then requeues
 * itself through display.callSerially until destroyApp sets stopped. Each runFrame either pauses,
 * idles while no game screen is shown, or measures time, captures keys, calls onUpdate, releases
 * keys and repaints, in that order.
 */
package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.ScreenManager;
import unnamed.SoundManager;

public abstract class Application extends MIDlet implements Runnable {
	public static Application instance = null;
	public static Display display = null;
	public static boolean running = false;
	public static boolean paused = false;
	public static boolean frameReset = false;
	public static boolean exiting = false;

	/**
	 * Free heap taken when the class loads; logMemoryStatus reports usage as the drop from this
	 * figure.
	 */
	private static long initialMemory = Runtime.getRuntime().freeMemory();
	private static int colorIndex = 0;
	/**
	 * Ring of the last five tick timestamps; frameIndex -1 means it is not yet seeded, so the
	 * first timed frame fills it.
	 */
	private static long[] frameTimes = new long[5];
	private static int frameIndex = -1;
	private static long lastTickTime = System.currentTimeMillis();

	public static int frameTime = 20;
	public static int frameAdvance = 0;
	public static long splashStartTime = 0;

	static boolean stopped = false;

	private Thread loopThread;

	public Application() {
		instance = this;
		display = Display.getDisplay(this);
		logMemoryStatus();
	}

	/**
	 * Only a call made while colorIndex is 0 takes effect; a mode outside 1 to 4 keeps the default
	 * 0xFF7F7F, and mode 0 leaves later calls free to change it. ScreenManager.instance must
	 * already be set.
	 */
	public static void setColorMode(int mode) {
		if (colorIndex == 0) {
			colorIndex = mode;
			int color = 0xFF7F7F;
			switch (colorIndex) {
				case 1:
					color = 0xFF0000;
					break;
				case 2:
					color = 0xFF00FF;
					break;
				case 3:
					color = 0xFFFF00;
					break;
				case 4:
					color = 0x00FF00;
					break;
			}
			ScreenManager.instance.setBackgroundColor(color);
		}
	}

	/**
	 * Adds one zero for each of the thresholds 10 and 100 the number falls below, then the number
	 * itself: 7 gives "007", 42 gives "042", 0 gives "000", and 1000 or more comes back unpadded.
	 */
	public static final String padThreeDigits(int n) {
		String s = "";
		int m = 1;
		for (int i = 1; i < 3; ++i) {
			if (n / m < 10) s = s + '0';
			m *= 10;
		}
		if (n == 0) s = s + '0';
		else s = s + n;
		return s;
	}

	public abstract void onInit();

	@Override
	public void destroyApp(boolean notify) {
		try {
			// Setting stopped makes GameLoop stop requeuing itself once its current frame ends.
			stopped = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void onUpdate();

	public abstract void onIdle();

	public abstract void onPaused();

	public abstract void onStop();

	protected final void startThread() {
		try {
			// If the thread cannot be created, the Error is caught and the MIDlet shuts down
			// instead.
			new Thread(this).start();
		} catch (Error e) {
			shutdown();
		}
	}

	public final void runFrame() {
		if (GameScreen.shownCount > 0 && paused && !GameScreen.sizeWarningShown) {
			onPaused();
		}
		if (!paused) {
			if (GameScreen.shownCount == 0) {
				onIdle();
			} else {
				long now = System.currentTimeMillis();
				if (frameReset) {
					frameReset = false;
					lastTickTime = now;
				}
				frameTime = (int)(now - lastTickTime);
				lastTickTime = now;
				// The first timed frame seeds the ring with timestamps 32 ms apart, going back
				// from now.
				if (frameIndex == -1) {
					for (int i = 0; i < 5; ++i) {
						frameTimes[i] = lastTickTime - (i << 5);
					}
					frameIndex = 0;
				}
				// average frame time over the last five frames
				frameTime = ((int)(lastTickTime - frameTimes[frameIndex])) / 5;
				frameTimes[frameIndex++] = lastTickTime;
				if (frameIndex >= 5) {
					frameIndex = 0;
				}
				// Each slot is read five frames after it was written, so 100 ms across those
				// frames gives frameTime 100 / 5 = 20 and frameAdvance 20 * 66 = 1320. The first
				// frame reads its own seeded value, gets 0, and is clamped to 10.
				if (frameTime < 10) {
					frameTime = 10;
				} else if (frameTime > 100) {
					frameTime = 100;
				}
				frameAdvance = frameTime * 66;
				// While a menu is open both values are zero, so onUpdate sees no time pass.
				if (GameScreen.menuActive) {
					frameTime = 0;
					frameAdvance = 0;
				}
				// Sound changes and a key snapshot are applied before onUpdate, and keys are
				// released and the screen redrawn after it. An exception from onUpdate is printed
				// and the frame still completes.
				SoundManager.applyPending();
				GameScreen.captureKeys();
				try {
					onUpdate();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				GameScreen.releaseKeys();
				GameScreen.updateCurrentScreen();
			}
		} else {
			try {
				wait(50L);
			} catch (Exception ex) {
			}
			lastTickTime = System.currentTimeMillis();
		}
	}

	@Override
	public final void run() {
		// onInit finishes before the loop thread starts, so the first frame sees an initialised
		// game.
		onInit();
		GameScreen.clearKeyState();
		running = true;
		lastTickTime = System.currentTimeMillis();
		try {
			loopThread = new Thread(new GameLoop(this));
			loopThread.start();
		} catch (Error e) {
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/**
	 * Sleeps until 2500 ms have passed since splashStartTime, then restarts that timer for the
	 * next splash. While splashStartTime is 0 the difference is negative, so no sleep happens.
	 */
	public static void enforceSplashDelay() {
		long wait = 2500L - (System.currentTimeMillis() - splashStartTime);
		if (wait > 0L) {
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
			}
		}
		splashStartTime = System.currentTimeMillis();
	}

	public static void logMemoryStatus() {
		System.gc();
		long free = Runtime.getRuntime().freeMemory();
		System.out.println("Memory Status: " + (initialMemory - free) + " / " + initialMemory + " [" + free + " free]");
	}

	/**
	 * Does nothing once exiting is set. Otherwise it flags a frame-clock reset and redraws the
	 * current screen between two 50 ms sleeps.
	 */
	public static void halt() {
		if (!exiting) {
			frameReset = true;
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
			GameScreen.updateCurrentScreen();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Requires instance to be set, and it is cleared afterwards. notifyDestroyed runs even if
	 * destroyApp throws.
	 */
	public static final void shutdown() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance.notifyDestroyed();
		instance = null;
	}

	public static final void collectGarbage() {
		System.gc();
	}
}
