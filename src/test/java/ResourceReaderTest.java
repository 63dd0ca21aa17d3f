/*
 * Reads real game resources through ResourceReader: sections by index or in order, images and raw
 * data streams. It also checks the small image cache, whose slots are reused by hit count.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void sectionsAreReadInOrderAndByIndex() throws Exception {
        GameDriver.init();
        ResourceReader r = new ResourceReader('r', 34, 3);
        // After getImage(0), readImage continues with the next two images in order, and
        // nextSection then gives a raw stream.
        Image monster = r.getImage(0);
        assertEquals(64, monster.getWidth());
        assertEquals(80, monster.getHeight());
        assertEquals(120, r.readImage().getWidth());
        assertEquals(146, r.readImage().getWidth());
        assertEquals(36, r.nextSection().readUnsignedByte());
        r.close();

        ResourceReader m = new ResourceReader('m', 100, 0);
        assertEquals(32, m.getImage(54).getWidth());
        // Section 5 of 'm' holds no image, so getImage returns null.
        assertNull(m.getImage(5));
        DataInputStream level = m.openSection(101);
        assertEquals(16, level.readUnsignedByte());
        assertEquals(24, level.readUnsignedByte());
        m.close();
    }

    @Test
    public void cacheHitsAndReusesTheLeastUsedSlot() throws Exception {
        GameDriver.init();
        ResourceReader m = new ResourceReader('m', 100, 3);
        m.preload(0);
        m.preload(1);
        // Preloading 0 a second time raises its hit count to 2 instead of taking another slot.
        m.preload(0);
        m.preload(3);
        short[] keys = (short[]) GameDriver.get(m, "cacheKeys");
        byte[] hits = (byte[]) GameDriver.get(m, "cacheHits");
        assertArrayEquals(new short[] {0, 1, 3}, keys);
        assertArrayEquals(new byte[] {2, 1, 1}, hits);
        // With all three slots full, 4 replaces the first of the slots with the fewest hits, slot
        // 1, which is tied with slot 2 at 1.
        m.preload(4);
        assertArrayEquals(new short[] {0, 4, 3}, keys);
        assertEquals(32, ((Image[]) GameDriver.get(m, "cachedImages"))[1].getWidth());
        // A reader that holds no sections in memory still has its cache.
        new ResourceReader('l', 0, 2).preload(0);
    }
}
