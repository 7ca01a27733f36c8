// Stand-in: SVGA player callback (the real renderer is not rebuilt; see SVGAImageView).
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onPause();

    void onFinished();

    void onRepeat();

    void onStep(int frame, double percentage);
}
