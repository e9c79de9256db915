import javax.microedition.media.Player;

/**
 * Free-play helpers: starts a song from the main menu and presses the lane keys as the chart's
 * notes reach the hit line, read from the game's own chart and clock.
 */
final class Song {
    /** Side 0 lane key per note kind: kinds 0..2 are lanes 1..3, kind 3 lane 0, kind 4 lane 4. */
    static final char[] KEY = {'4', '5', '6', '1', '3'};

    private Song() {
    }

    /** From the main menu: free play, first character, side, first venue, difficulty and song, then the game loading. */
    static void start(int side, int difficulty, int song) {
        // Presses are counted from the first main menu entry; a cursor left elsewhere shifts every
        // later choice.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        if (side == 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < difficulty; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < song; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.await("menuState", 8, 15000);
    }

    /** Skips the first-time tips, if shown, and waits through the count-in until the song (and its music) runs. */
    static void play() {
        if (Emulator.integer("countInPhase") == 1) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        Emulator.await("gameMode", 2, 15000);
        // starting the song's player holds up the frame loop for a moment; notes are hit after it
        long end = System.currentTimeMillis() + 10000;
        // Waiting stops when the music plays, when the sound is off (no player will start), or
        // after 10 s.
        while (Emulator.flag("soundOn") && !musicPlaying() && System.currentTimeMillis() < end) {
            Emulator.sleep(20);
        }
    }

    static long clock() {
        return ((Number) Emulator.get("songTime")).longValue();
    }

    /**
     * Presses the lane key of each of the next n notes within a frame (66 ms) of its time, so the
     * frame that reads the key judges it on time; hold notes are held for their length. Returns
     * once the game has judged the last key.
     */
    static void hit(int n) {
        int[] times = (int[]) Emulator.get("noteTimes");
        byte[] kinds = (byte[]) Emulator.get("noteKinds");
        int[] lengths = (int[]) Emulator.get("noteLengths");
        int i = 0;
        // Notes less than 150 ms ahead are skipped, as they cannot be pressed in time; this scan
        // assumes a later note exists.
        while (times[i] < clock() + 150) {
            i++;
        }
        for (; n > 0; i++, n--) {
            // Leaving game mode 2 ends the wait, so a finished or paused song does not hang the
            // test.
            while (times[i] - clock() > 66 && Emulator.integer("gameMode") == 2) {
                Emulator.sleep(5);
            }
            // A note kind outside 0..4 has no key and throws here.
            int key = KEY[kinds[i]];
            Emulator.display().keyPressed(key);
            // Holds stay down for their length plus 60 ms, e.g. 400 ms gives 460 ms; taps stay
            // down 90 ms, longer than one 66 ms frame.
            Emulator.sleep(lengths[i] > 75 ? lengths[i] + 60 : 90);
            Emulator.display().keyReleased(key);
            // The host queues a key behind the frame already due, so the frame after that one judges
            // it. The clock moves as a frame starts: its third move after the release means the
            // judging frame has ended.
            long last = clock();
            for (int moves = 0; moves < 3 && Emulator.integer("gameMode") == 2; Emulator.sleep(5)) {
                if (clock() != last) {
                    last = clock();
                    moves++;
                }
            }
        }
    }

    /** Whether the song's music player has been started. */
    static boolean musicPlaying() {
        Player player = (Player) Emulator.get("musicPlayer");
        return player != null && player.getState() == Player.STARTED;
    }
}
