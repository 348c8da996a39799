package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110021, an odd station with two live tracks. */
public class Radio110021Test extends StationScreenTest {
    public Radio110021Test() {
        super(21);
    }
}
