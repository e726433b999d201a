// Stands in for androidx.renderscript.RenderScript (the RenderScript support library, which no
// repository here serves). Only what SplashFragment and HorizontalParallaxFragment call; the
// scripts of this stand-in run in plain Java on the calling thread.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Releases the context; the stand-in holds nothing native.
     */
    public void destroy() {
    }
}
