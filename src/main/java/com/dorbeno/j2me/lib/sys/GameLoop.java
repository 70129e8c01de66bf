package com.dorbeno.j2me.lib.sys;

final class GameLoop implements Runnable {
	private final Application app;

	GameLoop(Application app) {
		this.app = app;
	}

	@Override
	public final void run() {
		// Runs one frame, then requeues itself through callSerially until stopped is set.
		if (!Application.stopped) {
			long start = System.currentTimeMillis();
			app.runFrame();
			// Frames are at least 10 ms apart, the shortest frame time runFrame counts, so game
			// time keeps pace with real time on a host that paints faster than a phone.
			long left = 10L - (System.currentTimeMillis() - start);
			if (left > 0L) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
				}
			}
			Application.display.callSerially(this);
		}
	}
}
