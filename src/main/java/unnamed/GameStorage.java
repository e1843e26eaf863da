/*
 * Persists game data in three MIDP record stores: "settings" holds key-tagged int or string
 * values, "highscores" holds score records ranked through this class's own compare, and
 * "savedgame" holds a serialized game state that the canvas writes and reads. Most instance
 * operations open their store through openStore, do their work and close it through closeStore, so
 * the single store field refers to at most one open store at a time. Errors are printed and
 * swallowed, and callers see only a default result such as -1, null, 0 or false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The class implements RecordComparator so that highscore enumerations can be sorted by passing
 * this object to enumerateRecords.
 */
public final class GameStorage implements RecordComparator {

    /**
     * Holds the store that openStore opened, or null. It is shared by all instance methods, so
     * calls on one GameStorage must not interleave.
     */
    private RecordStore store;

    public GameStorage() {
        store = null;
    }

    // Orders highscore records by points, ties broken by the third stored int.
    public final int compare(byte record1[], byte record2[]) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record1);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        ByteArrayInputStream _byteArrayInputStream = new ByteArrayInputStream(record2);
        DataInputStream _dataInputStream = new DataInputStream(_byteArrayInputStream);
        int record1Color = 0, record1Points = 0, record1Version = 0;
        int record2Color = 0, record2Points = 0, record2Version = 0;
        // If a record is too short, reading stops there, the remaining fields stay 0, and the
        // comparison below still runs on those zeros.
        try {
            record1Color = dataInputStream.readInt();
            record1Points = dataInputStream.readInt();
            record1Version = dataInputStream.readInt();
            boolean flag  = dataInputStream.readBoolean();

            record2Color = _dataInputStream.readInt();
            record2Points = _dataInputStream.readInt();
            record2Version = _dataInputStream.readInt();
            boolean _flag  = _dataInputStream.readBoolean();
        } catch (Exception exception) {
            System.out.println(exception);
            exception.printStackTrace();
        }

        // RMS reads -1 as PRECEDES and 1 as FOLLOWS, so records come out lowest points first. With
        // equal points, the lower stored version (the entry written earlier) comes first. Example:
        // 30 points at version 7 against 30 points at version 4 returns 1, so the version 4 entry
        // is listed first.
        if(record1Points < record2Points)
            return -1;
        if(record1Points > record2Points)
            return 1;
        if(record1Version < record2Version)
            return -1;
        if(record1Version > record2Version)
            return 1;
        else
            return 0;
    }

    /**
     * listRecordStores returns null when this MIDlet suite owns no record stores at all, so any
     * existing store of any name makes this false.
     */
    public static boolean noRecordStores() {
        String names[] = RecordStore.listRecordStores();
        if(names == null)
            return true;
        else
            return false;
    }

    /**
     * Returns the int stored under key in "settings". It returns -1 when the store cannot be
     * opened, the key is absent or the read fails, so a stored -1 cannot be told apart from a
     * missing value.
     */
    public final int getInt(int key) {
        if(!openStore("settings"))
            return -1;
        int defaultval = -1;
        try {
            int record_i;
            if((record_i = findRecordId(key)) != -1) {
	            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_i));
	            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
	            // Skips the leading key int, since the value follows it.
	            dataInputStream.readInt();
	            defaultval = dataInputStream.readInt();
            }
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        closeStore();
        return defaultval;
    }

    /**
     * Uses the same lookup as getInt but decodes the value with readUTF, returning null when
     * nothing is found. putInt and putString share one key space, so a key must always be written
     * and read as the same type.
     */
    public final String getString(int id) {
        if(!openStore("settings"))
            return null;
        String defaultval = null;
        try {
            int record_i;
        	if((record_i = findRecordId(id)) != -1) {
	            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_i));
	            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
	            dataInputStream.readInt();
	            defaultval = dataInputStream.readUTF();
        	}
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        closeStore();
        return defaultval;
    }

    /**
     * Writes the record as the key int followed by the value int, overwriting any record that
     * already carries the key so that each key has a single record.
     */
    public final void putInt(int key, int value) {
        if(!openStore("settings"))
            return;
        try {
        	int current_id = findRecordId(key);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(key);
            dataOutputStream.writeInt(value);
            byte r_data[] = byteArrayOutputStream.toByteArray();
            // findRecordId returns -1 for a new key, which selects addRecord. Otherwise setRecord
            // replaces the bytes in place and the record id stays the same.
            if(current_id != -1)
                store.setRecord(current_id, r_data, 0, r_data.length);
            else
                store.addRecord(r_data, 0, r_data.length);
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        closeStore();
    }

    /**
     * writeUTF prefixes the string with a two-byte length, so the value must encode to at most
     * 65535 bytes. A longer or null value throws, and nothing is stored.
     */
    public final void putString(int key, String value) {
        if(!openStore("settings"))
            return;
        try {
        	int current_id = findRecordId(key);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(key);
            dataOutputStream.writeUTF(value);
            byte r_data[] = byteArrayOutputStream.toByteArray();
            if(current_id != -1)
                store.setRecord(current_id, r_data, 0, r_data.length);
            else
                store.addRecord(r_data, 0, r_data.length);
        } catch(Exception exception) {
            System.out.println(exception);
            exception.printStackTrace();
        }
        closeStore();
    }

    /**
     * Scans every record for one whose first int equals key; returns -1 if none matches or reading
     * fails.
     */
    private int findRecordId(int key) {
        // Precondition: store must already be open; every caller opens "settings" first.
        int recordId = -1;
    	RecordEnumeration records = null;
        boolean find = false;
        try {
            for(records = store.enumerateRecords(null, null, false); records.hasNextElement();) {
                recordId = records.nextRecordId();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                if(dataInputStream.readInt() == key) {
                    find = true;
                    break;
                }
            }

        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // The enumeration is destroyed on both success and failure so its resources are released
        // before the caller closes the store.
        if(records != null)
            records.destroy();
        // After a full scan without a match, recordId still holds the last id visited, so it is
        // reset here.
        if(!find)
        	recordId = -1; //fail
        return recordId;
    }

    /**
     * Returns five entries in the order compare gives, lowest points first. When fewer than five
     * records exist, the rest are placeholders named "-----" with score and colour 0. Returns null
     * if the store cannot be opened; if a read fails midway, the slots after it stay null.
     */
    public final PeerInfo[] loadHighScores() {
        if(!openStore("highscores"))
            return null;
        PeerInfo answer[] = new PeerInfo[5];
        RecordEnumeration records = null;
        try {
            records = store.enumerateRecords(null, this, false);
            for(int len = 0; len < 5; len++) {
                String tempname;
                int colorIndex, score, record_id;
                if(records.hasNextElement()) {
                    record_id = records.nextRecordId();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_id));
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    // The first stored int is the colour index and the second the score.
                    colorIndex = dataInputStream.readInt();
                    score = dataInputStream.readInt();
                    // The version and flag fields are read only to move past them to the name at
                    // the end of the record.
                    int j = dataInputStream.readInt();
                    boolean flag  = dataInputStream.readBoolean();
                    tempname = dataInputStream.readUTF();
                } else {
                    tempname = "-----";
                    score = 0;
                    colorIndex = 0;
                }
                answer[len] = new PeerInfo(tempname, score, colorIndex);
            }

        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if(records != null)
            records.destroy();
        closeStore();
        return answer;
    }

    /**
     * A positive score qualifies when the table holds fewer than five records or when any stored
     * record has more points, since fewer points rank higher. Example: with stored scores 40, 52,
     * 61, 70 and 75, a newscore of 74 qualifies because 75 > 74, while 75 does not.
     */
    public final boolean isHighScore(int newscore) {
        if(newscore <= 0)
            return false;
        if(!openStore("highscores"))
            return false;
        boolean highscore = false;
        RecordEnumeration records = null;
        try {
            // No comparator is passed here because every record is inspected, so their order does
            // not matter.
            if((records = store.enumerateRecords(null, null, false)).numRecords() < 5) {
                highscore = true;
            } else {
                while(records.hasNextElement()) {
                    int record_id = records.nextRecordId();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_id));
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    dataInputStream.readInt();
                    int points = dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readBoolean();
                    // A tie with a stored score does not qualify, which matches addHighScore
                    // replacing an entry only on strictly fewer points.
                    if(newscore >= points)
                        continue;
                    highscore = true;
                    break;
                }
            }

        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if(records != null)
            records.destroy();
        closeStore();
        return highscore;
    }

    // Stores the score if it makes the table (replacing the fifth entry when full)
    // and returns its 1-based position, or 0 if it was not stored.
    public final int addHighScore(String name, int points, int colorIndex) {
        if(!openStore("highscores"))
            return 0;
        int i = 0;
        boolean flag = false;
        int old_id = -1;
        RecordEnumeration enum2 = null;
        try {
            int record_id = -1;
            // With five or more records the enumeration is sorted by compare, so the fifth id is
            // the fifth-ranked, highest-points entry shown. The new score replaces it only when it
            // has strictly fewer points.
            if((enum2 = store.enumerateRecords(null, this, false)).numRecords() < 5) {
                flag = true;
            } else {
                if(enum2.hasNextElement()) {
                    enum2.nextRecordId();
                    enum2.nextRecordId();
                    enum2.nextRecordId();
                    enum2.nextRecordId();
                    record_id = enum2.nextRecordId();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_id));
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    dataInputStream.readInt();
                    int j = dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readBoolean();
                    if(points < j)
                        flag = true;
                }
                // record_id stays equal to old_id, so the rank search below finds the overwritten
                // record.
                if(flag)
                    old_id = record_id;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if(flag) {
                dataOutputStream.writeInt(colorIndex);
                dataOutputStream.writeInt(points);
                // The store version at write time becomes the tie-breaker in compare, which ranks
                // an older equal score ahead of this one.
                dataOutputStream.writeInt(store.getVersion());
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeUTF(name);
                byte r_data[] = byteArrayOutputStream.toByteArray();
                if(old_id == -1)
                    record_id = store.addRecord(r_data, 0, r_data.length);
                else
                    store.setRecord(old_id, r_data, 0, r_data.length);
                // Rebuilding re-sorts the table and reset rewinds it, so the new record's 1-based
                // rank can be found.
                enum2.rebuild();
                enum2.reset();
                // Example: if the new record is third in the rebuilt order, pos reaches 3 and the
                // method returns 3. A score that is not stored leaves i at 0.
                int pos = 1;
                while(enum2.hasNextElement())
                    if(record_id == enum2.nextRecordId()) {
                        i = pos;
                        break;
                    } else {
                        pos++;
                    }
            }
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if(enum2 != null)
            enum2.destroy();
        closeStore();
        return i;
    }

    /**
     * Removes the whole "highscores" store. The name check comes first because deleteRecordStore
     * throws RecordStoreNotFoundException for a missing store; it also throws while the store is
     * open, and that exception is printed and ignored.
     */
    public static void deleteHighScores() {
        String names[];
        try {
            if((names = RecordStore.listRecordStores()) != null) {
                boolean flag = false;
                for(int i = 0; i < names.length; i++)
                    if(names[i].equals("highscores"))
                        flag = true;
                if(flag)
                    RecordStore.deleteRecordStore("highscores");
            }
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return;
    }

    /**
     * Deletes any earlier saved records first so the store holds only the new one, which loadGame
     * reads back. openStore then closes the store that clearSavedGame left open before reopening
     * it. Returns false if the store cannot be opened or saving throws.
     */
    public final boolean saveGame(GolfCanvas canvas) {
        boolean answer = true;
        clearSavedGame();
        if(!openStore("savedgame"))
            return false;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The canvas writes its state into an in-memory buffer, and the whole buffer becomes
            // one record whose bytes are later handed unchanged to canvas.loadState.
            canvas.saveState(dataOutputStream);
            byte r_data[] = byteArrayOutputStream.toByteArray();
            store.addRecord(r_data, 0, r_data.length);
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
            answer = false;
        }
        closeStore();
        return answer;
    }

    /**
     * Feeds the first enumerated record to canvas.loadState. With no record, nextRecordId throws,
     * the exception is printed, and the canvas is left as it was.
     */
    public final void loadGame(GolfCanvas canvas) {
        if(!openStore("savedgame"))
            return;
        RecordEnumeration records = null;
        try {
            int record_id = (records = store.enumerateRecords(null, null, false)).nextRecordId();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(record_id));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            canvas.loadState(dataInputStream);
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if(records != null)
            records.destroy();
        closeStore();
        return;
    }

    /**
     * Returns true when "savedgame" holds at least one record. The store is left open, and the
     * next openStore call closes it.
     */
    public final boolean hasSavedGame() {
        if(!openStore("savedgame"))
            return false;
        boolean answer = false;
        try {
            if(store.getNumRecords() > 0)
                answer = true;
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Deletes every record but keeps the store itself. The store stays open until the next
     * openStore closes it.
     */
    public final void clearSavedGame() {
        if(!openStore("savedgame"))
            return;
        RecordEnumeration records = null;
        try {
            for(records = store.enumerateRecords(null, null, false); records.hasNextElement();) {
                int record_id = records.nextRecordId();
                store.deleteRecord(record_id);
            }

        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if(records != null)
            records.destroy();
        return;
    }

    /**
     * Opens the named store, creating it if it is missing, after closing any store still held in
     * the field. Returns false when opening fails, leaving store null.
     */
    private boolean openStore(String name) {
        if(store != null) {
            closeStore();
            if(store != null)
                return false;
        }
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch(Exception e) {
            System.out.println(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears the field even when closing throws, so the next openStore always starts from null.
     */
    private void closeStore() {
        if(store != null)
            try {
                store.closeRecordStore();
            } catch(Exception exception) {
                System.out.println(exception);
                exception.printStackTrace();
            }
        store = null;
    }
}
