/*
 * Reads a packed resource whose name is a single character: a count byte, then one int offset per
 * entry, then the entry data. The constructor reads the header and, for a positive block index,
 * loads the first offsets[index] data bytes into imageData, which getImage and decodeImage slice
 * by offset. openSection reopens the resource and positions the stream at one entry for callers to
 * read, while readImage decodes entries straight from the stream. getCached keeps a fixed number
 * of decoded images, evicting the least used slot, and can patch bytes into an image before
 * decoding it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {

    public int count;
    private char resourceId;
    private int index;
    private int current;
    /**
     * Start of each entry relative to the end of the header; an entry's length is the next offset
     * minus its own.
     */
    private int[] offsets;
    private byte[] imageData;
    private DataInputStream stream;
    private int cacheSize;
    private Image[] cachedImages;
    private short[] cacheKeys;
    /**
     * Use count for each slot, capped at 127; a key of -1 marks an empty slot.
     */
    private byte[] cacheHits;
    private byte[] cacheVariants;
    private int nextSlot;

    /**
     * cacheEntries replaces the 128 default before loadBlock allocates the cache, and 0 disables
     * caching. Afterwards current equals index.
     */
    public ResourceReader(char id, int i, int cacheEntries) {
        count = 0;
        index = 0;
        cacheSize = 128;
        nextSlot = 0;
        resourceId = id;
        index = i;
        current = 0;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceId));
            count = stream.readUnsignedByte();
            offsets = new int[count];
            for (int k = 0; k < count; k++) {
                offsets[k] = stream.readInt();
            }
        } catch (Exception ignored) {
        }
        cacheSize = cacheEntries;
        loadBlock();
        current = index;
    }

    /**
     * Reads the bytes right after the header, so the stream must still be positioned there. Index
     * 0 skips the read and leaves imageData null.
     */
    private void loadBlock() {
        if (index > 0) {
            try {
                imageData = new byte[offsets[index]];
                stream.readFully(imageData);
            } catch (Exception ignored) {
            }
        }
        if (cacheSize > 0) {
            cachedImages = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheHits = new byte[cacheSize];
            cacheVariants = new byte[cacheSize];
            clearCache();
        }
    }

    /**
     * Skips the 1-byte count and count*4 offset bytes, then offsets[i]: with 10 entries, section 3
     * at offset 500 starts 541 bytes in. On failure the stream is closed but still returned.
     */
    public final DataInputStream openSection(int i) {
        closeQuietly(stream);
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceId));
            stream.skipBytes((count << 2) + 1 + offsets[i]);
        } catch (Exception e) {
            closeQuietly(stream);
        }
        current = i;
        return stream;
    }

    public final void close() {
        closeQuietly(stream);
        stream = null;
    }

    private static void closeQuietly(DataInputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Moves to the next entry without touching the stream, so the caller must already have read
     * the current entry to its end.
     */
    public final DataInputStream nextSection() {
        current++;
        return stream;
    }

    /**
     * Reads the current entry from the stream position and decodes it; current advances even when
     * decoding fails and null is returned.
     */
    public final Image readImage() {
        Image img = null;
        try {
            byte[] data = new byte[offsets[current + 1] - offsets[current]];
            stream.readFully(data);
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ignored) {
        }
        current++;
        return img;
    }

    private Image getCached(int key, byte[] data, int variant) {
        if (cacheSize > 0) {
            int found = -1;
            for (int k = 0; k < cacheSize; k++) {
                if (cacheKeys[k] == key) {
                    // A null data argument matches a cached key with any variant; otherwise key
                    // and variant must both match.
                    if (data == null || cacheVariants[k] == variant) {
                        found = k;
                        break;
                    }
                }
            }
            if (found >= 0) {
                if (cacheHits[found] < Byte.MAX_VALUE) cacheHits[found]++;
                return cachedImages[found];
            }
            // take a free slot, otherwise the least used one
            int min = 99999;
            int slot = 0;
            int n = 0;
            int s = nextSlot;
            while (n < cacheSize) {
                if (s >= cacheSize) s = 0;
                if (cacheKeys[s] == -1) {
                    slot = s;
                    break;
                }
                // Strict < keeps the first least-used slot in scan order when counts tie.
                if (cacheHits[s] < min) {
                    min = cacheHits[s];
                    slot = s;
                }
                n++;
                s++;
            }
            cachedImages[slot] = decodeImage(key, data, variant);
            // A new entry starts with one hit, so it can be evicted before entries that have been
            // used more often.
            cacheHits[slot] = 1;
            cacheKeys[slot] = (short) key;
            cacheVariants[slot] = (byte) variant;
            return cachedImages[slot];
        }
        return decodeImage(key, data, variant);
    }

    private void clearCache() {
        for (int k = 0; k < cacheSize; k++) {
            cacheKeys[k] = -1;
            cacheHits[k] = 0;
            cachedImages[k] = null;
            cacheVariants[k] = -1;
        }
    }

    public final void preload(int key) {
        getCached(key, null, -1);
    }

    /**
     * Decodes entry i from imageData without the cache. A zero length yields null, and an
     * exception, such as imageData being null, also yields null.
     */
    public final Image getImage(int i) {
        Image img = null;
        try {
            int start = offsets[i];
            int length;
            if ((length = offsets[i + 1] - offsets[i]) == 0) return null;
            img = Image.createImage(imageData, start, length);
        } catch (Exception ignored) {
        }
        return img;
    }

    private Image decodeImage(int imgIndex, byte[] override, int variant) {
        Image img = null;
        try {
            int start = offsets[imgIndex];
            int length;
            if ((length = offsets[imgIndex + 1] - offsets[imgIndex]) == 0) return null;
            if (override != null) {
                // copy a replacement palette into the image data before decoding
                int stride = override[0] * 3 + 4;
                System.arraycopy(override, variant * stride + 1, imageData, start + 41, stride);
            }
            img = Image.createImage(imageData, start, length);
        } catch (Exception ignored) {
        }
        return img;
    }
}
