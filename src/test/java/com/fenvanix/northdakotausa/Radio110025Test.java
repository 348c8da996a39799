package com.fenvanix.northdakotausa;

/**
 * The station-screen jobs through Radio110025, an odd station with two live tracks.
 */
public class Radio110025Test extends StationScreenTest {
    public Radio110025Test() {
        super(25);
    }
}
