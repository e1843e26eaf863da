// Stand-in for the MascotCapsule Micro3D v3 API (the phone's built-in 3D engine). Draws nothing;
// only checks that the named resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public Texture(String name, boolean isForModel) throws IOException {
        checkResource(name);
    }

    public final void dispose() {
    }

    /** Throws IOException when the named resource is absent, as the phone's loaders do. */
    static void checkResource(String name) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }
}
