/*
 * Stand-in for javax.microedition.media.Manager of microemu-midp 2.0.4, whose createPlayer(String) always
 * returns null. createPlayer(String) here serves the phone's camera (capture://video, a Player with a
 * VideoControl), microphone (capture://audio..., a Player with a RecordControl writing WAV) and media locators
 * (http://, https://, file://, read through the phone's Connector); see standin.media.StandInPlayer.
 * createPlayer(InputStream, String) and playTone keep MicroEmulator's own players (SampledAudioPlayer,
 * MidiAudioPlayer, PCTone) exactly as microemu-midp's Manager used them. On the class path ahead of
 * microemu-midp.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import standin.media.StandInPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || protocol.equals("http") || protocol.equals("https") || protocol.equals("file")) {
            return new String[] { "audio/x-wav", "audio/wav", "audio/amr", "audio/mpeg", "audio/basic", "audio/midi" };
        }
        if (protocol.equals("capture")) {
            return new String[] { "audio/x-wav", "video/x-raw" };
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] { "http", "https", "file", "capture" };
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        Player player = StandInPlayer.create(locator);
        if (player == null) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
