/*
 * Draws expedition badge art onto a Canvas for nine badges. badge / 3 picks the field, which sets
 * the accent color, the dark fill and the symbol. badge % 3 picks the level: level 0 is a disc
 * with a thin ring, level 1 is a shield, and level 2 is a disc with a thick ring, an inner ring,
 * side wings and a top diamond. draw works in a 100-unit design space around (x, y). frame adds a
 * double border with corner diamonds around a tile for level-2 badges only.
 */
package tw.galdanex.ro.walk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class ExpeditionEmblem {

    /**
     * values must be x,y pairs: the first pair starts the path and each later pair adds a straight
     * edge before the path is closed.
     */
    private static void polygon(
            Canvas canvas,
            Paint paint,
            float... values
    ) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);

        for (int i = 2; i < values.length; i += 2) {
            path.lineTo(values[i], values[i + 1]);
        }

        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the symbol around the origin within about ±32 units. draw passes the field index into
     * field.
     */
    private static void symbol(
            Canvas canvas,
            int field,
            Paint paint,
            int color
    ) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // Field 0 is a pointed, stepped outline on a narrow stem; field 1 is a four-pointed star;
        // every other field is a circle at upper right above a two-peaked outline.
        if (field == 0) {
            polygon(
                    canvas,
                    paint,
                    0,
                    -29,
                    -22,
                    -4,
                    -11,
                    -4,
                    -29,
                    16,
                    -5,
                    16,
                    -5,
                    28,
                    5,
                    28,
                    5,
                    16,
                    29,
                    16,
                    11,
                    -4,
                    22,
                    -4
            );
        } else if (field == 1) {
            polygon(
                    canvas,
                    paint,
                    0,
                    -29,
                    7,
                    -8,
                    27,
                    0,
                    7,
                    8,
                    0,
                    29,
                    -7,
                    8,
                    -27,
                    0,
                    -7,
                    -8
            );

            // Field 1 punches a dark center dot over the star.
            paint.setColor(ExpeditionTheme.DARK[1]);
            canvas.drawCircle(0, 0, 6, paint);
        } else {
            canvas.drawCircle(15, -20, 8, paint);
            polygon(
                    canvas,
                    paint,
                    -31,
                    24,
                    -6,
                    -19,
                    7,
                    2,
                    16,
                    -8,
                    32,
                    24,
                    16,
                    24,
                    5,
                    14,
                    -6,
                    -3,
                    -20,
                    24
            );
        }
    }

    public static void draw(
            Canvas canvas,
            int badge,
            float x,
            float y,
            float size,
            boolean owned
    ) {
        // Indexes outside 0–8 draw nothing.
        if (badge < 0 || badge >= 9) {
            return;
        }

        // Badge 7, for example, gives field 2 and level 1, so a shield in field 2's colors.
        int field = badge / 3;
        int level = badge % 3;

        Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
        );

        // Unowned badges swap the ink and the accent for fixed greys, but keep the field's dark
        // fill.
        int ink = owned ? 0xFFF1E5C7 : 0xFF74858C;
        int accent = owned
                ? ExpeditionTheme.COLORS[field]
                : 0xFF51636D;

        canvas.save();
        canvas.translate(x, y);
        // Design units scale so that 100 units equal size; at size 50 the radius-41 disc becomes
        // 20.5 px.
        canvas.scale(size / 100f, size / 100f);

        // Level 1 is a shield: a bar along the top, a pentagon tapering to a point at y 45, and a
        // dark disc holding the symbol.
        if (level == 1) {
            paint.setColor(ink);
            paint.setStrokeWidth(3f);
            canvas.drawLine(-33, -47, 33, -47, paint);

            paint.setColor(accent);

            polygon(
                    canvas,
                    paint,
                    -29,
                    -44,
                    29,
                    -44,
                    29,
                    28,
                    0,
                    45,
                    -29,
                    28
            );

            paint.setColor(ExpeditionTheme.DARK[field]);
            canvas.drawCircle(0, -5, 24, paint);

            canvas.save();
            canvas.translate(0, -5);
            // At 0.6 scale the ±32-unit symbol spans about ±19, inside the radius-24 disc.
            canvas.scale(0.60f, 0.60f);
            symbol(canvas, field, paint, ink);
            canvas.restore();

            // The outer save still has to be balanced before this early return skips the final
            // restore.
            canvas.restore();
            return;
        }

        paint.setColor(ExpeditionTheme.DARK[field]);
        canvas.drawCircle(0, 0, 41, paint);

        // From here the paint strokes rings; the level-2 ring is 3 units wide and the level-0 ring
        // is 2.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accent);
        paint.setStrokeWidth(level == 2 ? 3f : 2f);
        canvas.drawCircle(0, 0, 43, paint);

        if (level == 2) {
            paint.setColor(ink);
            canvas.drawCircle(0, 0, 36, paint);
        }

        // The style is switched back to fill because the ring steps left it as stroke.
        paint.setStyle(Paint.Style.FILL);
        symbol(canvas, field, paint, ink);

        // Four wing ovals per side, at y 25, 11, −3 and −17, step outward 1.5 units each and tilt
        // ±35°.
        if (level == 2) {
            for (int i = 0; i < 4; i++) {
                float wingY = 25 - i * 14;

                paint.setColor(accent);

                canvas.save();
                canvas.translate(-41 - i * 1.5f, wingY);
                canvas.rotate(-35, 0, 0);
                canvas.drawOval(-3, -8, 3, 8, paint);
                canvas.restore();

                canvas.save();
                canvas.translate(41 + i * 1.5f, wingY);
                canvas.rotate(35, 0, 0);
                canvas.drawOval(-3, -8, 3, 8, paint);
                canvas.restore();
            }

            paint.setColor(ink);

            // A small diamond spanning y −54 to −42 sits above the outer ring.
            polygon(
                    canvas,
                    paint,
                    0,
                    -54,
                    4,
                    -48,
                    0,
                    -42,
                    -4,
                    -48
            );
        }

        canvas.restore();
    }

    /**
     * Works in the tile's own pixels with no scaling, and draws only for level-2 badges (2, 5 and
     * 8).
     */
    public static void frame(
            Canvas canvas,
            int badge,
            RectF tile
    ) {
        if (
                badge < 0 ||
                badge >= 9 ||
                badge % 3 != 2
        ) {
            return;
        }

        Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
        );

        paint.setColor(
                ExpeditionTheme.COLORS[badge / 3]
        );

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);

        // Two nested rounded borders, inset 5 and 10 from the tile, with corner radii of 16 and
        // 13.
        canvas.drawRoundRect(
                tile.left + 5,
                tile.top + 5,
                tile.right - 5,
                tile.bottom - 5,
                16,
                16,
                paint
        );

        paint.setStrokeWidth(1f);

        canvas.drawRoundRect(
                tile.left + 10,
                tile.top + 10,
                tile.right - 10,
                tile.bottom - 10,
                13,
                13,
                paint
        );

        // i % 2 picks the left or right side and i < 2 picks the top or bottom, so i = 0 to 3
        // places a 4-unit diamond 12 in from each corner: top-left, top-right, bottom-left, then
        // bottom-right.
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0
                    ? tile.left + 12
                    : tile.right - 12;

            float y = i < 2
                    ? tile.top + 12
                    : tile.bottom - 12;

            paint.setStyle(Paint.Style.FILL);

                polygon(
                        canvas,
                    paint,
                    x,
                    y - 4,
                    x + 4,
                    y,
                    x,
                    y + 4,
                    x - 4,
                    y
                );
        }
    }
}
