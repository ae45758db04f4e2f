// Stand-in for the MIDP API (javax.microedition.rms.RecordStore): not the real code, only what WingDeck Classic calls.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * One file per store in the folder named by the system property wingdeck.rms (default
 * ~/.wingdeck/rms): read at open, rewritten on every change. Records go in ascending id.
 */
public class RecordStore {
    private final File file;
    private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
    private int nextId = 1;

    private RecordStore(File file) {
        this.file = file;
    }

    public static RecordStore openRecordStore(String name, boolean create)
            throws RecordStoreException {
        File folder = new File(System.getProperty("wingdeck.rms",
                System.getProperty("user.home") + File.separator + ".wingdeck" + File.separator + "rms"));
        RecordStore store = new RecordStore(new File(folder, name));
        if (!store.file.exists()) {
            if (!create) {
                // MIDP throws its subclass RecordStoreNotFoundException here, not a plain
                // RecordStoreException.
                throw new RecordStoreException("No record store " + name);
            }
            folder.mkdirs();
            store.save();
            return store;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
            store.nextId = in.readInt();
            for (int count = in.readInt(); count > 0; count--) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                store.records.put(id, data);
            }
        } catch (IOException e) {
            throw new RecordStoreException("Cannot read " + store.file + ": " + e);
        }
        return store;
    }

    /**
     * The filter, comparator and keepUpdated arguments are ignored, so every id present at this
     * call comes back in ascending order; MIDP applies the filter and comparator.
     */
    public synchronized RecordEnumeration enumerateRecords(RecordFilter filter,
            RecordComparator comparator, boolean keepUpdated) {
        final Integer[] ids = records.keySet().toArray(new Integer[0]);
        return new RecordEnumeration() {
            private int next;

            public boolean hasNextElement() {
                return next < ids.length;
            }

            public byte[] nextRecord() throws RecordStoreException {
                return getRecord(nextRecordId());
            }

            public int nextRecordId() throws RecordStoreException {
                if (next >= ids.length) {
                    throw new RecordStoreException("No more records");
                }
                return ids[next++];
            }

            public void destroy() {
            }
        };
    }

    /**
     * Package-private in this stub, unlike the public MIDP method, and a missing id throws a plain
     * RecordStoreException rather than InvalidRecordIDException.
     */
    synchronized byte[] getRecord(int id) throws RecordStoreException {
        byte[] data = records.get(id);
        if (data == null) {
            throw new RecordStoreException("No record " + id);
        }
        return data.clone();
    }

    public synchronized int addRecord(byte[] data, int offset, int length)
            throws RecordStoreException {
        int id = nextId++;
        records.put(id, Arrays.copyOfRange(data, offset, offset + length));
        save();
        return id;
    }

    public synchronized void deleteRecord(int id) throws RecordStoreException {
        if (records.remove(id) == null) {
            throw new RecordStoreException("No record " + id);
        }
        save();
    }

    /**
     * Does nothing, so the store stays usable after it is closed; MIDP closes the store once every
     * open has been matched by a close.
     */
    public void closeRecordStore() throws RecordStoreException {
    }

    private void save() throws RecordStoreException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (Integer id : records.keySet()) {
                out.writeInt(id);
                out.writeInt(records.get(id).length);
                out.write(records.get(id));
            }
        } catch (IOException e) {
            throw new RecordStoreException("Cannot write " + file + ": " + e);
        }
    }
}
