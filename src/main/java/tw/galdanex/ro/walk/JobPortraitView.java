/*
 * Draws one job's front-facing sprite into a strip of fixed dp height, cropped to its visible
 * pixels and scaled to fit, centred with padding. The bitmap and crop are computed on the first
 * draw and reused afterwards, and filtering is off so enlarged pixels stay sharp.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public final class JobPortraitView extends View {
  private final CharacterArt art;
  private final int job;
  private final int heightDp;
  private final Paint paint = new Paint();
  private Bitmap bitmap;
  private Rect bounds;

  public JobPortraitView(Context context, CharacterArt art, int job, int heightDp) {
    super(context);
    this.art = art;
    this.job = job;
    this.heightDp = heightDp;
    paint.setFilterBitmap(false);
    setContentDescription(JobModel.NAMES[job] + "原版職業造型");
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), AdventureUi.dp(getContext(), heightDp));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap == null) {
      // Job 0 uses the hero sprite; any other job builds its key from its number, so job 3 loads
      // "job_3_front_full_f00".
      bitmap = art.image(job == 0 ? "hero_front_f00" : "job_" + job + "_front_full_f00");
      bounds = bounds(bitmap);
    }
    // Taking the smaller ratio keeps the whole crop inside the view less 14dp across and 10dp
    // down; e.g. a 40x80 crop in 186x90 px of room gives min(4.65, 1.125), so height limits.
    float scale = Math.min((float) (getWidth() - AdventureUi.dp(getContext(), 14f)) / bounds.width(),
      (float) (getHeight() - AdventureUi.dp(getContext(), 10f)) / bounds.height());
    float drawW = bounds.width() * scale;
    float drawH = bounds.height() * scale;
    RectF target = new RectF(
      (getWidth() - drawW) / 2,
      (getHeight() - drawH) / 2,
      (getWidth() + drawW) / 2,
      (getHeight() + drawH) / 2
    );
    canvas.drawBitmap(bitmap, bounds, target, paint);
  }

  /** Smallest rectangle holding every non-transparent pixel, or the whole bitmap if there is none. */
  public static Rect bounds(Bitmap art) {
    int[] pixels = new int[art.getWidth() * art.getHeight()];
    art.getPixels(pixels, 0, art.getWidth(), 0, 0, art.getWidth(), art.getHeight());
    int left = art.getWidth(), top = art.getHeight(), right = 0, bottom = 0;
    for (int y = 0; y < art.getHeight(); y++) {
      for (int x = 0; x < art.getWidth(); x++) {
        // Alpha is the top byte of each ARGB int; the unsigned shift means any nonzero alpha
        // counts as visible.
        if ((pixels[y * art.getWidth() + x] >>> 24) != 0) {
          left = Math.min(left, x); top = Math.min(top, y);
          right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
        }
      }
    }
    // With no visible pixel, left stays at the width and right at 0, so the full bitmap is
    // returned instead of an inverted rectangle.
    return right > left && bottom > top ? new Rect(left, top, right, bottom)
      : new Rect(0, 0, art.getWidth(), art.getHeight());
  }
}
