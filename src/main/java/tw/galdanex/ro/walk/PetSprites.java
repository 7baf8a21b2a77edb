package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loads, caches and draws pet and monster sprites with their visible-pixel bounds. */
public final class PetSprites {
    private final Context context;
    /**
     * Access-ordered LRU: a get counts as use, and the least recently used atlas is evicted once
     * more than 24 are held.
     */
    private final LinkedHashMap<String, Bitmap> sheets =
            new LinkedHashMap<String, Bitmap>(24, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
                    return size() > 24;
                }
            };
    private final java.util.Map<Integer, Rect> standing = new java.util.HashMap<Integer, Rect>();
    /**
     * Same LRU rule as the atlas cache, capped at 128 frame envelopes.
     */
    private final LinkedHashMap<String, Rect> visible =
            new LinkedHashMap<String, Rect>(128, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Rect> entry) {
                    return size() > 128;
                }
            };
    private final Map<String, Bitmap> frames = new HashMap<String, Bitmap>();
    private final Map<Bitmap, Rect> bounds = new HashMap<Bitmap, Rect>();
    private final Paint pixel = new Paint();
    public String error = "";

    /** @param context context used for package resource lookup. */
    public PetSprites(final Context context) {
        this.context = context;
        // Filtering is off so scaled pixel art is sampled nearest-neighbour and keeps hard edges.
        pixel.setFilterBitmap(false);
    }

    /** @param id monster id @param action artwork action @param facing facing
     * @return the animation atlas, falling back to "walk" for "happy" and to "idle" otherwise. */
    private Bitmap sheet(final int id, final String action, final String facing) {
        final String key = "petmob_" + id + "_" + action + "_" + facing;
        final Bitmap existing = sheets.get(key);
        if (existing != null) return existing;     // Cached atlas avoids repeated decoding.
        int resource = context.getResources().getIdentifier(
                key, "drawable", context.getPackageName());
        // The fallback chain ends at "idle": a missing "happy" tries "walk", a missing "walk" then
        // tries "idle", and a missing "idle" returns null, so the recursion is at most two levels
        // deep.
        if (resource == 0 && !action.equals("idle")) {
            return sheet(id, action.equals("happy") ? "walk" : "idle", facing);
        }
        if (resource == 0) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;                  // Preserve deterministic pixel scaling.
        Bitmap decoded = BitmapFactory.decodeResource(
                context.getResources(), resource, options);
        if (decoded != null) {
            // With no density, drawBitmap does not rescale the atlas for screen density; all
            // sizing comes from the destination rectangles.
            decoded.setDensity(Bitmap.DENSITY_NONE);
            sheets.put(key, decoded);
        }
        return decoded;
    }

    /** @param sheet atlas of 192x192 frames laid out horizontally @param frame frame index in the atlas
     * @return minimal alpha envelope of that frame, or a small default box when it is empty. */
    private Rect pixels(final Bitmap sheet, final int frame) {
        final int[] values = new int[192 * 192];
        // Frame n occupies columns n*192 to n*192+191, so the atlas must be at least (n+1)*192
        // wide and 192 tall or getPixels throws.
        sheet.getPixels(values, 0, 192, frame * 192, 0, 192, 192);
        // Starts inverted so the first opaque pixel sets all four edges; if no pixel is opaque it
        // stays empty.
        final Rect bounds = new Rect(192, 192, 0, 0);
        for (int y = 0; y < 192; y++) {
            for (int x = 0; x < 192; x++) {
                // The unsigned shift isolates alpha as 0 to 255; any nonzero alpha counts as
                // visible.
                if ((values[y * 192 + x] >>> 24) == 0) continue;
                bounds.left = Math.min(bounds.left, x);
                bounds.top = Math.min(bounds.top, y);
                bounds.right = Math.max(bounds.right, x + 1);
                bounds.bottom = Math.max(bounds.bottom, y + 1);
            }
        }
        // A fully transparent frame gets a 2x2 box just above the frame's bottom centre, so later
        // width and height divisions are never by zero.
        return bounds.isEmpty() ? new Rect(95, 175, 97, 177) : bounds;
    }

    /** @param id monster id @return cached envelope of the first front-idle frame. */
    private Rect reference(final int id) {
        Rect bounds = standing.get(id);
        if (bounds == null) {
            final Bitmap sheet = sheet(id, "idle", "front");
            // This default is not cached, so a missing front-idle atlas is looked up again on
            // every call.
            if (sheet == null) return new Rect(16, 16, 176, 176);
            bounds = pixels(sheet, 0);
            standing.put(id, bounds);
        }
        return bounds;
    }

    /** @param id monster @param action action @param facing facing @param frame selected frame
     * @param sheet atlas @return cached pixel bounds of the selected frame. */
    private Rect visible(final int id, final String action, final String facing,
            final int frame, final Bitmap sheet) {
        final String key = id + action + facing + frame;
        Rect bounds = visible.get(key);
        if (bounds == null) {
            bounds = pixels(sheet, frame);
            visible.put(key, bounds);
        }
        return bounds;
    }

    /** Draw one sprite-sheet frame.
     * @param canvas destination @param id monster id @param level growth level @param action action-art group
     * @param facing facing @param frame selected frame @param x center @param y foot baseline
     * @param width size of the longest standing dimension before growth @param scaleX horizontal scale
     * @param scaleY vertical scale @param rotation rotation in degrees about the model center */
    public void drawMonster(final Canvas canvas, final int id, final int level, final String action,
            final String facing, final int frame,
            final float x, final float y, final float width, final float scaleX,
            final float scaleY, final float rotation) {
        if (id < 0) return;
        final Bitmap sheet = sheet(id, action, facing);
        if (sheet == null) return;
        final Rect ground = reference(id);
        // The longer side of the standing envelope becomes width * growth; e.g. a 100x160 envelope
        // with width 80 and growth 1 gives scale 0.5.
        final float scale = width * PetCatalog.growth(level)
                / Math.max(ground.width(), ground.height());
        // floorMod keeps the frame in 0..7 even for negatives: -1 selects frame 7.
        final int column = Math.floorMod(frame, 8);
        // The standing envelope's bottom centre is mapped to (x, y), so every frame of this
        // monster shares one foot point.
        final float originX = ground.exactCenterX();
        final float originY = ground.bottom;
        canvas.save();
        canvas.translate(x, y);
        // Rotation pivots half the scaled standing height above the foot; it precedes the scale
        // call, so scaleX and scaleY act in unrotated model space.
        canvas.rotate(rotation, 0f, -ground.height() * scale / 2f);
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(sheet, new Rect(column * 192, 0, (column + 1) * 192, 192),
                new RectF(-originX * scale, -originY * scale, (192f - originX) * scale,
                        (192f - originY) * scale), pixel);
        canvas.restore();
    }

    /** @param ground reference bounds @param pixels visible-art bounds @param scale pixel scale
     * @param scaleX horizontal scale @param scaleY vertical scale @param rotation degrees
     * @return extrema of the drawing transform applied to the four visible-art corners. */
    private float[] envelope(final Rect ground, final Rect pixels, final float scale,
            final float scaleX, final float scaleY, final float rotation) {
        // Result is {minX, minY, maxX, maxY} relative to the foot point; all four corners are
        // tried so negative (mirrored) scales still give correct extrema.
        final float[] value = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        final double angle = rotation * Math.PI / 180.0;
        final double cosine = Math.cos(angle);
        final double sine = Math.sin(angle);
        final float pivotY = -ground.height() * scale / 2f;
        for (int sx : new int[] {pixels.left, pixels.right}) {
            for (int sy : new int[] {pixels.top, pixels.bottom}) {
                // Apply the drawing transform to each corner.
                final float preX = (sx - ground.exactCenterX()) * scale * scaleX;
                // Subtracting the pivot makes the point relative to the rotation centre, matching
                // the pivot used in drawMonster.
                final float preY = (sy - ground.bottom) * scale * scaleY - pivotY;
                final float x = (float) (preX * cosine - preY * sine);
                final float y = (float) (pivotY + preX * sine + preY * cosine);
                value[0] = Math.min(value[0], x); value[1] = Math.min(value[1], y);
                value[2] = Math.max(value[2], x); value[3] = Math.max(value[3], y);
            }
        }
        return value;
    }

    /** Draw a monster inside a rectangle by transforming the actual visible-art envelope.
     * @param canvas destination @param id monster id @param level growth level @param action artwork group
     * @param facing facing @param frame visual frame @param x center target before clamping
     * @param y baseline target before clamping @param longest requested dimension
     * @param scaleX horizontal scale @param scaleY vertical scale
     * @param rotation pose angle @param left minimum left @param top minimum top
     * @param right maximum right @param bottom maximum bottom */
    public void drawMonsterWithin(final Canvas canvas, final int id, final int level, final String action,
            final String facing, final int frame, final float x, final float y,
            final float longest, final float scaleX, final float scaleY,
            final float rotation, final float left, final float top,
            final float right, final float bottom) {
        if (id < 0) return;
        final Bitmap sheet = sheet(id, action, facing);
        if (sheet == null) return;
        final Rect ground = reference(id);
        final Rect pixels = visible(id, action, facing, Math.floorMod(frame, 8), sheet);
        final float requested = longest * PetCatalog.growth(level)
                / Math.max(ground.width(), ground.height());
        final float[] first = envelope(ground, pixels, requested, scaleX, scaleY, rotation);
        // Capped at 1, so the art is only ever shrunk to fit, never enlarged; a zero-width or
        // zero-height envelope divides to infinity and leaves fit at 1.
        final float fit = Math.min(1f,
                Math.min((right - left) / (first[2] - first[0]),
                        (bottom - top) / (first[3] - first[1])));
        // The envelope is recomputed at the reduced scale because the clamping below needs extents
        // in final drawn pixels.
        final float[] measured = envelope(ground, pixels, requested * fit, scaleX, scaleY, rotation);
        // The origin range may be empty; the left/top bound then wins.
        final float clampedX = Math.max(left - measured[0],
                Math.min(right - measured[2], x));
        final float clampedY = Math.max(top - measured[1],
                Math.min(bottom - measured[3], y));
        drawMonster(canvas, id, level, action, facing, frame, clampedX, clampedY,
                longest * fit, scaleX, scaleY, rotation);
    }

    /** Keep the visible monster art inside the room area.
     * @param canvas destination canvas @param id monster id @param level growth level @param action action animation
     * @param facing facing @param frame visual frame index @param x center in scene pixels
     * @param y foot baseline in scene pixels @param scaleX horizontal scale @param scaleY vertical scale
     * @param rotation artwork angle in degrees */
    public void drawMonsterRoom(final Canvas canvas, final int id, final int level, final String action,
            final String facing, final int frame, final float x, final float y,
            final float scaleX, final float scaleY, final float rotation) {
        // Room box is 18..342 by 48..251 with an 80-pixel longest side before growth.
        drawMonsterWithin(canvas, id, level, action, facing, frame, x, y, 80f,
                scaleX, scaleY, rotation, 18f, 48f, 342f, 251f);
    }

    /** Load one pet frame on demand and cache the decoded bitmap.
     * @return the bitmap, or null after setting {@link #error} when it cannot be loaded. */
    public Bitmap image(final int id, final String action, final String facing, final int frame) {
        // Frame suffix is "_f0" plus 0..7; e.g. frame 10 gives "_f02".
        final String key = "pet_" + id + "_" + action + "_" + facing + "_f0"
                + Math.floorMod(frame, 8);
        Bitmap image = frames.get(key);
        if (image != null) return image;
        // A missing resource and a failed decode both fall to the catch below; nothing is cached
        // on failure, so the next call retries, and error keeps its message afterwards.
        try {
            final int res = context.getResources().getIdentifier(
                    key, "drawable", context.getPackageName());
            if (res == 0) throw new IllegalArgumentException();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            image = BitmapFactory.decodeResource(context.getResources(), res, options);
            if (image == null) throw new IllegalStateException();
            image.setDensity(Bitmap.DENSITY_NONE);
            frames.put(key, image);
            return image;
        } catch (RuntimeException failure) {
            error = "寵物素材暫時無法顯示，健行仍可正常使用。";
            return null;
        }
    }

    /** Draw a 160×160 pet frame around its foot point; only ids 0 to 2 are drawn.
     * @param canvas destination canvas @param id pet id @param state animation state
     * @param facing facing @param frame animation frame @param x center @param y foot baseline
     * @param scale screen-pixel scale @param scaleX horizontal scale @param scaleY vertical scale
     * @param rotation rotation in degrees */
    public void draw(final Canvas canvas, final int id, final String state, final String facing,
            final int frame, final float x, final float y, final float scale,
            final float scaleX, final float scaleY, final float rotation) {
        if (id < 0 || id > 2) return;
        final Bitmap image = image(id, state, facing, frame);
        if (image == null) return;
        canvas.save();
        canvas.translate(x, y);
        // Pivot is 16 scaled pixels above the foot point.
        canvas.rotate(rotation, 0f, -16f * scale);
        canvas.scale(scaleX, scaleY);
        // The 160x160 frame is placed with its pixel (80, 136) on the foot point: 80 each side,
        // 136 above and 24 below.
        canvas.drawBitmap(image, null,
                new RectF(-80f * scale, -136f * scale, 80f * scale, 24f * scale), pixel);
        canvas.restore();
    }

    /** Draw a pet frame shifted so its visible pixels stay inside the room area.
     * @param canvas destination canvas @param id pet id @param state animation state
     * @param facing facing @param frame frame index @param x scene center @param y scene foot
     * @param scale uniform scale @param scaleX horizontal scale @param scaleY vertical scale
     * @param rotation rotation in degrees */
    public void drawRoom(final Canvas canvas, final int id, final String state, final String facing,
            final int frame, final float x, final float y, final float scale,
            final float scaleX, final float scaleY, final float rotation) {
        final Bitmap image = image(id, state, facing, frame);
        if (image == null) return;
        Rect found = bounds.get(image);
        if (found == null) {
            // The scan reads a 160x160 block, so frames must be at least that size; the result is
            // keyed by bitmap instance and stays valid while the frame cache returns the same
            // object.
            final int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
                    image.getHeight());
            found = new Rect(160, 160, 0, 0);
            for (int row = 0; row < 160; row++) for (int col = 0; col < 160; col++) {
                if ((pixels[row * 160 + col] >>> 24) == 0) continue;
                found.left = Math.min(found.left, col);
                found.top = Math.min(found.top, row);
                found.right = Math.max(found.right, col + 1);
                found.bottom = Math.max(found.bottom, row + 1);
            }
            bounds.put(image, found);
        }
        // Converts frame columns and rows into scene offsets from the foot point; scaleX, scaleY
        // and rotation are not included.
        final float left = x + (found.left - 80) * scale;
        final float right = x + (found.right - 80) * scale;
        final float top = y + (found.top - 136) * scale;
        final float bottom = y + (found.bottom - 136) * scale;
        // The room box is 14..346 by 48..261.
        float clampedX = left < 14f ? x + (14f - left) : x;
        if (right > 346f) clampedX -= right - 346f;
        float clampedY = top < 48f ? y + (48f - top) : y;
        // The right and bottom checks run after the left and top shifts, so they win when art is
        // larger than the box.
        if (bottom > 261f) clampedY -= bottom - 261f;
        draw(canvas, id, state, facing, frame, clampedX, clampedY, scale, scaleX, scaleY,
                rotation);
    }
}
