package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110033, an odd station with two live tracks. */
public class Radio110033Test extends StationScreenTest {
    public Radio110033Test() {
        super(33);
    }
}
