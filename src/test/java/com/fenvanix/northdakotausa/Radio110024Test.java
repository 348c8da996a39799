package com.fenvanix.northdakotausa;

/** The station-screen jobs through Radio110024, an expandable (PLS) station. */
public class Radio110024Test extends StationScreenTest {
    public Radio110024Test() {
        super(24);
    }
}
