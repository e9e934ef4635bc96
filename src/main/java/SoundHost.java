/*
 * Keeps each sound's file bytes in a list and builds a fresh MMAPI Player from them on every play,
 * keeping only the latest player in current. getInstance hands out one shared object, and select
 * stops what plays before the next sound starts.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the host's MMAPI. Sound N is the N-th one added; one sound plays
 * at a time on the selected channel.
 */
final class SoundHost {
    static SoundHost player = null;

    Vector sounds = new Vector();

    Player current = null;

    static SoundHost getInstance(Object owner, int channels, int flags) {
        if (player == null)
            player = new SoundHost();
        return player;
    }

    /**
     * Keeps a sound from its file bytes. Type 1 is a MIDI file, the format of the sound group.
     */
    void addSound(byte[] data, int type) {
        sounds.addElement(data);
    }

    /**
     * Hands the channel to the next sound: whatever plays on it stops.
     */
    void select(int channel) {
        stop();
    }

    /**
     * Starts a sound, looped when asked. A host that cannot play throws here.
     */
    void play(int soundId, int startTime, boolean loop) throws Exception {
        // The sound id indexes the list, so an id past the last sound added throws.
        current = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(soundId)), "audio/midi");
        // A loop count of -1 repeats until the player stops.
        current.setLoopCount(loop ? -1 : 1);
        current.start();
    }

    void stop() {
        if (current != null) {
            // Closing frees the player, and current is cleared so that a second stop does nothing.
            current.close();
            current = null;
        }
    }
}
