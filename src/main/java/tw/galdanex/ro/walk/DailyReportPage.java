/*
 * Builds a full-screen dialog around a daily card for one date, covering steps, equipped outfit,
 * pet and achievements earned that day, and lets the user set a nickname, a pose and an optional
 * cropped photo. Picking a photo and saving on older Android versions go through activity results,
 * so the host activity must pass its results to result() with the PICK_PHOTO and SAVE_PNG request
 * codes. Decoding, caching and copying run one at a time on a background executor, and their
 * outcomes are posted back to the main looper before any view or toast is touched. Export renders
 * the card, writes a PNG into the cache and opens a preview whose save and share actions reuse
 * that file, which is remembered in exported.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen front end for the daily-card assembly and export workflow. */
public final class DailyReportPage {
    /**
     * Request codes the host must route back into result(): one for the photo picker, one for the
     * save-location picker.
     */
    public static final int PICK_PHOTO = 606;
    public static final int SAVE_PNG = 607;

    private final Activity activity;
    private final AchievementStore achievements;
    private final WardrobeStore wardrobe;
    private final PetStore pet;
    /**
     * A single thread runs decode, cache-write and copy jobs one at a time in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background jobs post here because views, the card and toasts may only be touched on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    /**
     * Replaced on every show(), so a photo that finishes decoding later lands on whichever card is
     * current.
     */
    private DailyCardView card;
    /**
     * Cached PNG from the last export; the SAVE_PNG result copies it, so it must be set before
     * that picker returns.
     */
    private File exported;
    /**
     * Blocks a second export while one is running; it is cleared only on the main thread.
     */
    private boolean exporting;

    public DailyReportPage(Activity activity, AchievementStore achievements,
                           WardrobeStore wardrobe, PetStore pet) {
        this.activity = activity;
        this.achievements = achievements;
        this.wardrobe = wardrobe;
        this.pet = pet;
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding, e.g. dp(10) at
     * density 2.75 gives 27.5, rounded to 28.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private Button button(String text) {
        Button value = new Button(activity);
        value.setText(text);
        value.setAllCaps(false);
        value.setTextSize(13f);
        return value;
    }

    private TextView text(String message) {
        TextView value = new TextView(activity);
        value.setText(message);
        value.setTextColor(0xffd5e2ee);
        value.setTextSize(12f);
        value.setPadding(0, dp(8), 0, dp(8));
        return value;
    }

    private void add(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Pads the root by the system-bar insets on top of the base padding, so content stays clear of
     * the bars while the window fills the screen; the layout is set after show() so it applies to
     * the window actually shown.
     */
    private void fullscreen(Dialog value, View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(10) + insets.getSystemWindowInsetLeft(),
                    dp(10) + insets.getSystemWindowInsetTop(),
                    dp(10) + insets.getSystemWindowInsetRight(),
                    dp(12) + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        value.setContentView(root);
        value.show();
        value.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void show() {
        show(AchievementStore.today());
    }

    /**
     * Any page already open is dismissed first, so only one card dialog exists at a time.
     */
    public void show(String date) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Parsed only to check the date: a malformed string throws here before any view is built.
        LocalDate.parse(date);
        // A day with no record shows 0 steps; with no pet store the species is -1 and the pet
        // display fields are left unset.
        long steps = achievements.model.days.getOrDefault(date, 0L);
        int petType = pet == null ? -1 : pet.snapshot().species;
        card = new DailyCardView(activity, date, steps, wardrobe.equipped,
                petType, achievements.model.earnedOn(date));
        if (pet != null) {
            card.petMob = pet.displayMob();
            card.petStage = pet.displayStage();
        }
        card.nickname = activity.getSharedPreferences("daily_card_v1", Activity.MODE_PRIVATE)
                .getString("nickname", "冒險家");
        dialog = new Dialog(activity);
        LinearLayout root = column();
        root.setPadding(dp(10), dp(10), dp(10), dp(12));
        root.setBackgroundColor(0xff0c1424);
        LinearLayout header = new LinearLayout(activity);
        Button close = button("關閉");
        Button achievementsButton = button("成就徽章冊");
        // Zero width with equal weight splits the header evenly between the two buttons.
        header.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(achievementsButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        close.setOnClickListener(view -> dialog.dismiss());
        achievementsButton.setOnClickListener(view ->
                new AchievementBook(activity, achievements).show());
        add(root, header);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area take whatever space is left, keeping the
        // generate button, added to root rather than body, pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        add(body, card);
        add(body, text("步數依台灣日期的已記錄健康小計。回顧紀念卡沿用目前APP穿搭與寵物，照片不會傳至RO。"));
        Button name = button("設定紀念卡暱稱");
        name.setOnClickListener(view -> {
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setText(card.nickname);
            // The nickname is capped at 12 characters; after trimming it may be empty, and it is
            // stored as entered.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            new AlertDialog.Builder(activity).setTitle("紀念卡暱稱").setView(input)
                    .setPositiveButton("確定", (ignored, which) -> {
                        card.nickname = input.getText().toString().trim();
                        activity.getSharedPreferences("daily_card_v1", Activity.MODE_PRIVATE)
                                .edit().putString("nickname", card.nickname).apply();
                        card.invalidate();
                    }).setNegativeButton("取消", null).show();
        });
        add(body, name);
        Spinner pose = new Spinner(activity);
        pose.setBackgroundColor(0xffedf3e8);
        pose.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"人物姿勢：站立", "人物姿勢：戰鬥待機", "人物姿勢：攻擊"}));
        // The spinner position is used directly as the pose index, so the three labels must stay
        // in the card's pose order.
        pose.setSelection(card.pose);
        pose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                card.pose = position;
                card.invalidate();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        add(body, pose);
        Button pick = button("選擇紀念照片／更換照片");
        pick.setOnClickListener(view -> {
            // The chosen image comes back through result() with PICK_PHOTO; a failure to start the
            // picker only shows a toast.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            try { activity.startActivityForResult(intent, PICK_PHOTO); }
            catch (Exception failed) { toast("無法開啟照片選擇器。"); }
        });
        add(body, pick);
        Button crop = button("調整照片位置與大小");
        crop.setOnClickListener(view -> {
            if (card.photo == null) toast("請先選擇一張紀念照片。");
            else crop();
        });
        add(body, crop);
        Button remove = button("不放照片，恢復山景插畫");
        // Dropping the photo makes the card draw without one; no file or bitmap is released here.
        remove.setOnClickListener(view -> { card.photo = null; card.invalidate(); });
        add(body, remove);
        Button generate = button("產生完整圖片，預覽後儲存／分享");
        generate.setOnClickListener(view -> export());
        add(root, generate);
        fullscreen(dialog, root);
    }

    /**
     * Edits the card's Photo object in place, so dragging and zooming take effect at once and
     * there is no undo; both the confirm button and dismissal only redraw the card.
     */
    private void crop() {
        DailyCardView.Photo photo = card.photo;
        if (photo == null) return;
        LinearLayout panel = column();
        panel.setPadding(dp(14), dp(8), dp(14), dp(8));
        DailyCardView.CropView view = new DailyCardView.CropView(activity, photo);
        panel.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(330)));
        SeekBar zoom = new SeekBar(activity);
        zoom.setMax(200);
        // Progress 0..200 maps to zoom 1.0..3.0, e.g. zoom 1.5 gives progress 50 and back again.
        zoom.setProgress(Math.round((photo.zoom - 1f) * 100f));
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                photo.zoom = 1f + progress / 100f;
                view.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        panel.addView(zoom);
        new AlertDialog.Builder(activity).setTitle("拖曳照片移動，下方調整縮放").setView(panel)
                .setPositiveButton("完成", (dialog, which) -> card.invalidate())
                .setOnDismissListener(ignored -> card.invalidate()).show();
    }

    public void result(int request, int result, Intent data) {
        // Cancelled pickers and empty results are ignored for both request codes.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_PHOTO) {
            io.execute(() -> {
                try {
                    final Bitmap value;
                    // On API 28 and later the decoder shrinks the longer side to at most 1600
                    // pixels and never enlarges, e.g. 4000x3000 gives scale 0.4 and 1600x1200; the
                    // software allocator keeps the pixels in ordinary memory rather than in a
                    // hardware bitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        value = ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                                activity.getContentResolver(), uri), (decoder, info, src) -> {
                            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                            float scale = Math.min(1f, 1600f / Math.max(width, height));
                            decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                                    Math.max(1, Math.round(height * scale)));
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        });
                    } else {
                        // The older path reads only the size first, then doubles the sample size
                        // until the longer side fits 1600, e.g. 4000 becomes 2000 at 2 and 1000 at
                        // 4; the stream is opened twice because the first pass consumes it.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                            BitmapFactory.decodeStream(input, null, bounds);
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        int max = Math.max(bounds.outWidth, bounds.outHeight);
                        while (max / options.inSampleSize > 1600) options.inSampleSize *= 2;
                        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                            value = BitmapFactory.decodeStream(input, null, options);
                        }
                    }
                    // A null decode is treated like any other failure, and running out of memory
                    // is caught too, so a huge image only produces a toast.
                    if (value == null) throw new IOException();
                    main.post(() -> {
                        // The activity may have died or the page may never have been shown by the
                        // time decoding ends; otherwise the photo is attached and the crop dialog
                        // opens at once.
                        if (activity.isDestroyed() || card == null) return;
                        card.photo = new DailyCardView.Photo(value);
                        card.invalidate();
                        crop();
                    });
                } catch (Exception | OutOfMemoryError exception) {
                    main.post(() -> toast("照片無法讀取，請換一張較小的圖片。"));
                }
            });
        } else if (request == SAVE_PNG && exported != null) {
            // Captured before the job runs, so a later export replacing exported does not change
            // which file this copy reads.
            File source = exported;
            io.execute(() -> {
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                    copy(input, output);
                    main.post(() -> toast("已儲存完整紀念卡。"));
                } catch (Exception failed) {
                    main.post(() -> toast("未能儲存圖片，請重新選擇位置。"));
                }
            });
        }
    }

    private void export() {
        // The card is rendered on the UI thread; only the file write moves to the background, and
        // the flag stays set until that write finishes or fails.
        if (exporting) return;
        exporting = true;
        final Bitmap value;
        try { value = card.export(); }
        catch (RuntimeException | OutOfMemoryError failure) {
            exporting = false; toast("圖片暫時無法產生，請稍後重試。"); return;
        }
        io.execute(() -> {
            try {
                File directory = new File(activity.getCacheDir(), "dailycards");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                // Drop cached cards older than a week.
                File[] old = directory.listFiles();
                // Cached cards last modified more than a week ago are deleted before the new one
                // is written, so the cache folder does not keep growing.
                if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > DateUtils.WEEK_IN_MILLIS) file.delete();
                File file = new File(directory, "card_" + System.currentTimeMillis() + ".png");
                try (OutputStream output = new FileOutputStream(file)) {
                    if (!value.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                }
                // The flag is cleared before the destroyed check so that a later page can export
                // again; on success the bitmap is kept for the preview.
                main.post(() -> { exporting = false; if (activity.isDestroyed()) return; exported = file; preview(value, file); });
            } catch (Exception failed) {
                // On failure the bitmap is recycled at once, since no preview will show it.
                value.recycle();
                main.post(() -> { exporting = false; toast("無法產生分享圖片，請確認手機可用空間。"); });
            }
        });
    }

    private void preview(Bitmap value, File file) {
        Dialog preview = new Dialog(activity);
        LinearLayout root = column();
        root.setBackgroundColor(0xff0c1424);
        root.setPadding(dp(10), dp(10), dp(10), dp(10));
        ScrollView scroll = new ScrollView(activity);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(value); image.setAdjustViewBounds(true);
        scroll.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button save = button("儲存完整圖片"); save.setOnClickListener(view -> save(file)); add(root, save);
        Button share = button("分享至其他APP"); share.setOnClickListener(view -> {
            // The content URI names only the file under the cards path; the read grant flag and
            // clip data let the chosen app open it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".dailycards/cards/" + file.getName());
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("山境健行紀念卡", uri));
            try { activity.startActivity(Intent.createChooser(intent, "分享今日冒險紀念卡")); }
            catch (Exception failed) { toast("無法開啟分享，請先儲存圖片。"); }
        }); add(root, share);
        Button back = button("返回編輯"); back.setOnClickListener(view -> preview.dismiss()); add(root, back);
        fullscreen(preview, root);
    }

    /**
     * Below Android 10 the user picks a location and the copy happens later in result(); from 10
     * on the file is written straight to the shared Pictures collection.
     */
    private void save(File export) {
        exported = export;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png").putExtra(Intent.EXTRA_TITLE, "山境健行_" + card.day + ".png");
            activity.startActivityForResult(intent, SAVE_PNG); return;
        }
        io.execute(() -> {
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "山境健行_" + System.currentTimeMillis() + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GaldanexWalk");
                // IS_PENDING set to 1 keeps the entry hidden from other apps until the copy ends
                // and it is set back to 0; if anything fails, the half-written row is deleted.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException();
                try (InputStream input = new FileInputStream(export); OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                    copy(input, output);
                }
                ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                activity.getContentResolver().update(uri, done, null, null);
                main.post(() -> toast("已儲存至相簿 Pictures／GaldanexWalk。"));
            } catch (Exception failed) {
                if (uri != null) activity.getContentResolver().delete(uri, null, null);
                main.post(() -> toast("無法儲存圖片，請稍後重試。"));
            }
        });
    }

    /**
     * A null stream from the resolver is reported as an IOException so that callers show their
     * error toast; data is copied in 32 KiB chunks until end of stream.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) throw new IOException();
        byte[] buffer = new byte[32 * 1024]; int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    /**
     * Skipped once the activity is destroyed, since background results can arrive after the screen
     * is gone.
     */
    private void toast(String message) { if (!activity.isDestroyed()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
