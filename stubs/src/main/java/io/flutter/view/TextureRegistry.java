// Stand-in for the Flutter engine's texture registry: each entry holds a real SurfaceTexture,
// ids count 0, 1, 2... in creation order, and a released entry can be seen.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.HashSet;

public class TextureRegistry {
    private long nextId;
    private final HashSet<Long> released = new HashSet<>();

    public synchronized SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public synchronized boolean isReleased(long id) {
        return released.contains(id);
    }

    public class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id) {
            this.id = id;
            this.surfaceTexture = new SurfaceTexture((int) id);
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public void release() {
            surfaceTexture.release();
            synchronized (TextureRegistry.this) {
                released.add(id);
            }
        }
    }
}
