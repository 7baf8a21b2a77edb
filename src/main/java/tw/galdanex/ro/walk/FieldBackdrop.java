/*
 * Fills a rectangle with a bitmap shader that mirrors horizontally and clamps vertically. The
 * bitmap is scaled to a 360-unit width and the target height, then shifted left by a scroll
 * offset; advance() computes the next offset from frame time.
 */
package tw.galdanex.ro.walk;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Scrolls a mirrored field bitmap across the canvas.
 */
public final class FieldBackdrop {
    static final int SOURCE_WIDTH = 360;
    /**
     * Mirror tiling repeats every two source widths, so wrapping the offset at 720 causes no
     * visible jump.
     */
    private static final int CYCLE = SOURCE_WIDTH * 2;
    private static final long MAX_FRAME_MS = 80L;

    private final Bitmap field;
    private final BitmapShader texture;
    private final Matrix transform = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FieldBackdrop(Bitmap assetBitmap) {
        field = assetBitmap;
        texture = new BitmapShader(field, Shader.TileMode.MIRROR, Shader.TileMode.CLAMP);
        paint.setShader(texture);
    }

    public static float advance(float current, long elapsedMs) {
        // The step is capped at 80 ms and negative time counts as 0. For example, 719 plus 80 ms
        // gives 719 + 2.64 = 721.64, which wraps to 1.64.
        return (current + Math.max(0L, Math.min(MAX_FRAME_MS, elapsedMs)) * 0.033f) % CYCLE;
    }

    public void draw(Canvas canvas, float width, float height, float offset) {
        if (width <= 0f || height <= 0f) return;
        transform.setScale((float) SOURCE_WIDTH / field.getWidth(), height / field.getHeight());
        // The translation is applied after scaling, so the offset is in design units rather than
        // bitmap pixels.
        transform.postTranslate(-(offset % CYCLE), 0f);
        texture.setLocalMatrix(transform);
        canvas.drawRect(0f, 0f, width, height, paint);
    }
}
