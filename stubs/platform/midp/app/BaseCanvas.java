// Stand-in for the phone platform: static access to the running MIDlet's application
// properties and platformRequest (javax.microedition.midlet.MIDlet, MicroEmulator).
package platform.midp.app;

import javax.microedition.io.ConnectionNotFoundException;
import platform.midp.io.NetworkException;

public class BaseCanvas {
	public static String getAppProperty(String key) {
		return platform.core.app.BaseCanvas.midlet.getAppProperty(key);
	}

	public static void platformRequest(String url) throws NetworkException {
		try {
			platform.core.app.BaseCanvas.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			throw new NetworkException(e.getMessage());
		}
	}
}
