import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings manager persists any options that have changed during the runtime of
 * the game. Flags are stored in records 1 and 2.
 */
final class Settings {
  /** Byte flag values for on and off: T = on, F = off. */
  private static final byte[] flagValues = {0x54, 0x46};
  /** Set when the record store is first created; also updated when flag 2 is read. */
  private static boolean firstRun = false;
  /** Record store used for retrieving/saving the flags. */
  private static RecordStore store = null;
  /**
   * Not instantiated.
   */
  private Settings() {
  }
  /**
   * Open the settings record store. If the record store is not already created,
   * this method will create it for the first time and initialise the values.
   *
   * @exception RecordStoreException
   *              if the record store cannot be created or accessed
   */
  private static void openStore() throws RecordStoreException {
    if (store == null) {
      store = RecordStore.openRecordStore("Settings", true);
    } // if
    // A new store gets two records, which RMS numbers 1 and 2, and both start on. firstRun is set
    // only here and in readOption.
    if (store.getNumRecords() == 0) {
      store.addRecord(flagValues, 0, 1);
      store.addRecord(flagValues, 0, 1);
      firstRun = true;
    } // if
  }
  /**
   * Close the settings record store.
   *
   * @exception RecordStoreException
   *              if the record store cannot be closed
   */
  private static void closeStore() throws RecordStoreException {
    if (store != null) {
      // The store is reopened by openStore on every read and write.
      store.closeRecordStore();
      store = null;
    } // if
  }
  /**
   * Test if this is the first time the application has been run.
   *
   * @return whether this is the first time the application has been run
   */
  static boolean isFirstRun() {
    return firstRun;
  }
  /**
   * Test if option 1 is enabled.
   */
  static boolean isOption1Enabled() {
    try {
      // Any failure while reading counts as off.
      return readOption(1);
    } catch (Exception ex) {
      return false;
    }
  }
  /**
   * Test if option 2 is enabled.
   */
  static boolean isOption2Enabled() {
    try {
      return readOption(2);
    } catch (Exception ex) {
      return false;
    }
  }
  /**
   *  sets option1
   */
  static void setOption1(boolean file) {
    try {
      writeOption(1, file);
    } catch (Exception ex) {
    }
  }
  /**
   *  sets option2
   */
  static void setOption2(final boolean level) {
    try {
      writeOption(2, level);
    } catch (Exception ex) {
    }
  }
  /**
   * Store the given flag value.
   */
  private static void writeOption(final int id, final boolean flag) throws RecordStoreException {
    openStore();
    if ((id == 1) || (id == 2)) {
      if (flag) {
        store.setRecord(id, flagValues, 0, 1);
      } else {
        // Offset 1 writes the off byte.
        store.setRecord(id, flagValues, 1, 1);
      }
    } else {
      throw new IllegalArgumentException("Settings.set - invalid id: " + id);
    } // if-else
    closeStore();
  }
  /**
   * Return the flag value for the given ID.
   */
  private static boolean readOption(final int id) throws RecordStoreException {
    openStore();
    byte[] data;
    boolean retVal = false;
    if ((id == 1) || (id == 2)) {
      data = store.getRecord(id);
      // A missing record or one whose length is not 1 reads as off.
      if ((data != null) && (data.length == 1)) {
        retVal = data[0] == flagValues[0];
      }
    } else {
      // The store is closed before the exception so it is not left open.
      closeStore();
      throw new IllegalArgumentException("Settings.get - invalid id: " + id);
    }
    closeStore();
    if (id == 2) {
      // firstRun follows option 2 after every read of it, which decides whether MusicPlayer may
      // start music.
      firstRun = retVal;
    }
    return retVal;
  }
}
