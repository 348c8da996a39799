package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110032 (an expandable PLS station). */
public class Radio110032Test extends StationScreenTest {
    public Radio110032Test() {
        super(32);
    }
}
