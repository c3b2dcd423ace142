import java.io.IOException;
import java.io.InputStream;

/**
 * Holds all String data used by the application such as labels, descriptions,
 * story text, and instructions.
 * Info and story text are loaded from file.
 */
final class StringTable {
  /* Story text string constants. */
  public static final String[] storyTexts = {
      "Upon hearing the roar of siren in their village, Yoji & Doji knew that there are only one possibility, their village is under attack. This "
    + "is the second attack since the first attack by Oda Makibushi. This round of attack is lead by Oda Sukete. "
    + "Since Kisha has left the village to pursue her destiny, the young Yoji & Doji are the only hope of the villagers. "
    + "These two groups of apparentice must work together to drive their enemies away.",
      "Again, the village is safe and the sacred book is still with the right hands. "
    + "Despite their young age, these two teams, Yoji and Doji have proved their capability to be the village protectors even without the presence "
    + "of their leader, Kisha.",};

  /* String data. */
  private String[] strings;
  private WDGMIDlet midlet;

  /**
   * Constructor.
   */
  StringTable(final WDGMIDlet m) {
    midlet = m;
    strings = loadStrings();
  }

  /**
   * Load the strings from the data file.
   * Additional strings are loaded from the text files.
   */
  private String[] loadStrings() {
    // Lines from str.dat fill indices from 0 upward, and indices 14 and 15 are then overwritten by
    // the two text files. str.dat must therefore hold at most 14 lines to keep them all. A
    // seventeenth newline would index past the array.
    final String[] stringArray = new String[16];
    int i = 0;

    /* Open the input stream for reading the bytes from the data file. */
    try {
      final InputStream in = midlet.getClass().getResourceAsStream("/str.dat");
      final StringBuffer sb = new StringBuffer();
      // Bytes are read one at a time and each is decoded on its own, so the text files must use a
      // single-byte encoding.
      final byte[] b = new byte[1];

      /* Extract the strings. */
      while (in.read(b) != -1) {
        /*
         * Read bytes incrementally. Strings are separated by the newline
         * character.
         */
        if (b[0] == 0x000a) {
          final String str = sb.toString();
          // An entry is stored only when its newline is reached, so any text after the last
          // newline is dropped. An IOException leaves the entries not yet reached as null.
          stringArray[i++] = str;
          // The buffer is cleared so the next line starts empty.
          sb.delete(0, sb.length());
        } else {
          /*
           * Append chars to the string buffer, but do not append carriage
           * return, hard space
           */
          if ((b[0] != 0x000d) && (b[0] != (byte) 0x00a0)) {
            // Carriage returns are skipped, so CRLF line endings leave no stray character at the
            // end of an entry.
            sb.append(new String(b));
          }
        }
      } // while
      in.close();
    } catch (IOException e) {
    } // catch

    // read game instructions from gins.txt
   try {
      final InputStream in = midlet.getClass().getResourceAsStream("/gins.txt");
      final StringBuffer sb = new StringBuffer();
      final byte[] b = new byte[1];

      while (in.read(b) != -1) {
        /*
         * Read bytes incrementally. Carriage return and hard space are
         * replaced by a space character.
         */
        if ((b[0] == 0x000d) || (b[0] == (byte) 0x00a0)) {
          // Newlines are kept in the instructions, and only carriage returns and hard spaces become
          // spaces. CRLF text therefore keeps one space before each line break.
          sb.append(' ');
        } else {
       sb.append(new String(b));
        }
      } //end while

      // Index 14 holds the whole instructions file as one string.
      stringArray[14] = sb.toString();
      in.close();

    } catch (IOException e) {
    } //end try

    // read story from gstory.txt
    try {
      final InputStream in = midlet.getClass().getResourceAsStream("/gstory.txt");
      final StringBuffer sb = new StringBuffer();
      final byte[] b = new byte[1];

      while (in.read(b) != -1) {
        /*
         * Read bytes incrementally. Carriage return and hard space are
         * replaced by a space character.
         */
        if ((b[0] == 0x000d) || (b[0] == (byte) 0x00a0)) {
          sb.append(' ');
        } else {
          sb.append(new String(b));
        }
      } // end while
      // Index 15 holds the whole story file as one string.
      stringArray[15] = sb.toString();

      in.close();
    } catch (IOException e) {
    }
    return stringArray;
  }

  /**
   * Return a string from the game's string table.
   *
   * @param id
   *          the label code
   * @return the string
   */
  final String getString(final int id) {
   // Valid ids are 0 to 15. An id in range can still return null if its file was short or
   // unreadable.
   if ((id < 0) || (id >= strings.length)) {
      /* Label is out of range. */
      throw new IllegalArgumentException("id=" + id + " is out of bounds. "
          + "max=" + strings.length);
    } else {
      /* Return the string. */
      return strings[id];
    }
  }
}
