// Stand-in for the phone platform: the MIDlet base class, a MIDP
// javax.microedition.midlet.MIDlet run by MicroEmulator, whose start, pause and destroy
// calls it hands on to the hooks the application overrides.
package platform.core.app;

import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends MIDlet {
	/** The running MIDlet. */
	public static MIDlet midlet;

	protected BaseCanvas() {
		midlet = this;
	}

	protected final void startApp() {
		onResume();
	}

	protected final void pauseApp() {
		onSuspend();
	}

	protected final void destroyApp(boolean unconditional) {
		destroy(unconditional);
	}

	public void onResume() {
	}

	public void onSuspend() {
	}

	public void destroy(boolean unconditional) {
	}

	public void exit() {
		notifyDestroyed();
	}
}
