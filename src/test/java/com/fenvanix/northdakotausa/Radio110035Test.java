package com.fenvanix.northdakotausa;

/**
 * The station-screen jobs through Radio110035, an odd station with two live tracks.
 */
public class Radio110035Test extends StationScreenTest {
    public Radio110035Test() {
        super(35);
    }
}
