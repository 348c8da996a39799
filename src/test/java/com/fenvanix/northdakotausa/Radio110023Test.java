package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110023 (two live streams). */
public class Radio110023Test extends StationScreenTest {
    public Radio110023Test() {
        super(23);
    }
}
