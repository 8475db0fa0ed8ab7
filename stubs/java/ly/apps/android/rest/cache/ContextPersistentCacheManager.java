/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps each value as a serialized file, with the time it was stored, under the app's cache
 * directory. The file name is the SHA-1 of the key.
 */
public class ContextPersistentCacheManager implements CacheManager {

    private final File dir;

    public ContextPersistentCacheManager(Context context) {
        dir = new File(context.getCacheDir(), "rest_cache");
    }

    @Override
    public synchronized void put(String key, Object value, CacheInfo cacheInfo) throws IOException {
        dir.mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
        try {
            out.writeLong(System.currentTimeMillis());
            out.writeObject(value);
        } finally {
            out.close();
        }
    }

    @Override
    public synchronized Object get(String key, CacheInfo cacheInfo) throws IOException, ClassNotFoundException {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            long storedAt = in.readLong();
            if (cacheInfo.getTimeToLive() >= 0 && System.currentTimeMillis() - storedAt > cacheInfo.getTimeToLive()) {
                return null;
            }
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private File file(String key) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xFF));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
