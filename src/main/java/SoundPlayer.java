/*
 * Plays one looping music resource through a Mobile Media API Player that it owns and recreates on
 * each play call. Every method is synchronized and wraps each player call in its own try block, so
 * a failed step is skipped and the following steps are still tried. pause and resume stop and
 * restart the same player, and close releases it and clears the field.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private Player player = null;

    public final synchronized void play() {
        startPlayer(TextUtil.MUSIC_PATH, TextUtil.MIDI_MIME);
    }

    public final synchronized void close() {
        try {
            player.deallocate();
        } catch (Exception exception) {
        }
        try {
            player.close();
        } catch (Exception exception1) {
        }
        player = null;
    }

    public final synchronized void pause() {
        try {
            player.stop();
        } catch (Exception exception) {
        }
    }

    public final synchronized void resume() {
        try {
            player.start();
        } catch (Exception exception) {
        }
    }

    private void startPlayer(String path, String type) {
        // Any earlier player is released first, so at most one player is held at a time.
        close();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
        } catch (Exception exception) {
        }
        try {
            player.realize();
        } catch (Exception exception1) {
        }
        try {
            player.prefetch();
            // Rewinds to the start before playback begins.
            player.setMediaTime(0L);
        } catch (Exception exception2) {
        }
        try {
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception exception3) {
        }
    }
}
