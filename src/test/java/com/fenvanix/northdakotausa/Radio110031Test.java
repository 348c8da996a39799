package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110031, an odd station with two live tracks. */
public class Radio110031Test extends StationScreenTest {
    public Radio110031Test() {
        super(31);
    }
}
