package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110026, an expandable (M3U) station. */
public class Radio110026Test extends StationScreenTest {
    public Radio110026Test() {
        super(26);
    }
}
