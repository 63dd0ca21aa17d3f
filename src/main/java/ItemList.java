/*
 * Reads a list of strings once from a data stream, an unsigned count byte followed by readUTF
 * strings, and returns them by index.
 */
import java.io.DataInputStream;

/*文字列表：帮助页与片尾字幕*/
public final class ItemList {
   public int count;
   private String[] items;

   /**
    * An unsigned byte count, then count strings as readUTF reads them. A read error leaves the
    * remaining entries null.
    */
   public ItemList(DataInputStream in) {
      try {
         this.count = in.readUnsignedByte();
         this.items = new String[this.count];
         for(int i = 0; i < this.count; ++i) {
            this.items[i] = in.readUTF();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Valid indexes run from 0 to count - 1.
    */
   public final String getItem(int index) {
      return this.items[index];
   }
}
