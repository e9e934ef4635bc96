/*
 * Reads the game's files from the classpath and keeps saved progress as one RMS record.
 * loadData(String) sets the shared current group, and loadData(int) and loadImage(int) then read
 * item N of it as /group/N. A group must therefore be named before its items are read, and later
 * reads follow the last group named. Texts come from one whole file split at newlines, and save
 * and load both use record 1 of the named store.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's files and its saved progress. A resource group is a folder (/font/0, /font/1 ...), a
 * text file holds one text a line in id order, and a record store keeps one record.
 */
final class ResourceStore {
    static String group = "";

    /**
     * Makes a resource group current; loadData(int) and loadImage(int) read its items.
     */
    static void loadData(String name) {
        group = name;
    }

    static byte[] loadData(int item) throws IOException {
        return read(new StringBuffer().append("/").append(group).append("/").append(item).toString());
    }

    static Image loadImage(int item) throws IOException {
        byte[] data = loadData(item);
        return Image.createImage(data, 0, data.length);
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = ResourceStore.class.getResourceAsStream(name);
        // A missing resource comes back as null and is reported as an IOException carrying the
        // path.
        if (in == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    /**
     * Reads a text file into one row of texts, text N being line N.
     */
    static String[][] loadStrings(String name, String encoding) throws IOException {
        String all = new String(read("/" + name), encoding);
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits only on '\n', so a '\r' before it stays in the text, and a file ending in a
        // newline yields a last empty text.
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        lines.addElement(all.substring(start));
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        // Wrapped in one outer row because getText reads table[0].
        return new String[][] { texts };
    }

    static String getText(int id, String[][] table) {
        return table[0][id];
    }

    static void save(String store, byte[] data) throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore(store, true);
        try {
            // The first save adds the record, which RMS numbers 1 in a new store; later saves
            // overwrite record 1.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
        } finally {
            recordStore.closeRecordStore();
        }
    }

    /**
     * The saved record; a store that does not exist yet throws.
     */
    static byte[] load(String store) throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return recordStore.getRecord(1);
        } finally {
            recordStore.closeRecordStore();
        }
    }
}
