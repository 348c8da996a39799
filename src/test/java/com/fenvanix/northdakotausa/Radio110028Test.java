package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110028 (an expandable PLS station). */
public class Radio110028Test extends StationScreenTest {
    public Radio110028Test() {
        super(28);
    }
}
