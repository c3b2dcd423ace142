import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings manager persists any options that have changed during the runtime of
 * the game. Flags are stored in records 1 and 2.
 */
final class Settings {
  /** Byte flag values for on and off: T = on, F = off. */
  private static final byte[] flagValues = {0x54, 0x46};
  /** The sound flag as last read; set when the record store is first created, with both flags on. */
  private static boolean soundOn = false;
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
    // A new store gets two records, which RMS numbers 1 and 2, and both start on. soundOn is set
    // only here and in readOption.
    if (store.getNumRecords() == 0) {
      store.addRecord(flagValues, 0, 1);
      store.addRecord(flagValues, 0, 1);
      soundOn = true;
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
   * Test if sound was on when its flag was last read.
   *
   * @return whether sound was on when its flag was last read
   */
  static boolean isSoundOn() {
    return soundOn;
  }
  /**
   * Test if music (flag 1) is enabled.
   */
  static boolean isMusicEnabled() {
    try {
      // Any failure while reading counts as off.
      return readOption(1);
    } catch (Exception ex) {
      return false;
    }
  }
  /**
   * Test if sound (flag 2) is enabled.
   */
  static boolean isSoundEnabled() {
    try {
      return readOption(2);
    } catch (Exception ex) {
      return false;
    }
  }
  /**
   *  sets the music flag
   */
  static void setMusicEnabled(boolean enabled) {
    try {
      writeOption(1, enabled);
    } catch (Exception ex) {
    }
  }
  /**
   *  sets the sound flag
   */
  static void setSoundEnabled(final boolean enabled) {
    try {
      writeOption(2, enabled);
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
      // soundOn follows flag 2 after every read of it, which decides whether MusicPlayer may
      // start music.
      soundOn = retVal;
    }
    return retVal;
  }
}
