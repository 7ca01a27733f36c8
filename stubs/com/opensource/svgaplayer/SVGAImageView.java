// Stand-in: SVGA player view. Plays the SVGADrawable it shows frame by frame at the clip's fps
// (starting as soon as the drawable is set); each finished loop calls onRepeat, and when a clip's
// loop count is reached it stops and calls onFinished.
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's view, which plays through a ValueAnimator, this one advances frames with
 * main-looper Handler posts every 1000/fps ms (30 fps gives 33 ms), so under Robolectric a clip
 * moves only as the main looper's clock is run.
 */
public class SVGAImageView extends ImageView {
    private SVGACallback callback;
    private Handler handler;
    private boolean running;
    private int loopsDone;
    private final Runnable tick = this::nextFrame;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SVGACallback getCallback() {
        return callback;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof SVGADrawable) startAnimation();
    }

    public void startAnimation() {
        if (!(getDrawable() instanceof SVGADrawable)) return;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(tick);
        SVGADrawable d = (SVGADrawable) getDrawable();
        d.setFrame(0);
        loopsDone = 0;
        running = true;
        handler.postDelayed(tick, 1000L / d.videoItem.fps);
    }

    public void stopAnimation() {
        if (handler != null) handler.removeCallbacks(tick);
        if (running && callback != null) callback.onPause();
        running = false;
    }

    private void nextFrame() {
        if (!(getDrawable() instanceof SVGADrawable)) {
            running = false;
            return;
        }
        SVGADrawable d = (SVGADrawable) getDrawable();
        SVGAVideoEntity v = d.videoItem;
        int frame = d.frame + 1;
        if (frame < v.frames) {
            d.setFrame(frame);
            handler.postDelayed(tick, 1000L / v.fps);
            if (callback != null) callback.onStep(frame, (frame + 1) / (double) v.frames);
            return;
        }
        loopsDone++;
        if (v.loops > 0 && loopsDone >= v.loops) {
            running = false;
            if (callback != null) callback.onFinished();
            return;
        }
        d.setFrame(0);
        handler.postDelayed(tick, 1000L / v.fps);
        if (callback != null) callback.onRepeat();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) handler.removeCallbacks(tick);
        running = false;
    }
}
