/*
 * Persists TaskInfo objects in the shared static recordStore, which has to be opened and assigned
 * before any of these methods run. Each operation first clears DownloadManager's error code,
 * serializes through TaskInfo.writeTo where it needs to, and signals failure by returning false
 * with lastErrorCode set. Code 1 means a full store, 2 a store failure (any exception in the
 * delete methods), and 3 a serialization I/O error. The id assigned on add is written back into
 * the TaskInfo, and update and delete locate the record by that id.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreOps {

    static RecordStore recordStore;

    static boolean addRecord(TaskInfo taskinfo) {
        DownloadManager.resetErrorCode();
        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream = new DataOutputStream(
                bytearrayoutputstream = new ByteArrayOutputStream());
        try {
            taskinfo.writeTo(dataoutputstream);
            byte record[] = bytearrayoutputstream.toByteArray();
            // updateRecord and deleteRecord rely on this stored id and skip any task whose id is
            // not positive.
            taskinfo.id = recordStore
                    .addRecord(record, 0, record.length);
            return true;
        } catch (RecordStoreFullException recordstorefullexception) {
            DownloadManager.lastErrorCode = 1;
            recordstorefullexception.getMessage();
        } catch (RecordStoreException recordstoreexception) {
            DownloadManager.lastErrorCode = 2;
            recordstoreexception.getMessage();
        } catch (IOException ioexception) {
            DownloadManager.lastErrorCode = 3;
            ioexception.getMessage();
        } finally {
            // These close on success and failure alike; toByteArray has already copied the bytes
            // that went to the store.
            Utils.closeOutput(dataoutputstream);
            Utils.closeOutput(bytearrayoutputstream);
        }
        return false;
    }

    static boolean updateRecord(TaskInfo taskinfo) {
        DownloadManager.resetErrorCode();
        // A non-positive id means there is no record to overwrite, so false is returned without
        // touching the store and with the error code left cleared.
        if (taskinfo.id > 0) {
            ByteArrayOutputStream bytearrayoutputstream;
            DataOutputStream dataoutputstream = new DataOutputStream(
                    bytearrayoutputstream = new ByteArrayOutputStream());
            try {
                taskinfo.writeTo(dataoutputstream);
                byte record[] = bytearrayoutputstream.toByteArray();
                recordStore.setRecord(taskinfo.id, record, 0,
                        record.length);
                return true;
            } catch (RecordStoreFullException recordstorefullexception) {
                DownloadManager.lastErrorCode = 1;
                recordstorefullexception.getMessage();
            } catch (RecordStoreException recordstoreexception) {
                DownloadManager.lastErrorCode = 2;
                recordstoreexception.getMessage();
            } catch (IOException ioexception) {
                DownloadManager.lastErrorCode = 3;
                ioexception.getMessage();
            } finally {
                Utils.closeOutput(dataoutputstream);
                Utils.closeOutput(bytearrayoutputstream);
            }
        }
        return false;
    }

    static boolean deleteRecord(TaskInfo taskinfo) {
        DownloadManager.resetErrorCode();
        // Same id guard as updateRecord: a task that was never stored returns false and leaves the
        // error code at its reset value.
        if (taskinfo.id > 0) {
            try {
                recordStore.deleteRecord(taskinfo.id);
                return true;
            } catch (Exception exception) {
                DownloadManager.lastErrorCode = 2;
                exception.getMessage();
            }
        }
        return false;
    }

    /**
     * Deletes in array order and stops at the first failure. The result is true if at least one
     * record was removed. Example: with three tasks where the second delete throws, the first is
     * gone, the third is untouched, the method returns true and lastErrorCode is 2. An empty array
     * returns false with no error code.
     */
    static boolean deleteRecords(TaskInfo tasks[]) {
        DownloadManager.resetErrorCode();
        boolean deleted = false;
        try {
            for (int i = 0; i < tasks.length; i++) {
                recordStore.deleteRecord(tasks[i].id);
                deleted = true;
            }
        } catch (Exception exception) {
            DownloadManager.lastErrorCode = 2;
            exception.getMessage();
        }
        return deleted;
    }

}
