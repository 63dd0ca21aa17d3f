/*
 * Exercises SaveStore's addressed values. The top hex digit of an address gives the size and its
 * low bits give the offset. Values are stored lowest byte first, and bytes past the 213-byte end
 * are dropped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveStoreTest {

    @Test
    public void valuesAreLittleEndianCutToTheirSizeAndStopAtTheEnd() throws Exception {
        // The driver sets up the emulator and a fresh in-memory record store for SaveStore to
        // open.
        new GameDriver();
        SaveStore store = new SaveStore();
        // Size 2 at offset 3: the low two bytes, lowest first.
        store.writeValue(0x12345, 0x20010003, 0);
        assertEquals(0x45, store.getByte(3));
        assertEquals(0x23, store.getByte(4));
        assertEquals(0x2345, store.readValue(0x20010003, 0));
        // Element 5 of the potion charges (size 2 from offset 121) sits at 131.
        store.writeValue(300, 0x20060079, 5);
        assertEquals(300, store.readValue(0x20060079, 5));
        // 300 is 0x12C, so its low byte, 44, is at offset 131, which is 121 + 5 × 2.
        assertEquals(300 & 0xff, store.getByte(131) & 0xff);
        // A value of size 2 at 212 keeps only the byte inside the 213.
        store.writeValue(0x0102, 0x200100d4, 0);
        // Only 0x02, the low byte, lands at offset 212; the 0x01 would have gone to 213.
        assertEquals(2, store.readValue(0x200100d4, 0));
        assertEquals(0, store.readValue(0x200100d5, 0));
        assertEquals(0, store.getByte(0x100100d5));
        // Only save() makes the values last.
        assertEquals(0, new SaveStore().readValue(0x20010003, 0));
        store.save();
        assertEquals(0x2345, new SaveStore().readValue(0x20010003, 0));
    }
}
