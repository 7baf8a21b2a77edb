/*
 * Loads pixel-art egg bitmaps from drawable resources named after a root index and keeps each in a
 * static cache shared by the whole process. The static image method serves both this class's draw
 * method and other views. Drawing scales the bitmap into a square centred on a point, with no
 * bitmap filtering. rootForMob maps a mob id back to the first root whose catalog forms include
 * it.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 像素寵物蛋圖片的載入與繪製；圖片依 root 讀取 drawable 資源 pet_egg_N 並快取。
 */
public final class PetEggArt {
    private static final int COUNT = 9;
    /**
     * A slot stays null until a decode succeeds, so a missing or failed resource is looked up
     * again on the next call.
     */
    private static final Bitmap[] images = new Bitmap[COUNT];
    private final Context context;
    private final Paint pixel = new Paint();

    public PetEggArt(Context context) {
        // Keeping the application context means the instance holds no reference to the caller's
        // Activity or view context.
        this.context = context.getApplicationContext();
        // With filtering off, pixel edges stay hard when the small bitmap is scaled up.
        pixel.setFilterBitmap(false);
    }

    /**
     * Synchronized because the static array is filled lazily and may be reached from more than one
     * caller.
     */
    public static synchronized Bitmap image(Context context, int root) {
        if (root < 0 || root >= COUNT) return null;
        if (images[root] == null) {
            int id = context.getResources().getIdentifier(
                    "pet_egg_" + root, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no resource matches, so absent art yields null and
            // nothing is cached.
            if (id == 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at source size, and clearing the density at 34, stop Android from rescaling
            // the pixel art for screen density.
            options.inScaled = false;
            images[root] = BitmapFactory.decodeResource(context.getResources(), id, options);
            if (images[root] != null) images[root].setDensity(Bitmap.DENSITY_NONE);
        }
        return images[root];
    }

    public void draw(Canvas canvas, int root, float cx, float cy, float size) {
        Bitmap image = image(context, root);
        if (image == null) return;
        // For example, cx = 100 and size = 60 give a destination spanning 70 to 130 horizontally.
        float half = size / 2f;
        canvas.drawBitmap(image, null, new RectF(cx - half, cy - half,
                cx + half, cy + half), pixel);
    }

    /**
     * Returns the first root where any of 2 branches × 4 stages has this mob as its form, or -1 if
     * none does.
     */
    public static int rootForMob(int mobId) {
        for (int root = 0; root < COUNT; root++)
            for (int branch = 0; branch < 2; branch++)
                for (int stage = 0; stage < 4; stage++)
                    if (PetCatalog.form(root, branch, stage) == mobId) return root;
        return -1;
    }
}
