/*
 * Draws a sync status panel at a 360 by 128 design size, using WalkStore values read on each draw.
 * It shows the last health read time, the steps the service has not yet confirmed, and the last
 * confirmed sync.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public final class SyncStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final WalkStore store;

    public SyncStatusView(Context context, WalkStore walkStore) {
        super(context);
        store = walkStore;
        setContentDescription("健康步數、同步進度與教練待領物資狀態");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height keeps the 360:128 ratio, so a 1080-pixel width gives 1080 / 360 × 128 = 384
        // pixels.
        setMeasuredDimension(width, Math.round(width / 360f * 128f));
    }

    /**
     * The paint is shared by the background and every text line, so this helper sets colour, size
     * and typeface on each call.
     */
    private void text(Canvas canvas, String value, float x, float baseline,
        float size, int color, boolean bold) {
        paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(value, x, baseline, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        float scale = getWidth() / 360f;
        canvas.scale(scale, scale);
        paint.setColor(0xFF1C293D);
        canvas.drawRoundRect(0, 0, 360, 128, 13, 13, paint);

        long confirmed = store.preferences.getLong("acceptedSteps", 0L);
        // Pending steps are local ledger steps minus steps the service accepted, clamped at zero.
        // 5000 local and 3200 accepted give 1800, while 3000 local and 3200 accepted give 0.
        long pending = Math.max(0L, store.ledger.steps - confirmed);
        long readAt = store.preferences.getLong("healthLastSuccessfulRead", 0L);
        long syncedAt = store.preferences.getLong("lastSync", 0L);
        text(canvas, "同步進度", 14, 24, 16, 0xFFEFF4FC, true);
        text(canvas, "健康步數更新", 14, 46, 11, 0xFFA9B9CD, false);
        text(canvas, CompanionCloud.stamp(readAt), 220, 46, 11, 0xFFEFF4FC, false);
        text(canvas, "待同步步數", 14, 68, 11, 0xFFA9B9CD, false);
        text(canvas, WalkingAchievements.number(pending) + " 步", 220, 68, 12,
            pending > 0 ? 0xFFF0D083 : 0xFFC0F553, true);
        text(canvas, "伺服器確認", 14, 90, 11, 0xFFA9B9CD, false);
        text(canvas, CompanionCloud.stamp(syncedAt), 220, 90, 11, 0xFFEFF4FC, false);
        // A lastSync of 0 means no sync has ever committed, so the hint asks the user to pair and
        // sync first.
        text(canvas, syncedAt == 0 ? "綁定並同步後，才會確認RO物資。" :
            "已確認待領物資見下方總覽，向萵苣教練領取。", 14, 114, 10, 0xFFA9B9CD, false);
        canvas.restore();
    }
}
