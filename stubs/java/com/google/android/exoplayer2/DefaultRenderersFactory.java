// Stand-in for ExoPlayer's DefaultRenderersFactory (not served by any registry), written for this project: only what the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    /**
     * Context is ignored here, unlike ExoPlayer, which keeps it to build renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
