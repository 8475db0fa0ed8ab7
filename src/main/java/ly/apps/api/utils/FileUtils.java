package ly.apps.api.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores serializable objects as gzip-compressed Java serialization files, the same format
 * UserService uses, and copies files.
 */
public class FileUtils {

    /**
     * Returns null when the file is missing or cannot be read or deserialized.
     */
    public Object loadSerializableObjectFromDisk(File file) {
        Object result = null;
        if (file.exists()) {
            try {
                // The stream layers must match the save below: object stream over gzip over file.
                ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)));
                try {
                    result = ois.readObject();
                } finally {
                    // Closing the object stream also closes the gzip and file streams under it.
                    ois.close();
                }
            } catch (IOException e) {
                // A truncated or non-gzip file lands here; ClassNotFoundException below means the
                // stored class is no longer in the app.
                Log.w("FileUtils", "Can't load serializable object from " + file, e);
            } catch (ClassNotFoundException e) {
                Log.w("FileUtils", "Can't load serializable object from " + file, e);
            }
        }
        return result;
    }

    /**
     * Replaces the file's content. Errors are only logged, so the caller is not told that the save
     * failed.
     */
    public void saveSerializableObjectToDisk(Object obj, File file) {
        try {
            // FileOutputStream empties the file first, so a failed write leaves it unreadable, and
            // the next load returns null.
            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
            try {
                oos.writeObject(obj);
            } finally {
                // Closing finishes the gzip trailer; without it the file cannot be read back.
                oos.close();
            }
        } catch (IOException e) {
            Log.w("FileUtils", "Can't save serializable object to " + file, e);
        }
    }

    /**
     * Copies the bytes of source over destination, replacing what destination held.
     */
    public void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // Opened inside the first try, so source is closed even when destination cannot be
            // opened.
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Only the count read is written, since the last chunk is usually shorter than
                // 8192 bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
