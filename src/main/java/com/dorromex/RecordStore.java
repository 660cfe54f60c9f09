/*
 * Mimics a record store with an in-memory map from record id to byte array, mirrored to one
 * StorageManager entry named PREFIX plus the store name, such as "rms_scores" for "scores".
 * openRecordStore either loads that entry or writes an empty one, and each addRecord or setRecord
 * rewrites the whole entry through save. getRecord, getNumRecords and closeRecordStore first call
 * checkForUpdate, which reloads the entry when its stored version is newer than the one held in
 * memory. All public instance methods require the open flag that openRecordStore sets.
 */
package com.dorromex;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.microedition.rms.RecordListener;

import org.briviro.core.StorageManager;

/**
 * @description 模拟RMS方式存储
 */
public final class RecordStore {

    private static final String PREFIX = "rms_";

    public static final String LOG_TAG = "RMS";

    public static final int AUTHMODE_ANY = 0X01;

    /**
     * Access is restricted to applications from the same MIDlet suite
     */
    public static final int AUTHMODE_PRIVATE = 0x00;

    private HashSet<RecordListener> listeners;

    /**
     * VERSION of the recordstore.
     */
    private int version;

    private long lastModified;

    private int dataSize;

    private int lastRecordId;

    private boolean open;

    private String name;

    private HashMap<Integer, byte[]> records;

    private RecordStore(final String name) {
        this.listeners = new HashSet<RecordListener>();
        this.records = new HashMap<Integer, byte[]>();
        this.name = name;
    }

    public static final RecordStore openRecordStore(final String name, final boolean createIfNecessary)
            throws SaveStoreException {
        String.valueOf("openRecordStore:" + name);

        final RecordStore recordStore = new RecordStore(name);
        if (StorageManager.exists(PREFIX + name)) {
            try (final DataInputStream in = new DataInputStream(StorageManager.openInputStream(PREFIX + name))) {
                recordStore.readFrom(in);
            } catch (final Exception e) {
                Log.e(LOG_TAG, String.valueOf(e));
                throw new SaveStoreException();
            }
        } else {
            // Create the recordstore
            try {
                // For a new store this writes version 1, lastRecordId 0 and a record count of 0.
                recordStore.save();
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new SaveStoreException();
            }
        }
        recordStore.open = true;
        return recordStore;
    }

    /**
     * The layout is an int version, a long timestamp, an int lastRecordId and an int record count,
     * then for each record an int id, an int length and that many bytes. Records are put into the
     * existing map, so ids found in the file replace entries in memory while entries absent from
     * the file stay.
     */
    private synchronized final void readFrom(final DataInputStream in) throws IOException {
        this.version = in.readInt();
        this.lastModified = in.readLong();
        this.lastRecordId = in.readInt();
        final int recordCount = in.readInt();
        int recordId;
        byte[] recordData;
        for (int i = 0; i < recordCount; i++) {
            recordId = in.readInt();
            recordData = new byte[in.readInt()];
            in.readFully(recordData);
            this.records.put(recordId, recordData);
        }
        this.recalculateSize();
    }

    private synchronized final void writeTo(final DataOutputStream out) throws IOException {
        // The version is raised before writing, so each save stores a version one higher than the
        // last one read or written, for example 3 after a store at version 2 saves. checkForUpdate
        // relies on this to detect newer data.
        version++;
        out.writeInt(version);
        // Only the file receives the current time; the lastModified field is set only by readFrom.
        out.writeLong(System.currentTimeMillis());
        out.writeInt(lastRecordId);
        out.writeInt(records.size());
        for (final Map.Entry<Integer, byte[]> entry : records.entrySet()) {
            out.writeInt(entry.getKey());
            final byte[] data = entry.getValue();
            out.writeInt(data.length);
            out.write(data);
        }
    }

    /**
     * Rebuilds the total byte count from scratch; records of 3 and 5 bytes give 8.
     */
    private void recalculateSize() {
        dataSize = 0;
        for (final byte[] data : records.values())
            dataSize += data.length;
    }

    /**
     * Only the leading version int is read first, and the full entry is reread only when that
     * version is higher. Any error is logged and the in-memory state is kept.
     */
    private synchronized void checkForUpdate() {
        if (StorageManager.exists(PREFIX + name))
            try {
                DataInputStream in = new DataInputStream(StorageManager.openInputStream(PREFIX + name));
                final int newVersion = in.readInt();
                String.valueOf("Current version:" + version + " newest version:" + newVersion);
                in.close();
                if (newVersion > version) {
                    // Time to update
                    in = new DataInputStream(StorageManager.openInputStream(PREFIX + name));
                    readFrom(in);
                    in.close();
                }
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
    }

    /**
     * The whole store is rewritten on every save. If writing fails, the in-memory change remains
     * and the IOException reaches the caller.
     */
    private synchronized void save() throws IOException {
        try (final DataOutputStream out = new DataOutputStream(StorageManager.openOutputStream(PREFIX + name))) {
            this.writeTo(out);
            out.flush();
        }
        this.recalculateSize();
    }

    private boolean checkOpen() throws RecordStoreNotOpenException {
        if (!open) {
            Log.e(LOG_TAG, "RecordStoreNotOpenException");
            throw new RecordStoreNotOpenException();
        }
        return open;
    }

    public final int addRecord(final byte[] recordData, final int offset, final int numBytes)
            throws SaveStoreException {
        this.checkOpen();
        // The id is advanced before storing, so a new store hands out 1, then 2, and the counter
        // is saved with the records.
        lastRecordId++;

        String.valueOf("addRecord:" + lastRecordId + " offset:" + offset + " numBytes:" + numBytes);

        // The bytes are copied, so later changes to the caller's array do not reach the store.
        // When numBytes is 0 an empty record is stored and recordData is never read.
        final byte[] data = new byte[numBytes];
        if (numBytes != 0)
            System.arraycopy(recordData, offset, data, 0, numBytes);
        records.put(lastRecordId, data);

        try {
            this.save();
        } catch (final Exception e) {
            // On failure the record and the advanced id stay in memory.
            throw new SaveStoreException();
        }

        // No listener callback is made.
        for (final RecordListener listener : listeners) {
        }

        return lastRecordId;
    }

    public final void setRecord(final int recordId, final byte[] newData, final int offset, final int numBytes)
            throws SaveStoreException {
        this.checkOpen();
        String.valueOf("setRecord:" + recordId + " data:" + newData.length);
        // Only an existing id can be replaced; new ids come from addRecord alone.
        if (!records.containsKey(recordId))
            throw new InvalidRecordIdException();
        records.remove(recordId);
        final byte[] data = new byte[numBytes];
        // There is no zero-length guard here, and newData is already read at the log line, so
        // newData must be non-null.
        System.arraycopy(newData, offset, data, 0, numBytes);
        records.put(recordId, data);
        try {
            this.save();
        } catch (final Exception e) {
            throw new SaveStoreException();
        }
        // No listener callback is made.
        for (final RecordListener listener : listeners) {
        }
    }

    /**
     * After closing, the fields are null, so only checkOpen guards later calls from a
     * NullPointerException.
     */
    public final void closeRecordStore() throws RecordStoreNotOpenException {
        this.checkOpen();
        this.checkForUpdate();
        String.valueOf("closeRecordStore" + name + " at version:" + version);
        listeners.clear();
        listeners = null;
        records.clear();
        records = null;
        this.open = false;
        name = null;
        System.gc();
    }

    public final byte[] getRecord(final int recordId) throws InvalidRecordIdException, RecordStoreNotOpenException {
        this.checkOpen();
        // The stored array itself is returned, so a caller that modifies it changes the in-memory
        // record until the next reload.
        this.checkForUpdate();
        if (!records.containsKey(recordId))
            throw new InvalidRecordIdException("recordId=" + recordId);
        String.valueOf("getRecord" + recordId + " length:" + records.get(recordId).length);
        return records.get(recordId);
    }

    public final int getNumRecords() throws RecordStoreNotOpenException {
        this.checkOpen();
        // The count includes records written to the entry by another instance with a newer
        // version.
        this.checkForUpdate();
        String.valueOf("getNumRecords" + records.size());
        return records.size();
    }
}
