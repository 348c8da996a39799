package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110027, a station of live streams only. */
public class Radio110027Test extends StationScreenTest {
    public Radio110027Test() {
        super(27);
    }
}
