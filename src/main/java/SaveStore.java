/*
 * Keeps scores, hero, level and settings between runs in a single record store named "save".
 * Callers open it once. They then either call select and write, or call seek and read the int and
 * then the short. Every failure is caught, so reads give 0 and writes are skipped if the store is
 * missing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Numbered records in a MIDP RecordStore, each an int and a short. Records 1-3 hold the best
 * score per difficulty, 4-8 the hero's stats, 9 the level reached, 10 sound, 11 difficulty and
 * 12-20 the nine inventory slots. A record that does not exist reads as 0.
 */
public class SaveStore {
   private RecordStore store;
   /**
    * Record ID that the next write goes to; only select sets it.
    */
   private int selected;
   /**
    * Reader over the record last passed to seek; reading before any seek fails inside and gives 0.
    */
   private DataInputStream input;

   public void open() {
      try {
         this.store = RecordStore.openRecordStore("save", true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * 0 when the store could not be opened.
    */
   public int size() {
      try {
         return this.store.getNumRecords();
      } catch (Exception e) {
         return 0;
      }
   }

   public void select(int record) {
      this.selected = record;
   }

   // Writes the selected record, first adding empty records up to it.
   public void write(int a, int b) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(a);
         output.writeShort(b);
         byte[] data = bytes.toByteArray();
         // MIDP gives record IDs from 1 upward in order, so setRecord only works on an ID that has
         // been added. On an empty store, selecting 11 first adds empty records 1 to 11.
         while(this.store.getNextRecordID() <= this.selected) {
            this.store.addRecord(null, 0, 0);
         }

         this.store.setRecord(this.selected, data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void seek(int record) {
      byte[] data = null;
      try {
         data = this.store.getRecord(record);
      } catch (Exception e) {
         ;
      }

      // A missing record, or an empty one, for which getRecord gives null, becomes six zero bytes:
      // exactly one int and one short, so both reads give 0.
      this.input = new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[6]));
   }

   public int readInt() {
      try {
         return this.input.readInt();
      } catch (Exception e) {
         return 0;
      }
   }

   public short readShort() {
      try {
         return this.input.readShort();
      } catch (Exception e) {
         return 0;
      }
   }
}
