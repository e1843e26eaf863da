// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine). Draws nothing;
// only checks that the named resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    public Figure(String name) throws IOException {
        Texture.checkResource(name);
    }

    public final void setTexture(Texture texture) {
    }

    public final void setPosture(ActionTable actions, int action, int frame) {
    }

    public final void dispose() {
    }
}
