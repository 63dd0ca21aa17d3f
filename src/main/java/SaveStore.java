/*
 * Keeps a 213-byte save buffer mirrored in record 1 of the record store "wxb3_v2". The constructor
 * loads it, creating a zeroed record on first run, and save writes the whole buffer back. Callers
 * address fields with packed ints whose bits 28–30 give a value's byte size and whose low 16 bits
 * give its offset. readValue and writeValue then work on little-endian values at offset + index ×
 * size, clipped at byte 213. Store errors are caught and leave the buffer as it was.
 */
import javax.microedition.rms.RecordStore;

/*数据储存*/
public final class SaveStore {
    private byte[] data = new byte[213];
    private int recordId;
    
    public SaveStore() {
       this.recordId = 1;
       this.load();
    }

    public final void save() {
       RecordStore store = null;

       try {
          store = RecordStore.openRecordStore("wxb3_v2", true);
       } catch (Exception e) {
       }

       if (store == null) {
          return;
       } else {
          try {
             store.setRecord(this.recordId, this.data, 0, this.data.length);
          } catch (Exception e) {
          }

          try {
             if (store != null) {
                store.closeRecordStore();
             }
          } catch (Exception e) {
          }

       }
    }

    private void load() {
       RecordStore store = null;

       try {
          store = RecordStore.openRecordStore("wxb3_v2", true);
       } catch (Exception e) {
       }

       if (store == null) {
          return;
       } else {
          try {
             // A new store gets one zeroed record; as the first record added it takes id 1, the id
             // that save later overwrites.
             if (store.getNumRecords() == 0) {
                this.data = null;
                this.data = new byte[213];
                store.addRecord(this.data, 0, 213);
             } else {
                this.data = null;
                this.data = store.getRecord(this.recordId);
             }
          } catch (Exception e) {
          }

          try {
             if (store != null) {
                store.closeRecordStore();
             }
          } catch (Exception e) {
          }

       }
    }
    
    /* normal data */
    public static int getIndex(int dataIndex) {
       // Bits 16–27 of a packed address.
       return dataIndex >> 16 & 4095;
    }

    private static int getSize(int dataIndex) {
       return dataIndex >> 28 & 7;
    }

    private static int getOffset(int dataIndex) {
       return dataIndex & 0xffff;
    }

    public final byte getByte(int offset) {
       int realOffset = getOffset(offset);
       return realOffset < this.data.length ? this.data[realOffset] : 0;
    }

    public final int readValue(int offset, int index) {
       int key = 0;
       int size = getSize(offset);
       int realOffset = getOffset(offset);
       int currentOffset = realOffset + index * size;
       
       if (currentOffset >= 213) {
          return 0;
       } else {
          for(int i = currentOffset; i < 213 && i < currentOffset + size; ++i) {
             // Adding 256 and masking turns a signed byte into 0..255, and each later byte is
             // shifted 8 bits more. With size 2, offset 16 and index 3, bytes 22 and 23 give
             // data[22] + data[23] × 256.
             key += (this.data[i] + 256 & 255) << ((i - currentOffset) << 3);
          }

          return key;
       }
    }

    public final void setByte(byte value, int dataIndex) {
       int offset;
       if ((offset = getOffset(dataIndex)) < 213) {
          this.data[offset] = value;
       }

    }

    public final void writeValue(int value, int offs, int index) {
       int size = getSize(offs);
       int realOffset = getOffset(offs);
       int offset = realOffset + index * size;

       if (offset >= 213) {
          return;
       }

       int i = 0;
       for(int cursor = offset; cursor < 213 && i < size; ++cursor) {
    	  
          // Low byte first, matching readValue: 0x1234 with size 2 stores 0x34 then 0x12. Bytes
          // past 213 are dropped.
          this.data[cursor] = (byte)(value & 0xff);
          value >>= 8;
          i++;
       }

    }
   
}
