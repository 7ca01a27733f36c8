// Stand-in: SVGA parser; decodes the placeholder clips under assets/ (see SVGAVideoEntity).
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context context;

    public SVGAParser(Context context) {
        this.context = context;
    }

    /**
     * Parses on the calling thread and calls back before returning; SVGAPlayer decodes on a
     * background thread.
     */
    public void decodeFromAssets(String name, ParseCompletion callback) {
        SVGAVideoEntity entity;
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            entity = new SVGAVideoEntity(out.toString("UTF-8"));
        } catch (IOException | IllegalArgumentException e) {
            callback.onError();
            return;
        }
        callback.onComplete(entity);
    }
}
