package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110029, an odd station with two live tracks. */
public class Radio110029Test extends StationScreenTest {
    public Radio110029Test() {
        super(29);
    }
}
