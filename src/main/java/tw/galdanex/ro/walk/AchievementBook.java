/*
 * Shows the walking badge book as a full-screen dialog built from `store.model`. The dialog has a
 * header with the collected count out of 24, any store error, a three-slot showcase, four headed
 * groups of six badges laid out as two rows of three, and a footer note. `show()` creates the
 * dialog and the shared `body` column, and `render()` fills `body`. `render()` runs again after
 * any showcase change, so the book always rebuilds from the store's current model. Tapping a card
 * opens `detail()`, whose button calls `store.select`; when that is refused without an error,
 * `replace()` offers a slot to overwrite through `store.replace`.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class AchievementBook {
  /**
   * Colors are ARGB ints with full alpha: INK for main text, LIME for owned or highlighted text,
   * MUTED for secondary text.
   */
  private static final int INK = 0xFFEFF4FC;
  private static final int LIME = 0xFFC0F553;
  private static final int MUTED = 0xFFA9B9CD;
  private final Activity activity;
  private final AchievementStore store;
  private final CharacterArt art;
  /**
   * Both fields are set only by `show()`, and `render`, `add` and the close button use them, so
   * `show()` must run before any of them.
   */
  private Dialog dialog;
  private LinearLayout body;

  public AchievementBook(Activity activity, AchievementStore store) {
    this.activity = activity;
    this.store = store;
    art = new CharacterArt(activity);
  }

  /**
   * Converts density-independent pixels with rounding; at a density of 2.75, dp(12) is 33 pixels.
   */
  private int dp(int dp) {
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private GradientDrawable background() {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0xFF1C293D);
    shape.setCornerRadius(dp(14));
    shape.setStroke(dp(1), 0xFF35475C);
    return shape;
  }

  /**
   * Every top-level section goes through here, so each spans the full width with a 12dp gap above
   * it.
   */
  private void add(View view) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(12);
    body.addView(view, params);
  }

  public void show() {
    // Without a store there is no model to draw, so no dialog is created.
    if (store == null) return;
    dialog = new Dialog(activity);
    ScrollView scroll = new ScrollView(activity);
    body = column();
    body.setPadding(dp(16), dp(12), dp(16), dp(24));
    body.setBackgroundColor(0xFF0C1424);
    scroll.addView(body);
    // The listener swaps the fixed padding for the same base values plus the system window insets,
    // so content clears the status and navigation bars.
    body.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(dp(16) + insets.getSystemWindowInsetLeft(),
          dp(12) + insets.getSystemWindowInsetTop(),
          dp(16) + insets.getSystemWindowInsetRight(),
          dp(24) + insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    render();
    dialog.setContentView(scroll);
    dialog.show();
    // Window sizing is applied after `show()` so the dialog covers the whole screen.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  private void render() {
    // Clearing is needed because `render` is called again after select or replace; otherwise a
    // second copy of every section would be appended.
    body.removeAllViews();
    WalkingAchievements model = store.model;
    LinearLayout top = new LinearLayout(activity);
    TextView title = text("成就徽章冊", 24, INK);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button close = new Button(activity);
    close.setText("關閉");
    close.setOnClickListener(v -> dialog.dismiss());
    top.addView(close);
    add(top);
    // The fixed 24 matches the four groups of six cards drawn below.
    add(text("已收藏 " + model.count() + " / 24 枚 · 永久榮譽收藏", 14, LIME));
    if (!store.error.isEmpty()) add(text(store.error, 13, 0xFFFFBC9D));
    add(text("我的展示欄 · 點選徽章可加入或移除，最多3枚", 13, MUTED));
    LinearLayout showcase = new LinearLayout(activity);
    // Each showcase slot holds a badge id, and a negative value marks an empty slot, which gets a
    // placeholder with the same 120dp height as a showcase card.
    for (int slot = 0; slot < 3; slot++) {
      int id = model.showcase[slot];
      if (id >= 0) cell(showcase, id, false);
      else {
        TextView empty = text("＋\n選擇徽章", 12, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setBackground(background());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(120), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        showcase.addView(empty, params);
      }
    }
    add(showcase);
    String[] groups = {"單日步數", "累計里程", "連續萬步", "每月里程"};
    for (int group = 0; group < 4; group++) {
      TextView heading = text(groups[group], 19, INK);
      heading.setTypeface(null, android.graphics.Typeface.BOLD);
      add(heading);
      for (int row = 0; row < 2; row++) {
        LinearLayout grid = new LinearLayout(activity);
        // Ids follow group*6 + row*3 + column, so group 2, row 1, column 0 gives id 15, and the
        // groups cover ids 0–5, 6–11, 12–17 and 18–23.
        for (int column = 0; column < 3; column++) cell(grid, group * 6 + row * 3 + column, true);
        add(grid);
      }
    }
    add(text("台灣時間每日、每月結算。單日與每月徽章能再次達成；中斷不收回已取得徽章。"
        + "缺少歷史日期會顯示待確認，不會假算今天取得。徽章不影響RO獎勵。", 12, MUTED));
  }

  /**
   * Builds one badge card. With `progress` false (showcase) it is 120dp tall with no progress
   * line; with `progress` true (grid) it is 148dp tall to fit one.
   */
  private void cell(LinearLayout grid, int id, boolean progress) {
    WalkingAchievements model = store.model;
    LinearLayout card = column();
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(5), dp(8), dp(5), dp(8));
    card.setBackground(background());
    ImageView image = new ImageView(activity);
    image.setImageBitmap(art.image(WalkingAchievements.resource(id)));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Badges not owned are shown desaturated and faded to 28% opacity.
    if (!model.owned(id)) {
      ColorMatrix gray = new ColorMatrix();
      gray.setSaturation(0);
      image.setColorFilter(new ColorMatrixColorFilter(gray));
      image.setAlpha(.28f);
    }
    image.setContentDescription(WalkingAchievements.NAMES[id]);
    card.addView(image, new LinearLayout.LayoutParams(dp(68), dp(68)));
    TextView name = text(WalkingAchievements.NAMES[id], 12, model.owned(id) ? INK : MUTED);
    name.setGravity(Gravity.CENTER);
    card.addView(name);
    TextView status = text(model.owned(id) ? "已取得" : "未取得", 10,
        model.owned(id) ? LIME : MUTED);
    status.setGravity(Gravity.CENTER);
    card.addView(status);
    if (progress) {
      // Progress is capped at the target, so progress 12 against a target of 10 reads "10 / 10".
      TextView value = text(WalkingAchievements.number(Math.min(WalkingAchievements.TARGETS[id],
          model.progress(id, AchievementStore.today())))
          + " / " + WalkingAchievements.number(WalkingAchievements.TARGETS[id]), 9, MUTED);
      value.setGravity(Gravity.CENTER);
      card.addView(value);
    }
    // The id captured here decides which badge the detail dialog describes.
    card.setOnClickListener(v -> detail(id));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        0, dp(progress ? 148 : 120), 1);
    params.setMargins(dp(3), 0, dp(3), 0);
    grid.addView(card, params);
  }

  private void detail(int id) {
    WalkingAchievements model = store.model;
    LinearLayout layout = column();
    layout.setPadding(dp(22), dp(8), dp(22), dp(8));
    ImageView image = new ImageView(activity);
    image.setImageBitmap(art.image(WalkingAchievements.resource(id)));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setBackgroundColor(0xFF192D3F);
    if (!model.owned(id)) image.setAlpha(.3f);
    layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
    TextView info = text("", 14, 0xFF243B39);
    // An owned badge with no recorded dates shows a pending-date note in place of a first date.
    String firstDate = model.dates.get(id).isEmpty() ? "日期待確認（既有累計進度）"
        : model.dates.get(id).first();
    // The text is the badge condition, then either the first date for an owned badge or progress
    // that, unlike the card, is not capped at the target.
    String message = WalkingAchievements.condition(id) + "\n\n"
        + (model.owned(id) ? "首次取得：" + firstDate
        : "進度：" + WalkingAchievements.number(model.progress(id, AchievementStore.today()))
        + " / " + WalkingAchievements.number(WalkingAchievements.TARGETS[id]));
    if (model.owned(id) && !model.dates.get(id).isEmpty()) {
      message += "\n最近達成：" + model.dates.get(id).last();
      // Only the first group (ids below 6) and the last group (ids 18 and up) add a count of
      // achieving days or months.
      if (id < 6 || id >= 18) {
        message += "\n達成" + (id < 6 ? "日數" : "月份") + "：" + model.dates.get(id).size();
      }
    }
    // The third group (ids 12–17) gets a note about counting only confirmed dates.
    if (id >= 12 && id < 18) message += "\n依已確認日期計算；資料缺漏時不猜測連續天數。";
    info.setText(message);
    layout.addView(info);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(WalkingAchievements.NAMES[id])
        .setView(layout)
        .setNegativeButton("返回", null);
    // Only owned badges get the showcase button, and its label depends on whether the id is
    // already in a slot.
    if (model.owned(id)) {
      builder.setPositiveButton(contains(model.showcase, id) ? "移出展示欄" : "放入展示欄",
          (d, which) -> {
            if (!store.select(id)) {
              if (!store.error.isEmpty()) {
                Toast.makeText(activity, store.error, Toast.LENGTH_LONG).show();
              } else {
                // Showcase is full: let the user pick a slot to replace.
                replace(id);
              }
            }
            // This runs on every path, including right after the replace picker opens; the
            // picker's own callback renders again once a slot is chosen.
            render();
          });
    }
    builder.show();
  }

  private boolean contains(int[] items, int id) {
    for (int item : items) if (item == id) return true;
    return false;
  }

  /**
   * Builds one "replace" label per slot from the ids currently in the three showcase slots; the
   * item index chosen in the picker is passed straight on as the slot.
   */
  private void replace(int id) {
    String[] options = new String[3];
    for (int slot = 0; slot < 3; slot++) {
      options[slot] = "替換：" + WalkingAchievements.NAMES[store.model.showcase[slot]];
    }
    new AlertDialog.Builder(activity)
        .setTitle("展示欄已滿，選擇替換位置")
        .setItems(options, (d, slot) -> {
          // `store.replace` returns false for an unowned or already shown id; the book is
          // re-rendered either way.
          store.replace(slot, id);
          render();
        })
        .setNegativeButton("取消", null)
        .show();
  }
}
