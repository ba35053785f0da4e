/*
 * Keeps string key/value pairs in an RMS record store and mirrors them in a static Hashtable. open
 * reads every record into that cache; getValue and getInt read only the cache, while addEntry and
 * updateEntry write both. The cache is shared by all instances and created by the constructor, so
 * after close sets it to null a new SaveStore must be constructed before the cache is used again.
 * open also reports progress through BattleCanvas.loadStep.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Records are stored as "storeName:key:value"; values are cached by key
public final class SaveStore {

    private RecordStore recordStore;
    private String storeName; //database name
    private boolean opened = false;
    private static Hashtable cache = null;

    public SaveStore() {
	cache = new Hashtable();
    }

    public final void open(String database) {

	try {
	    if (opened) {
		return;
	    }
	    // loadStep goes -15, -16, -17, then one lower per record read, and ends at -200 once every
	    // record is parsed.
	    BattleCanvas.loadStep = -15;

	    storeName = database;
	    recordStore = RecordStore.openRecordStore(storeName, true);
	    BattleCanvas.loadStep = -16;
	    opened = true;

	    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
	    BattleCanvas.loadStep = -17;

	    while (enumeration.hasNextElement()) {
		int nextRecordId = enumeration.nextRecordId();
		parseRecord(new String(recordStore.getRecord(nextRecordId)));
		--BattleCanvas.loadStep;
	    }
	    BattleCanvas.loadStep = -200;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private final String parseRecord(String item) {

	try {
	    int firstPos = item.indexOf(":");
	    int endPos = item.indexOf(":", firstPos + 1);

	    // The key lies between the first two colons and the value is everything after the second,
	    // so values may contain colons: "s:level:3" gives key "level" and value "3". A record with
	    // nothing before its first colon, or without a second colon, is logged and skipped.
	    if ((firstPos > 0) && (endPos > firstPos)) {

		String key = item.substring(firstPos + 1, endPos);
		String value = item.substring(endPos + 1);

		cache.put(key, value);
		return key;
	    } else {

		throw new RecordStoreNotFoundException(new StringBuffer().append("Error ").append("record ").append("item:").append(item.getClass()).toString());
	    }
	} catch (Exception ex) {

	    ex.printStackTrace();
	}
	return null;
    }

    public final void close() throws Exception {

	if (opened) {

	    // If closing throws, opened stays true and the cache is kept.
	    recordStore.closeRecordStore();
	    recordStore = null;
	    opened = false;

	    cache.clear();
	    cache = null;
	    System.gc();
	}
    }

    public final void addEntry(String key, String value)
	throws RecordStoreNotOpenException, RecordStoreFullException,
	RecordStoreException
    {

	// No check for an existing key: adding one twice stores two records for it.
	String record = new StringBuffer().append(storeName).append(":").append(key).append(":").append(value).toString();
	recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
	cache.put(key, value);
    }

    public final void updateEntry(String key, String value)
	throws RecordStoreNotOpenException, InvalidRecordIDException,
	RecordStoreFullException, RecordStoreException
    {

	if (!cache.containsKey(key)) {

	    addEntry(key, value);
	} else {

	    // The cache is updated before the search, so if no stored record carries the key only the
	    // cache changes. A malformed record met during the search makes extractKey throw out of
	    // this method.
	    cache.put(key, value);

	    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);

	    while (enumeration.hasNextElement()) {

		int nextRecordId = enumeration.nextRecordId();

		if (key.equals(extractKey(new String(recordStore.getRecord(nextRecordId))))) {

		    String record =
			new StringBuffer().append(storeName).append(":").append(key).append(":").append(value).toString();
		    byte[] recordData = record.getBytes();
		    recordStore.setRecord(nextRecordId, recordData, 0, recordData.length);

		    break;
		}
	    }
	}
    }

    public final String getValue(String key)
	throws RecordStoreNotOpenException, InvalidRecordIDException,
	RecordStoreException
    {
	return (String) cache.get(key);
    }

    public final int getInt(String key, int defaultVal) {

	int returnInt = 0;

	try {
	    // A missing or non-numeric value yields defaultVal: "12" gives 12, while "x" gives the
	    // default.
	    String value = (String) cache.get(key);

	    if (value == null) {
		returnInt = defaultVal;
	    } else {
		returnInt = Integer.parseInt(value);
	    }
	} catch (Exception e) {

	    returnInt = defaultVal;
	}
	return returnInt;
    }

    private final String extractKey(String item)
	throws RecordStoreNotFoundException
    {
	int firstPos = item.indexOf(":");
	int endPos = item.indexOf(":", firstPos + 1);

	if ((firstPos > 0) && (endPos > firstPos)) {

	    return item.substring(firstPos + 1, endPos);
	} else {

	    throw new RecordStoreNotFoundException(new StringBuffer().append("Error ").append("record ").append("item:").append(item.getClass()).toString());
	}
    }

}
