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
			app.runFrame();
			Application.display.callSerially(this);
		}
	}
}
