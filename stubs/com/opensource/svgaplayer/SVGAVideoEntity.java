// Stand-in: an SVGA clip decoded from the placeholder text format ("key=value" lines:
// color, shape circle|roundrect, frames, fps, loops where 0 loops for ever).
package com.opensource.svgaplayer;

import android.graphics.Color;

public class SVGAVideoEntity {
    final int color;
    final boolean circle;
    final int frames;
    final int fps;
    final int loops;

    /**
     * The library builds this entity from a decoded SVGA movie plus a cache directory, whereas
     * this stub parses text and throws on unusable values.
     */
    SVGAVideoEntity(String text) {
        Integer c = null;
        String shape = "circle";
        int f = 1, s = 20, l = 0;
        for (String line : text.split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (line.trim().startsWith("#") || kv.length != 2) continue;
            switch (kv[0].trim()) {
                case "color": c = Color.parseColor(kv[1].trim()); break;
                case "shape": shape = kv[1].trim(); break;
                case "frames": f = Integer.parseInt(kv[1].trim()); break;
                case "fps": s = Integer.parseInt(kv[1].trim()); break;
                case "loops": l = Integer.parseInt(kv[1].trim()); break;
                default: break;
            }
        }
        if (c == null || f < 1 || s < 1 || l < 0) throw new IllegalArgumentException("not an SVGA placeholder");
        color = c;
        circle = !"roundrect".equals(shape);
        frames = f;
        fps = s;
        loops = l;
    }
}
