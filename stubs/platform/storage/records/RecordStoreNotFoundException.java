// Stand-in for the phone platform: javax.microedition.rms.RecordStoreNotFoundException.
package platform.storage.records;

public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}
