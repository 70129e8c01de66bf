// Stand-in for the phone platform: a record store, handing on to MIDP's
// javax.microedition.rms.RecordStore as served by MicroEmulator.
package platform.storage.records;

public class RecordStore {
	private final javax.microedition.rms.RecordStore store;

	private RecordStore(javax.microedition.rms.RecordStore store) {
		this.store = store;
	}

	public static RecordStore openRecord(String name, boolean create) throws RecordStoreException {
		try {
			return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name, create));
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e.getMessage());
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}

	public static void deleteRecord(String name) throws RecordStoreException {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e.getMessage());
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}

	public byte[] getRecord(int id) throws javax.microedition.rms.RecordStoreException {
		return store.getRecord(id);
	}

	/** Adds the one record of a store that was just made, so its id is 1. */
	public void setRecord(byte[] data, int length) throws javax.microedition.rms.RecordStoreException {
		store.addRecord(data, 0, length);
	}

	public void closeRecordStore() throws javax.microedition.rms.RecordStoreException {
		store.closeRecordStore();
	}
}
