package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110020 (an expandable PLS station). */
public class Radio110020Test extends StationScreenTest {
    public Radio110020Test() {
        super(20);
    }
}
