/*
 * Holds the current scenery texture, and while a fade runs the previous one, for a view that calls
 * draw every frame and select when the route changes. A fade begins when select is called with
 * animate true and blends over SceneryMotion.blend. A request that arrives during a fade is kept
 * in pending and started from draw once blend reaches 1, or applied at once by settle. Decoded
 * bitmaps go through a small static cache shared by every instance.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.LinkedHashMap;

/**
 * Renders a prepared scenery bitmap and cross-fades landscape changes; a change
 * requested while a fade is running waits until that fade ends.
 */
public final class SceneryBackdrop {
    /**
     * The access order flag makes iteration start at the least recently used entry, so the removal
     * loop below evicts that entry and keeps at most three prepared bitmaps.
     */
    private static final LinkedHashMap<Integer, Bitmap> CACHE =
            new LinkedHashMap<>(4, 0.75f, true);
    private final Context context;
    private Texture previous;
    private Texture current;
    private int id = -1;
    private int pending = -1;
    private long since, noticeUntil;

    public SceneryBackdrop(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized because CACHE is static and shared. A missing resource or an undecodable image
     * throws IllegalStateException instead of returning null.
     */
    private static synchronized Bitmap image(Context context, int id) {
        Bitmap image = CACHE.get(id);
        if (image == null) {
            int resource = context.getResources().getIdentifier(
                    JourneyScenery.ASSETS[id], "drawable", context.getPackageName());
            if (resource == 0) throw new IllegalStateException("Missing journey scenery " + id);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off the bitmap keeps its file pixel size, which the crop rectangles in
            // SceneryGround depend on.
            options.inScaled = false;
            image = BitmapFactory.decodeResource(context.getResources(), resource, options);
            if (image == null) throw new IllegalStateException("Unreadable scenery " + id);
            image = SceneryGround.prepare(image, id);
            CACHE.put(id, image);
            while (CACHE.size() > 3) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return image;
    }

    public void select(int id, boolean animate, long now) {
        int safe = JourneyScenery.safe(id);
        // Selecting the scenery already shown also cancels a queued change.
        if (safe == this.id) { pending = -1; return; }
        // Only the latest request waits; a second request during the same fade replaces the first.
        if (previous != null && animate) { pending = safe; return; }
        previous = animate ? current : null;
        current = new Texture(image(context, safe));
        this.id = safe;
        since = now;
        // The "new scenery" notice lasts 3200 ms, and only for animated changes.
        noticeUntil = previous == null ? 0 : now + 3200;
        pending = -1;
    }

    /**
     * Drops any running fade, applies a queued change immediately and clears the notice.
     */
    public void settle() { previous = null; if (pending >= 0) select(pending, false, 0); noticeUntil = 0; }
    /**
     * Before the first select, id is -1, so 0 is reported.
     */
    public int destination() { return pending >= 0 ? pending : Math.max(0, id); }
    public boolean announcing(long now) { return noticeUntil > now; }

    public void draw(Canvas canvas, float width, float height, float travel, long now) {
        if (current == null) select(0, false, now);
        float blend = previous == null ? 1 : SceneryMotion.blend(since, now);
        // The old texture stays fully opaque underneath while the new one fades in over it.
        if (previous != null) previous.draw(canvas, width, height, travel, 255);
        current.draw(canvas, width, height, travel, Math.round(255 * blend));
        // A queued change starts its own fade at this frame's time, once the running fade has
        // finished.
        if (blend >= 1 && previous != null) {
            previous = null;
            if (pending >= 0) {
                int next = pending; pending = -1;
                select(next, true, now);
            }
        }
    }

    /**
     * Wraps one bitmap in a shader that mirrors horizontally and clamps vertically, so shifting it
     * shows a continuous strip.
     */
    private static final class Texture {
        final Bitmap bitmap;
        final BitmapShader shader;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Matrix matrix = new Matrix();

        Texture(Bitmap bitmap) {
            this.bitmap = bitmap;
            shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR,
                    Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        void draw(Canvas canvas, float width, float height, float travel, int alpha) {
            // The image is fitted to the view height; a 1000×500 bitmap in a 180-unit view scales
            // by 0.36, giving a 360-unit tile, and a travel of 0.5 shifts it by 180.
            float scale = height / bitmap.getHeight();
            float tile = bitmap.getWidth() * scale;
            matrix.setScale(scale, scale);
            // Travel wraps at 2 because a mirrored tile and its mirror image together form one
            // seamless period.
            matrix.postTranslate(-(travel % 2f) * tile, 0);
            shader.setLocalMatrix(matrix);
            paint.setAlpha(alpha);
            canvas.drawRect(0, 0, width, height, paint);
        }
    }
}
