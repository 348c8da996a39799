package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class PlaylistTest {

    private static Playlist live(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost/s" + i;
            titles[i] = "T" + i;
            types[i] = "live";
        }
        return new Playlist.PlaylistExpander(id, "folder").expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialStepsFollowRepeatMode() {
        Playlist p = live("a", 3);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        // At index 2 of 3 with repeat off, an automatic advance returns false and leaves the index
        // at 2.
        assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance succeed while staying on index 2.
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a manual advance from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns false and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStopsOrReshuffles() {
        Playlist p = live("a", 5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<Integer>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
        }
        // Five plays with five distinct indices means every track played exactly once before
        // advance returned false.
        assertEquals(5, new HashSet<Integer>(played).size());
        assertEquals(5, played.size());
        assertTrue(p.previous());
        // previous follows the shuffled order back to the fourth index played, not the current
        // index minus one.
        assertEquals(played.get(3), Integer.valueOf(p.getCurrentIndex()));
        p.advance(Playlist.AdvanceMode.MANUAL);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        // After the wrap under ALL_TRACKS, the new track must differ from played.get(4), the last
        // one played before it.
        assertTrue(p.getCurrentIndex() != played.get(4));
    }
}
