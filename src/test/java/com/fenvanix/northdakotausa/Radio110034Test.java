package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110034 (an expandable M3U station). */
public class Radio110034Test extends StationScreenTest {
    public Radio110034Test() {
        super(34);
    }
}
