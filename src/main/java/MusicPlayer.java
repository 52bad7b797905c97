/*
 * Loads ten MIDI players from resource1.pak, named 0.mid through 9.mid, realizing and prefetching
 * each so that play only has to swap players. Only one player sounds at a time: play stops the
 * current one before starting the next. Creating the static instance triggers loading, and two
 * runtime flags decide whether track 0 and the other tracks may play at all.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	public static final MusicPlayer instance = new MusicPlayer();
	public static Player[] midiPlayers;
	public static Player currentPlayer;
	public static boolean allowTrackPlayback = false; // adjustable at runtime
	public static boolean allowLoopPlayback = false; // adjustable at runtime
	public static boolean muted = false;

	public MusicPlayer() {
		loadTracks();
	}

	public static void loadTracks() {
		try {
			GameMidlet.openResource("/resource1.pak");
			// If a track fails to load, the catch ends the loop and later slots stay null; play on
			// such a slot fails inside its own catch.
			midiPlayers = new Player[10];
			for (int i = 0; i < midiPlayers.length; i++) {
				midiPlayers[i] = Manager.createPlayer(
						new ByteArrayInputStream(GameMidlet
								.readResource(i + ".mid")), "audio/midi");
				midiPlayers[i].realize();
				midiPlayers[i].prefetch();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public static void play(int track, int loop) {
		try {
			// Any loop value other than 0 plays the track once.
			int count = loop == 0 ? -1 : 1; // -1 means forever
			// Track 0 is gated by allowLoopPlayback and higher tracks by allowTrackPlayback; both
			// start false, so play does nothing until one is enabled.
			if (track == 0) {
				if (!allowLoopPlayback)
					return;
			} else if (track > 0) {
				if (!allowTrackPlayback)
					return;
			}
			if (track < 0 || track >= midiPlayers.length)
				return;

			if (currentPlayer != null) {
				currentPlayer.stop();
			}
			currentPlayer = midiPlayers[track];
			currentPlayer.setLoopCount(count);
			currentPlayer.start();
		} catch (Throwable x) {
		}
	}

	public static void stopPlayback() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
			}
		} catch (Throwable x) {
		}
	}

	public static void onPause() {

	}
}
