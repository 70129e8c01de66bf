// Stand-in for the phone platform: a platformRequest that could not be served
// (javax.microedition.io.ConnectionNotFoundException).
package platform.midp.io;

public class NetworkException extends Exception {
	public NetworkException(String message) {
		super(message);
	}
}
