// Stand-in for the phone platform: javax.microedition.rms.RecordStoreException.
package platform.storage.records;

public class RecordStoreException extends Exception {
	public RecordStoreException(String message) {
		super(message);
	}
}
