package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110030 (an expandable M3U station). */
public class Radio110030Test extends StationScreenTest {
    public Radio110030Test() {
        super(30);
    }
}
