// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine). Draws nothing;
// only checks that the named resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    public ActionTable(String name) throws IOException {
        Texture.checkResource(name);
    }

    // The frame counter grows 3,000,000 a second and character 0 hits 2,750,000 before the end:
    // it hits after 1 s, character 1 (at the end) after about 1.9 s.
    public final int getNumFrames(int action) {
        return 5750000;
    }

    public final void dispose() {
    }
}
