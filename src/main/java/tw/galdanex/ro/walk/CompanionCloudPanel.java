/*
 * A panel for backing up and restoring a collection through CompanionCloud, with an auto-backup
 * switch, a retry button and a status line. Backup, fetch, retry and restore jobs all go through
 * run. It refuses a new job while one is in flight, runs it on one background thread and posts the
 * outcome back to the UI thread. Restoring takes two steps: fetch returns a result that preview
 * summarises for confirmation, and confirming runs restore and then recreates the activity. The
 * owner calls refresh to update the status and start due auto-backups, and close to stop the
 * worker.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionCloudPanel extends LinearLayout {
    /**
     * Backup, retry and restore jobs return null; fetch returns the result that preview needs.
     */
    private interface Job { JSONObject run() throws Exception; }

    private final Activity activity;
    private final CompanionCloud cloud;
    private final boolean paired;
    /**
     * A single worker thread runs jobs one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TextView status;
    /**
     * Set by run and cleared in the UI-thread callback, so it stays true from submission until the
     * outcome is posted.
     */
    private boolean busy;
    /**
     * Holds the last failure message; refresh shows it in place of cloud.status() until the next
     * run clears it.
     */
    private String lastError = "";

    public CompanionCloudPanel(Activity activity, CompanionCloud cloud, boolean paired) {
        super(activity); this.activity = activity; this.cloud = cloud; this.paired = paired;
        setOrientation(VERTICAL); addView(text("收藏與旅程備份", 19));
        status = text("", 13); addView(status);
        Switch auto = new Switch(activity); auto.setText("自動備份收藏（約每小時檢查變更）");
        auto.setTextColor(0xffc0f553); auto.setTextSize(12); auto.setChecked(cloud.auto());
        // The switch only records the preference; the backup itself is started by refresh once
        // cloud.due() reports one.
        auto.setOnCheckedChangeListener((buttonView, checked) -> cloud.auto(checked)); addView(auto);
        Button backup = button("備份目前收藏"); backup.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("備份目前收藏")
                .setMessage("將衣櫥、寵物、職業、徽章、旅程進度與最近20次專心運動紀錄存到帳號備份。若雲端已有備份，將更新為目前這份；最近5個雲端版本會保留。照片、RO物資與驗證資料不會上傳。APP收穫收據會一併保存，避免恢復後重複領取。")
                .setPositiveButton("確認備份", (dialog, which) -> run(() -> { cloud.backup(true); return null; }, false))
                .setNegativeButton("取消", null).show());
        addView(backup);
        // The label follows the constructor flag, but the click checks cloud.paired() live, so the
        // label can lag behind a later pairing.
        Button restore = button(paired ? "查看並恢復帳號備份" : "使用遊戲綁定碼恢復收藏");
        restore.setOnClickListener(view -> {
            // Paired accounts fetch with null; otherwise the trimmed digits typed by the user are
            // passed to fetch. Both paths open preview.
            if (cloud.paired()) run(() -> cloud.fetch(null), true); else {
                EditText input = new EditText(activity); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setHint("向萵苣教練取得新的8位數綁定碼");
                new AlertDialog.Builder(activity).setTitle("驗證收藏所屬帳號")
                        .setMessage("使用新碼恢復APP收藏；這不會搬移RO領獎裝置綁定。")
                        .setView(input).setPositiveButton("查詢備份", (dialog, which) -> run(() -> cloud.fetch(input.getText().toString().trim()), true))
                        .setNegativeButton("取消", null).show();
            }
        });
        addView(restore);
        Button retry = button("重試未完成的恢復");
        retry.setOnClickListener(view -> run(() -> { cloud.retryRestore(); return null; }, false));
        // Added only if a restore is pending when the panel is built; it is not added or removed
        // later.
        if (cloud.pending()) addView(retry);
        addView(text("恢復會合併服飾及徽章，採用雲端寵物與穿搭。請在換機前先確認備份成功；RO綁定仍按教練既有規則處理。", 12));
        refresh();
    }
    private Button button(String value) { Button b = new Button(activity); b.setText(value); b.setTextSize(13); b.setAllCaps(false); return b; }
    private TextView text(String value, int size) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(0xffa9b9cd); t.setPadding(0,8,0,8); return t; }
    /**
     * Status precedence is the busy message, then lastError, then cloud.status().
     */
    public void refresh() { status.setText(busy ? "正在處理收藏備份…" : lastError.isEmpty() ? cloud.status() : lastError); if (!busy && cloud.due()) run(() -> { cloud.backup(false); return null; }, false); }
    private void run(Job job, boolean preview) {
        if (busy) return; lastError = ""; busy = true; status.setText("正在處理收藏備份…");
        executor.execute(() -> {
            // busy is cleared even when the activity is destroyed, so the flag never stays set
            // after a job ends.
            try { JSONObject result = job.run(); activity.runOnUiThread(() -> { busy = false; if (activity.isDestroyed()) return;
                status.setText(cloud.status()); if (preview) preview(result); else if (!cloud.pending() && result == null) status.setText(cloud.status()); });
            } catch (Exception exception) { activity.runOnUiThread(() -> { busy = false; lastError = exception.getMessage() != null ? exception.getMessage() : exception.toString(); if (!activity.isDestroyed()) status.setText(lastError); }); }
        });
    }
    private void preview(JSONObject result) {
        JSONObject payload = result.optJSONObject("payload");
        if (payload == null) { new AlertDialog.Builder(activity).setMessage("這個帳號尚無收藏備份。").setPositiveButton("確定", null).show(); return; }
        // A missing key or failed decode anywhere below lands in the catch, which shows an update
        // prompt instead of the dialog.
        try {
            // Counts only entries above zero; counts [0, 3, 1] gives 2 items.
            JSONArray counts = payload.getJSONObject("wardrobe").getJSONArray("counts"); int items = 0;
            for (int i = 0; i < counts.length(); i++) if (counts.getLong(i) > 0) items++;
            WalkingAchievements achievements = AchievementStore.decode(payload.getJSONObject("achievements"));
            JSONObject petState = payload.getJSONObject("pet"); String petText = petState.optString("name", "未領養");
            // Only version 2 pet states carry a collection; other versions show the stored name,
            // or 未領養 if it is absent.
            if (petState.optInt("version") == 2) {
                PetCollection pets = PetCollection.decode(petState.getJSONObject("collection"));
                petText = pets.owned() + "位夥伴、" + pets.eggs.size() + "顆蛋、" + pets.fragments() + "片蛋殼碎片";
            }
            // updated is in seconds and stamp takes milliseconds, so 1700000000 becomes
            // 1700000000000.
            String detail = "備份時間：" + CompanionCloud.stamp(result.getLong("updated") * 1000L) + "\n服飾：" + items + "款\n徽章："
                    + achievements.count() + "枚\n寵物：" + petText
                    + "\n\n本機服飾、徽章、寵物收藏與進化解鎖會合併保留；已孵化的蛋不會重複領取。穿搭使用這份備份。";
            JSONObject appearance = payload.optJSONObject("appearance");
            if (appearance != null && appearance.optJSONObject("jobs") != null) {
                JobModel jobs = JobModel.decode(appearance.getJSONObject("jobs")); int unlocked = 0;
                // Starts at index 1, so slot 0 is never counted as a job change.
                for (int index = 1; index < JobModel.COUNT; index++) if (jobs.unlocked[index]) unlocked++;
                detail += "\n職業：" + JobModel.NAMES[jobs.visual()] + " · 已轉職 " + unlocked + " 種 · "
                        + "鍊成機會 " + jobs.forgeAvailable();
            }
            if (payload.optJSONObject("journey") != null) {
                ExpeditionModel journey = JourneyBackup.validate(payload.getJSONObject("journey"));
                detail += "\n旅程：" + ExpeditionModel.ROUTES[journey.route] + " · " + journey.progress
                        + " / 6,000 步\n已完成 " + journey.completed + " 趟 · 運動紀錄 "
                        + journey.sessions.size() + " 次"
                        + "\n旅程採進度較多的一份，不相加；運動紀錄合併保留最近20次。舊手機未結束的運動會收存，不會在新手機繼續倒數。";
            } else detail += "\n此為舊版備份，未包含旅程；本機旅程會保留。";
            new AlertDialog.Builder(activity).setTitle("確認恢復收藏與旅程").setMessage(detail)
                    .setPositiveButton("恢復", (dialog, which) -> run(() -> {
                        // restore runs on the worker, then the recreate is posted to the UI thread
                        // so every view reloads from the restored data.
                        cloud.restore(result); activity.runOnUiThread(() -> { if (!activity.isDestroyed()) activity.recreate(); }); return null; }, false))
                    .setNegativeButton("取消", null).show();
        } catch (Exception exception) { status.setText("備份格式暫時無法載入，請先更新APP。"); }
    }
    /**
     * After shutdown the worker can still finish the current job, but it accepts no new ones.
     */
    public void close() { executor.shutdown(); }
}
