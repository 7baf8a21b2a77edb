/*
 * Builds the prepared scenery bitmap that SceneryBackdrop caches: a full-size copy of the source
 * whose lower part blends into a floor tiled from one ground patch.
 */
package tw.galdanex.ro.walk;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Derives a tiled floor texture from a patch of each scenery bitmap. */
public final class SceneryGround {

    private SceneryGround() {}

    // Ground crop per scenery: x, y, width, height.
    private static final int[][] PATCH = {
        {450, 220, 160, 50},
        {740, 270, 120, 70},
        { 40, 300,  80, 70},
        {290, 325,  90, 42},
        {440,  40,  50, 40},
        {400, 390, 110, 50},
        {810, 290, 100, 70},
        {400, 365, 100, 30},
        {220, 300, 130, 70},
    };

    /**
     * The patch must lie inside the source bitmap, or createBitmap throws
     * IllegalArgumentException.
     */
    public static Bitmap prepare(Bitmap source, int scenery) {
        int[] p = PATCH[JourneyScenery.safe(scenery)];
        Bitmap tile = Bitmap.createBitmap(source, p[0], p[1], p[2], p[3]);
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null,
                new RectF(0, 0, out.getWidth(), out.getHeight()), paint);

        if (scenery == 1 || scenery == 7) {
            // Draw the source a second time shifted 100 pixels upward.
            canvas.drawBitmap(source, null,
                    new RectF(0, -100, out.getWidth(), out.getHeight() - 100),
                    paint);
        }

        BitmapShader shader = new BitmapShader(tile,
                Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        Matrix matrix = new Matrix();
        // The floor starts at 62% of the image height; the shader origin is moved there so tiling
        // starts on that row.
        float floorY = out.getHeight() * 0.62f;
        matrix.setScale(1f, 1f);
        matrix.postTranslate(0, floorY);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Rows are drawn one pixel high so each can have its own alpha. For a height of 500 the
        // fade covers rows 310–390, row 350 gets t 0.5 and alpha 128, and rows from 390 down are
        // fully covered by the tiled patch.
        for (int y = (int) floorY; y < out.getHeight(); y++) {
            float t = Math.max(0, Math.min(1,
                    (y - floorY) / (out.getHeight() * 0.16f)));
            paint.setAlpha(Math.round(255 * t * t * (3 - 2 * t)));
            canvas.drawRect(0, y, out.getWidth(), y + 1, paint);
        }
        return out;
    }
}
