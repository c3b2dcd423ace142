import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Music player that loads and plays MIDI resources of the game.
 */
final class MusicPlayer implements PlayerListener {
  /** Set while the music is stopped; music only starts while this is false. */
  private volatile boolean stopped = true;

  /** Object used to play sounds. */
  private String currentResource = null;
  private Player player = null;
  private boolean looping = false;

  /** Sound priority. */
  private volatile int priority = 0;

  /**
   * Constructor.
   */
  MusicPlayer(final WDGMIDlet midlet) {
  }

  /**
   * Test if the player is currently allowed to play sounds.
   * Always returns true.
   */
  static boolean isPlaybackAllowed() {
    return true;
  }

  /**
   * Always returns true.
   */
  static boolean isBackgroundAllowed() {
    return true;
  }

  /**
   * Stop the player in case of background task and then wait to be started
   * again.
   */
  final synchronized void stopMusic() {
    stopped = true;
    try {
      // Nothing is stopped unless a player exists and a resource is loaded.
      if (!((player == null) || (currentResource == null))) {
        if (player.getState() != Player.UNREALIZED) {
          player.stop();
        } // if
      } // if
    } catch (Exception ex) {
    } // try-catch
  }

  /**
   * Start the paused player.
   */
  final synchronized void startMusic() {
    try {
      stopped = false;
      // Playback also requires Settings.isSoundOn(), which follows the sound flag whenever it is
      // read.
      if ((!((player == null) || (currentResource == null))) && !stopped && isPlaybackAllowed()
          && Settings.isSoundOn()) {
        if (player.getState() != Player.UNREALIZED) {
           player.start();
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Close the player when its exit.
   */
  final synchronized void closePlayer() {
    try {
      if (player != null) {
        player.stop();
        player.close();
        currentResource = null;
      } // if
    } catch (Exception ex) {
    }
  }

  /**
   * Play the music specified.
   *
   * @param resource
   *          the resource name
   * @param loop
   *          whether the music should loop
   * @param pri
   *          the priority of the playing music
   */
  public final synchronized void play(final String resource, final boolean loop, final int pri) {
    try {
      /* Open the resource locator. */
      boolean unusable = false;
      if ((player != null) && ((player.getState() == Player.UNREALIZED) || (player.getState() == Player.CLOSED))) {
        unusable = true;
      }
      // A new player is made when none exists, the old one is unrealized or closed, or a different
      // resource arrives with pri no higher than the current priority. Resources are compared by
      // reference, not with equals().
      if (unusable || (player == null) || (((currentResource == null) || (currentResource != resource)) && (pri <= priority))) {
        final InputStream in = getClass().getResourceAsStream(resource);
        /* If a player already exitsts get rid of its old self. */
        if (player != null) {
          // closePlayer also clears currentResource.
          closePlayer();
        } // if
        /*
         * Open the resource locator and then set the music type, then play
         * and add a listener.
         */
        player = Manager.createPlayer(in, "audio/midi");
        // The player is realized before the listener is added and before any start.
        player.realize();
        player.addPlayerListener(this);
        // A player that closes itself at its end cannot be restarted, so looping music is left
        // to the player.
        if (loop) {
          player.setLoopCount(-1);
        }
        currentResource = resource;
        looping = loop;
        priority = pri;
      }
      if (!stopped && isPlaybackAllowed() && Settings.isSoundOn()) {
        player.start();
      }
    } catch (IOException ex) {
    } catch (MediaException ex) {
    } catch (SecurityException ex) {
    }
  }

  /**
   * Play the music specified in quite mode.
   *
   * @param resource
   *          the resource name
   * @param loop
   *          whether the music should loop
   * @param pri
   *          the priority of the playing music
   */
  public final void playQuietly(final String resource, final boolean loop, final int pri) {
    // The flag is cleared only for this call so that play starts the music, then it is set again.
    stopped = false;
    play(resource, loop, pri);
    stopped = true;
  }

  public final void playerUpdate(final Player player, final String event, final Object eventData) {
    /* Check if the status of media changes. */
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      if (looping) {
        /*
         * Looping music is started over again unless playback is held back.
         * Music that does not loop is closed.
         */
        if (!stopped && isPlaybackAllowed() && Settings.isSoundOn()) {
          try {
            // Restarts the field player rather than the player passed to the callback.
            this.player.start();
          } catch (Exception ex) {
          }
        }
      } else {
        // Music that does not loop is closed when it ends, which also clears currentResource.
        closePlayer();
      } // else-if
    } // if
  }
}
