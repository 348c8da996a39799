package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110022 (an expandable M3U station). */
public class Radio110022Test extends StationScreenTest {
    public Radio110022Test() {
        super(22);
    }
}
