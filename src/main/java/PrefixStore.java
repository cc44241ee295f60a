import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class PrefixStore {
    private static String[] defaultPrefixes = {"www.", "wap."};
    /**
     * Four zero bytes, which readList decodes as a count of zero; it is written to create empty
     * records.
     */
    private static byte[] emptyRecord = {0, 0, 0, 0};
    private static PrefixStore instance;
    private Vector extraPrefixes;
    private RecordStore recordStore;
    private boolean storeOpened;
    private Vector prefixes;

    private PrefixStore() {
        this.prefixes = new Vector();
        this.extraPrefixes = new Vector();
        this.storeOpened = false;
    }

    public static synchronized PrefixStore getInstance() {
        if (instance == null) {
            instance = new PrefixStore();
            for (int i = 0; i < defaultPrefixes.length; i++) {
                instance.prefixes.addElement(defaultPrefixes[i]);
            }
            if (instance.openStore()) {
                PrefixStore prefixStore = instance;
                readList(prefixStore.recordStore, 1, prefixStore.prefixes);
                PrefixStore prefixStore2 = instance;
                readList(prefixStore2.recordStore, 2, prefixStore2.extraPrefixes);
            }
        }
        return instance;
    }

    public final void close() {
        Utils.closeQuietly(this.recordStore);
        this.recordStore = null;
        this.storeOpened = false;
    }

    /**
     * Pads a new or short store up to two records so that records 1 and 2 can be read and set. On
     * failure the store is closed, false is returned, and the next call tries again.
     */
    private boolean openStore() {
        if (!this.storeOpened) {
            PrefixStore prefixStore = this;
            if (!prefixStore.storeOpened) {
                try {
                    prefixStore.recordStore = RecordStore.openRecordStore("t", true);
                    int numRecords = prefixStore.recordStore.getNumRecords();
                    if (numRecords < 2) {
                        // Case 0 falls through into case 1, so an empty store gets two records and
                        // a store with one record gets a second.
                        switch (numRecords) {
                            case 0:
                                prefixStore.recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                            case 1:
                                prefixStore.recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                                break;
                        }
                    }
                    prefixStore.storeOpened = true;
                } catch (Exception unused) {
                    Utils.closeQuietly(prefixStore.recordStore);
                    prefixStore.recordStore = null;
                }
            }
        }
        return this.storeOpened;
    }

    /**
     * A record holds an int count followed by that many writeUTF strings, and duplicates are
     * skipped. A short or unreadable record ends the read quietly, keeping the strings read so
     * far.
     */
    private static void readList(RecordStore recordStore2, int i, Vector vector) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byte[] record = recordStore2.getRecord(i);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            int readInt = dataInputStream.readInt();
            for (int i2 = 0; i2 < readInt; i2++) {
                String readUTF = dataInputStream.readUTF();
                if (!vector.contains(readUTF)) {
                    vector.addElement(readUTF);
                }
            }
            Utils.closeQuietly(dataInputStream);
            Utils.closeQuietly(byteArrayInputStream);
        } catch (Exception unused) {
            Utils.closeQuietly(dataInputStream);
            Utils.closeQuietly(byteArrayInputStream);
        } catch (Throwable th) {
            Utils.closeQuietly(dataInputStream);
            Utils.closeQuietly(byteArrayInputStream);
            throw th;
        }
    }

    /**
     * Returns the live Vector, so a caller's edits change memory at once but reach the store only
     * on the next write.
     */
    public final Vector getExtraPrefixes() {
        return this.extraPrefixes;
    }

    public final Vector getPrefixes() {
        return this.prefixes;
    }

    /**
     * Replaces record i with the whole list in readList's layout. Any failure is swallowed, after
     * which memory and store can differ.
     */
    private static void writeList(RecordStore recordStore2, int i, Vector vector) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int size = vector.size();
        try {
            dataOutputStream.writeInt(size);
            for (int i2 = 0; i2 < size; i2++) {
                dataOutputStream.writeUTF((String) vector.elementAt(i2));
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore2.setRecord(i, byteArray, 0, byteArray.length);
            Utils.closeQuietly(byteArrayOutputStream);
            Utils.closeQuietly(dataOutputStream);
        } catch (Exception unused) {
            Utils.closeQuietly(byteArrayOutputStream);
            Utils.closeQuietly(dataOutputStream);
        } catch (Throwable th) {
            Utils.closeQuietly(byteArrayOutputStream);
            Utils.closeQuietly(dataOutputStream);
            throw th;
        }
    }

    public final void addPrefix(String str) {
        this.prefixes.addElement(str);
        while (this.prefixes.size() > 30) {
            this.prefixes.removeElementAt(defaultPrefixes.length);
        }
        if (openStore()) {
            writeList(this.recordStore, 1, this.prefixes);
        }
    }

    /**
     * Leaves only the two defaults and saves them, which also drops every added prefix from record
     * 1.
     */
    public final void resetPrefixes() {
        this.prefixes.removeAllElements();
        for (int i = 0; i < defaultPrefixes.length; i++) {
            this.prefixes.addElement(defaultPrefixes[i]);
        }
        if (openStore()) {
            writeList(this.recordStore, 1, this.prefixes);
        }
    }

    /**
     * This list has no protected entries; past 30, the oldest entry at index 0 is removed.
     */
    public final void addExtraPrefix(String str) {
        this.extraPrefixes.addElement(str);
        while (this.extraPrefixes.size() > 30) {
            this.extraPrefixes.removeElementAt(0);
        }
        if (openStore()) {
            writeList(this.recordStore, 2, this.extraPrefixes);
        }
    }

    public final void clearExtraPrefixes() {
        this.extraPrefixes.removeAllElements();
        if (openStore()) {
            writeList(this.recordStore, 2, this.extraPrefixes);
        }
    }
}
