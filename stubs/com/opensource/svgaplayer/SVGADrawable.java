// Stand-in: draws an SVGA placeholder clip as one solid shape that pulses with the frame.
package com.opensource.svgaplayer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Unlike the library's drawable, which renders the clip's sprites, this one ignores the clip's
 * images and scales one shape between 0.9 and 1.0 of its bounds, peaking mid-clip.
 */
public class SVGADrawable extends Drawable {
    final SVGAVideoEntity videoItem;
    int frame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SVGADrawable(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
        paint.setColor(videoItem.color);
    }

    void setFrame(int frame) {
        this.frame = frame;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float scale = 0.9f + 0.1f * (float) Math.sin(Math.PI * frame / videoItem.frames);
        float w = b.width() * scale / 2f, h = b.height() * scale / 2f;
        if (videoItem.circle) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(w, h), paint);
        } else {
            RectF r = new RectF(b.exactCenterX() - w, b.exactCenterY() - h, b.exactCenterX() + w, b.exactCenterY() + h);
            canvas.drawRoundRect(r, h / 2f, h / 2f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
