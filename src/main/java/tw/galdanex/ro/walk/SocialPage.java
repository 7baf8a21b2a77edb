/*
 * Shows the social screen as a sheet with four tabs (expedition, friends, records, collections),
 * rebuilt by render() from client.snapshot() each time. Each server action goes through request():
 * it runs client.action on the io executor, optionally after a SyncClient sync, then posts back to
 * the main thread to clear busy, run the changed callback and redraw. The busy flag drops
 * overlapping requests and disables buttons drawn while one is running. A squad card can be
 * exported to a cached PNG, then previewed, shared or saved. On Android versions below Q, saving
 * uses a document picker, so the host activity must pass its result to result() using request code
 * SAVE; it must also pass pause and resume through to the card animation.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// 旅伴與小隊頁：遠征、旅伴、紀錄、收藏四個分頁，以及紀念卡匯出與儲存。
public final class SocialPage {
    private final Activity activity;
    private final WalkStore core;
    private final SocialClient client;
    private final WardrobeStore wardrobe;
    private final PetStore pet;
    private final JobStore jobs;
    private final ExecutorService io;
    private final Runnable changed;
    /**
     * Handler on the main looper; background work posts its results through it so that views and
     * fields such as busy are only changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Sheet currently on screen, or null after close(); request() and updated() redraw only when
     * it is non-null and showing.
     */
    private Dialog dialog;
    /**
     * Container that render() empties and refills; it stays null until the first show(), and
     * render() returns early in that case.
     */
    private LinearLayout body;
    /**
     * Selected tab: 0 expedition (also the fallback branch in render), 1 friends, 2 records, 3
     * collections.
     */
    private int page;
    /**
     * True while a request is running; it blocks new requests and disables every button built by
     * button() during that time.
     */
    private boolean busy;
    /**
     * Message shown under the tabs; request() sets it before and after each action, and updated()
     * copies it from client.message.
     */
    private String status = "";
    /**
     * SquadCard currently placed in body; it is stopped before body is cleared or the sheet is
     * dismissed so its animation does not keep running.
     */
    private SquadCard card;
    /**
     * Request code for the document picker started in save(); result() ignores any other code.
     */
    public static final int SAVE = 6713;
    /**
     * Last PNG written by export(); save() sets it again and result() copies from it after the
     * picker returns.
     */
    private File exported;
    /**
     * Prevents a second export while the first bitmap is still being written on the io executor.
     */
    private boolean exporting;
    /**
     * Opens the camp screen; it receives null from the camp button on the squad tab and a friend's
     * code from that friend's visit button. When it is unset, both buttons are hidden.
     */
    private Consumer<String> campOpen;

    public void setCampOpen(Consumer<String> value) { campOpen = value; }
    /**
     * Only stores its collaborators; no views exist until open() is called.
     */
    public SocialPage(Activity activity, WalkStore core, SocialClient client,
            WardrobeStore wardrobe, PetStore pet, JobStore jobs,
            ExecutorService io, Runnable changed) {
        this.activity = activity;
        this.core = core;
        this.client = client;
        this.wardrobe = wardrobe;
        this.pet = pet;
        this.jobs = jobs;
        this.io = io;
        this.changed = changed;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private int dp(int value) { return AdventureUi.dp(activity, value); }

    /**
     * Appends a view to body at full width with a 10dp top gap; it assumes show() has already
     * created body.
     */
    private void add(View view) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        body.addView(view, params);
    }

    /**
     * Passes size >= 18 as the last flag, so headings (sizes 20 to 25) get it and body text (sizes
     * 11 to 16) does not.
     */
    private void text(String value, int size, int color) {
        add(AdventureUi.text(activity, value, size, color, size >= 18));
    }

    private void button(String label, boolean primary, Runnable action) {
        Button button = AdventureUi.button(activity, label, primary);
        // Enabled state is fixed when the button is built; request() redraws when busy changes, so
        // the buttons follow it.
        button.setEnabled(!busy);
        button.setOnClickListener(view -> action.run());
        add(button);
    }

    /**
     * JSONObject.put can throw a JSONException, for example on a NaN number; in that case an empty
     * object is returned and the request goes out without the key.
     */
    private JSONObject data(String key, Object value) {
        try { return new JSONObject().put(key, value); }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Starts on the expedition tab and draws the cached snapshot at once, then asks for fresh
     * state without a step sync.
     */
    public void open() {
        page = 0;
        show();
        request("state", null, false);
    }

    /**
     * Stops the card first so its animation ends with the sheet; body is kept, but a null dialog
     * stops later redraws.
     */
    public void close() {
        if (card != null) card.stop();
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public void pause() { if (card != null) card.pause(); }

    public void resume() { if (card != null) card.resume(); }

    private void show() {
        // Dismisses any earlier sheet so only one exists, then builds a new body for the new
        // sheet.
        close();
        body = column();
        dialog = AdventureUi.sheet(activity, "旅伴與小隊", body);
        // Covers dismissal by back press or swipe, which skips close(), so the card animation
        // still stops.
        dialog.setOnDismissListener(value -> {
            if (card != null) card.stop();
        });
        render();
    }

    /**
     * Runs one server action in the background; a call made while busy is dropped, not queued.
     * When sync is true, SyncClient.sync() runs first so that new steps are uploaded before the
     * action; if the sync throws, the action does not run.
     */
    private void request(String action, JSONObject payload, boolean sync) {
        if (busy) return;
        busy = true;
        status = "正在整理小隊成果…";
        // Redraws right away so the progress status and the disabled buttons appear before the
        // network call.
        if (dialog != null && dialog.isShowing()) render();
        io.execute(() -> {
            String message;
            try {
                if (sync) new SyncClient(core).sync();
                client.action(action, payload);
                message = "小隊成果已更新";
            } catch (Exception error) {
                // Shows the server or IO error text as given, or a fixed offline message when the
                // exception has no message.
                message = error.getMessage() == null
                        ? "暫時無法連線；已保留上次成果。"
                        : error.getMessage();
            }
            String finalMessage = message;
            main.post(() -> {
                // busy is cleared before the destroyed check, so the flag is reset even when the
                // screen is gone.
                busy = false;
                status = finalMessage;
                if (activity.isDestroyed()) return;
                // Lets the host refresh its own views from the new client state before this sheet
                // redraws.
                changed.run();
                if (dialog != null && dialog.isShowing()) render();
            });
        });
    }

    /**
     * Redraw hook for outside updates; it is skipped while a request runs so that request's own
     * status is not overwritten.
     */
    public void updated() {
        if (dialog != null && dialog.isShowing() && !busy) {
            status = client.message;
            render();
        }
    }

    /**
     * Rebuilds the whole sheet: tabs, status, last-check time, and then one of three states. If
     * the account is not paired, it shows a prompt; if no profile is registered, it shows profile
     * setup; otherwise it shows the camp button and the content for the selected page. Page 0
     * falls through to the expedition view below.
     */
    private void render() {
        if (body == null) return;
        // Every redraw drops the old card view, so it is stopped here before it is removed.
        if (card != null) card.stop();
        body.removeAllViews();
        JSONObject snapshot = client.snapshot();
        LinearLayout tabs = new LinearLayout(activity);
        String[] pages = {"遠征", "旅伴", "紀錄", "收藏"};
        for (int index = 0; index < pages.length; index++) {
            int selected = index;
            Button tab = AdventureUi.tab(activity, pages[index], page == index);
            tab.setOnClickListener(view -> {
                page = selected;
                render();
            });
            // Zero width with weight 1 gives the four tabs equal widths across the row.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(tabs);
        if (!status.isEmpty()) text(status, 12, 0xffa6bbc3);
        // A value of 0 or less is treated as never checked, and the line is hidden; otherwise the
        // value is divided by 1000 before formatting.
        if (client.updated() > 0)
            text("上次確認：" + SquadPresentation.date(
                    client.updated() / 1000), 11, 0xffa6bbc3);

        if (!client.paired()) {
            text("走路，也能陪朋友一起冒險", 23, 0xfff1f4f5);
            text("先在帳號頁綁定 RO 帳號，即可建立旅伴名片。", 14, 0xffa6bbc3);
            return;
        }
        if (!snapshot.optBoolean("registered")) {
            text("帶上夥伴，一起出發", 25, 0xfff1f4f5);
            text("2～4 人共同完成每週主題遠征。戶外散步、通勤與跑步機，都能幫小隊前進。",
                    15, 0xffa6bbc3);
            text("旅伴會看到你的暱稱、職業、穿搭與寵物；小隊成員可查看這趟的步數貢獻。沒有位置分享。",
                    13, 0xffa6bbc3);
            button("建立我的旅伴名片", true, () -> editProfile());
            button("重新連線", false, () ->
                    request("state", null, false));
            return;
        }
        if (campOpen != null) button(
                "營地與結伴 · 拜訪／寵物支援／同行  ›", true, () -> {
                    close();
                    campOpen.accept(null);
                });
        if (page == 1) {
            friends(snapshot);
            return;
        }
        if (page == 2) {
            history(snapshot);
            return;
        }
        if (page == 3) {
            collections(snapshot);
            return;
        }

        // With no active team, the recruitment view is shown (last success, weekly theme, create
        // and join); otherwise the live squad card and its actions are shown.
        JSONObject team = SquadPresentation.active(snapshot);
        if (team == null) {
            JSONObject complete = SquadPresentation.latestComplete(snapshot);
            if (complete != null) {
                text("上一趟遠征成功！", 20, 0xffeacc82);
                button("看全隊合照與合擊精華", true,
                        () -> showRecord(complete));
            }
            weekly(snapshot);
            text("兩位以上隊員各參與 1,000 步，合力達標即可完成。可先建立小隊，再分享邀請碼找旅伴。",
                    14, 0xffa6bbc3);
            // Create and join both go through the role picker, which sends its request with sync
            // enabled.
            button("建立小隊 · 開始七天遠征", true,
                    () -> chooseRole("create", null));
            button("輸入小隊邀請碼", false, () -> codeInput("加入小隊",
                    "小隊邀請碼", code -> chooseRole("join", code)));
        } else {
            // Stored in the field so the next render, showRecord or close can stop it.
            card = new SquadCard(activity, team);
            add(card);
            text(SquadPresentation.event(team), 15, 0xffeacc82);
            text("我的貢獻  " + SquadPresentation.number(
                    SquadPresentation.own(team)) + " / 1,000 步",
                    16, 0xffc3f65b);
            // The hint appears only when combined steps reach 60000 and fewer than two members
            // qualified. For example, 61200 steps with qualified 1 shows it; with qualified 2 it
            // does not.
            if (team.optLong("steps") >= 60000 &&
                    team.optInt("qualified") < 2)
                text("共同里程已達標，等候第二位隊員完成 1,000 步。",
                        14, 0xffeacc82);
            text("截止 " + SquadPresentation.date(team.optLong("ends")) +
                    "（台灣時間）", 12, 0xffa6bbc3);
            button("更新小隊成果", true, () -> request("state", null, true));
            button("分享小隊邀請碼", false, () -> shareText(
                    "一起加入山境健行「" + ExpeditionTheme.title(team) +
                            "」！\n小隊邀請碼：" + team.optString("code") +
                            "\n在「旅伴與小隊」輸入代碼加入。各自走路也能一起完成遠征。"));
            button("複製邀請碼：" + team.optString("code"), false,
                    () -> copy(team.optString("code")));
            // The confirmation dialog sends leave without a sync; the current team is passed in
            // the text only.
            button("離開這趟遠征", false, () -> AdventureUi.dialog(activity)
                    .setTitle("離開小隊？")
                    .setMessage("已確認的貢獻會留給隊伍，但你無法再加入這一趟，也不會取得本趟完成獎勵。")
                    .setNegativeButton("留下", null)
                    .setPositiveButton("離開",
                            (dropDialog, which) ->
                                    request("leave", null, false))
                    .show());
        }
        text("完成收藏", 20, 0xfff1f4f5);
        // Theme rewards are listed when there is no team or the active team is themed; the item
        // rewards below are shown in both cases.
        if (team == null || ExpeditionTheme.themed(team))
            text("同主題累計完成：1 趟徽章 · 3 趟營地旗幟 · 5 趟紀念框",
                    14, 0xffeacc82);
        button("查看我的主題收藏  ›", false, () -> {
            page = 3;
            render();
        });
        text("花圈髮箍 ×1 · 寵物點心 ×5 · 小屋材料 ×3\n"
                + "每位達到 1,000 步的在隊成員各得一份。",
                14, 0xffeacc82);
        text("加入後新增且完成同步的步數才會計入；舊步數不補算。請在七天截止前開啟 APP 同步，逾期上傳不加入本趟。",
                12, 0xffa6bbc3);
        text("分工改變事件與合擊演出，任何職業組合皆可完成。運動中不彈提醒，完成後到遠征紀錄查看。合作物品僅供 APP 使用。",
                12, 0xffa6bbc3);
    }

    /**
     * Shows this week's theme, the recruiting deadline and upcoming themes from snapshot.rotation.
     * Without a current entry, it falls back to theme 0 and skips the deadline line. Ids pass
     * through ExpeditionTheme.safe before they are used as a theme or NAMES index, and null
     * entries in next are skipped.
     */
    private void weekly(JSONObject snapshot) {
        JSONObject rotation = snapshot.optJSONObject("rotation");
        JSONObject current = rotation == null ? null
                : rotation.optJSONObject("current");
        int theme = current == null ? 0
                : ExpeditionTheme.safe(current.optInt("id"));
        add(new ExpeditionThemeView(activity, theme, null, false));
        if (current != null) text("本週招募到 " +
                SquadPresentation.date(current.optLong("ends")) +
                " · 台灣時間", 12, 0xffeacc82);
        text("週一 00:00 換主題，已出發的小隊保留原任務，從建立起有完整七天。", 12, 0xffa6bbc3);
        JSONArray next = rotation == null ? null :
                rotation.optJSONArray("next");
        if (next != null) {
            StringBuilder plan = new StringBuilder("接下來的旅程");
            for (int index = 0; index < next.length(); index++) {
                JSONObject event = next.optJSONObject(index);
                if (event == null) continue;
                plan.append("\n").append(SquadPresentation.date(
                        event.optLong("starts"))).append("  ")
                        .append(ExpeditionTheme.NAMES[
                                ExpeditionTheme.safe(event.optInt("id"))]);
            }
            text(plan.toString(), 13, 0xffa6bbc3);
        }
    }

    /**
     * Shows a 3 by 3 grid of collection items: each row is one theme view, and each column is one
     * kind (badge, flag, frame), matching tabsText and KINDS. The item number is row * 3 + col, so
     * row 2, column 1 is item 7. The count is the length of the owned array out of 9, or 0 when
     * that array is missing.
     */
    private void collections(JSONObject snapshot) {
        JSONObject collection = snapshot.optJSONObject("collection");
        text("一起走過，永久收藏", 24, 0xfff1f4f5);
        text("每個主題：1 趟徽章 · 3 趟旗幟 · 5 趟紀念框",
                13, 0xffeacc82);
        if (collection == null) {
            text("連線後確認你的專屬收藏。", 14, 0xffa6bbc3);
            button("更新收藏", true, () -> request("state", null, false));
            return;
        }
        text(collection.optJSONArray("owned") == null ? "0 / 9 件收藏"
                : collection.optJSONArray("owned").length() + " / 9 件收藏",
                20, 0xffc3f65b);
        String[] tabsText = {"展示徽章", "懸掛旗幟", "使用相框"};
        for (int row = 0; row < 3; row++) {
            add(new ExpeditionThemeView(activity, row, collection, true));
            LinearLayout actions = new LinearLayout(activity);
            for (int col = 0; col < 3; col++) {
                int item = row * 3 + col;
                boolean owned = ExpeditionTheme.owned(collection, item);
                // An item is active when it is the one currently selected for its column's kind.
                boolean active = ExpeditionTheme.selected(
                        collection, col) == item;
                Button command = AdventureUi.tab(activity, owned
                        ? active ? "收起" : tabsText[col] : "未解鎖", active);
                // Locked items stay disabled, and so does every button while a request is running.
                command.setEnabled(owned && !busy);
                int kind = col;
                // active is fixed at render time. Tapping the active item sends -1 to clear that
                // kind; tapping any other owned item selects it.
                command.setOnClickListener(view -> {
                    JSONObject value = data("kind", ExpeditionTheme.KINDS[kind]);
                    try { value.put("item", active ? -1 : item); }
                    catch (Exception ignored) {}
                    request("collection_select", value, false);
                });
                actions.addView(command, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            add(actions);
        }
        text("徽章與旗幟會展示在營地；榮譽紀念框套用到全隊紀念卡與匯出圖片。到營地更新，或重新開啟紀念卡即可看到。", 13, 0xffa6bbc3);
        text("只計入本版本主題遠征成功、且你在隊並貢獻至少 1,000 步的紀錄。輪替不歸零，三週一輪可接續收集；既有山林救援仍照原規則完成。收藏由帳號保存，換機連線後可取回。",
                12, 0xffa6bbc3);
        button("更新我的收藏", true, () -> request("state", null, true));
    }

    private interface CodeAction { void run(String value); }
    /**
     * Asks for a code and passes it on normalized: trimmed, upper-cased with the ROOT locale so
     * letters do not change by device language, and with spaces removed. For example, " ab 12 "
     * becomes "AB12". An empty entry is passed on as an empty string.
     */
    private void codeInput(String title, String hint, CodeAction action) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(0xfff1f4f5);
        input.setHint(hint);
        input.setHintTextColor(0xffa6bbc3);
        AdventureUi.dialog(activity).setTitle(title).setView(input)
                .setNegativeButton("取消", null).setPositiveButton("確認",
                        (dialog, which) -> action.run(input.getText()
                                .toString().trim().toUpperCase(java.util.Locale
                                        .ROOT).replace(" ", "")))
                .show();
    }

    /**
     * The index of the chosen list item (0 to 2) is sent as role; join also adds the code. The
     * request syncs first, so current steps are uploaded before the team is created or joined.
     */
    private void chooseRole(String action, String code) {
        AdventureUi.dialog(activity).setTitle("這趟想怎麼幫忙？")
                .setItems(new String[]{"尋路 · 發現前方線索",
                        "護衛 · 掩護隊友出招", "採集 · 準備探索補給"},
                        (dialog, which) -> {
                            JSONObject value = data("role", which);
                            if (code != null) {
                                try { value.put("code", code); }
                                catch (Exception ignored) {}
                            }
                            request(action, value, true);
                        }).setNegativeButton("取消", null).show();
    }

    private void editProfile() {
        // Pre-fills the name from the server profile if there is one; otherwise it uses the saved
        // local nickname, then the fixed default name.
        String old = client.snapshot().optJSONObject("profile") == null
                ? activity.getSharedPreferences("daily_card_v1", Activity.MODE_PRIVATE)
                .getString("nickname", "冒險家")
                : client.snapshot().optJSONObject("profile").optString("name", "冒險家");
        EditText input = new EditText(activity);
        input.setText(old);
        input.setSingleLine(true);
        input.setTextColor(0xfff1f4f5);
        // Caps the typed name at 12 characters; the server still receives it trimmed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        AdventureUi.dialog(activity).setTitle("我的旅伴名片")
                .setMessage("使用目前職業、穿搭與同行寵物。更新不會改變已出發小隊的合照造型。")
                .setView(input).setNegativeButton("取消", null)
                .setPositiveButton("儲存並公開給旅伴", (dialog, which) -> {
                    // The profile sends the active job, the displayed pet and stage, and the
                    // equipped outfit. Missing job or pet stores give 0 and -1 and stage 0. A JSON
                    // error in building it shows a toast and sends nothing.
                    try { request("profile", data("profile",
                            new JSONObject().put("name", input.getText()
                                    .toString().trim())
                                    .put("job", jobs == null ? 0 :
                                            jobs.activeJob())
                                    .put("pet", pet == null ? -1 :
                                            pet.displayMob())
                                    .put("stage", pet == null ? 0 :
                                            pet.displayStage())
                                    .put("outfit", new JSONArray(
                                            wardrobe.equipped))), false); }
                    catch (Exception error) { toast("名片尚未準備完成。"); }
                }).show();
    }

    /**
     * Shows the player's own friend code with share and add actions, then one portrait and action
     * set per friend entry that has a profile, then a blocked-list manager. Accepted friends can
     * be visited and managed. Incoming invites can be accepted, and every shown entry can be
     * removed or declined (index 0) or blocked (index 1).
     */
    private void friends(JSONObject snapshot) {
        text("我的旅伴碼", 14, 0xffa6bbc3);
        text(snapshot.optString("code"), 25, 0xffc3f65b);
        button("分享我的旅伴碼", true, () -> shareText(
                "一起在山境健行冒險吧！\n我的旅伴碼：" + snapshot.optString("code")
                        + "\n開啟「旅伴與小隊 → 旅伴名單」加入我。"));
        button("新增旅伴", false, () -> codeInput("新增旅伴", "對方的旅伴碼",
                code -> request("friend_request", data("code", code), false)));
        button("更新我的名片", false, () -> editProfile());
        JSONArray list = snapshot.optJSONArray("friends");
        // A list that is present but has only entries without a profile shows no portraits and
        // also no empty message.
        if (list == null || list.length() == 0)
            text("還沒有旅伴。分享代碼，邀請朋友加入。", 14, 0xffa6bbc3);
        if (list != null) for (int index = 0; index < list.length(); index++) {
            JSONObject friend = list.optJSONObject(index);
            if (friend == null || friend.optJSONObject("profile") == null)
                continue;
            JSONObject profile = friend.optJSONObject("profile");
            String code = friend.optString("code");
            String name = profile.optString("name", "旅伴");
            boolean accepted = friend.optString("state").equals("accepted");
            boolean incoming = friend.optBoolean("incoming");
            add(new FriendPortrait(activity, profile));
            text(accepted ? "已成為旅伴" : incoming ? "想與你一起冒險"
                    : "已送出邀請，等候對方確認", 12, 0xffa6bbc3);
            if (accepted && campOpen != null)
                button("拜訪 " + name + " 的營地", true, () -> {
                            close();
                            campOpen.accept(code);
                        });
            if (!accepted && incoming) button("接受 " + name + " 的邀請",
                    true, () -> request("friend_accept",
                            data("code", code), false));
            button(accepted ? "管理這位旅伴" : "處理邀請", false,
                    () -> AdventureUi.dialog(activity).setTitle(name)
                            .setItems(new String[]{accepted ? "移除旅伴"
                                            : "取消／婉拒邀請", "封鎖此玩家"},
                                    (dialog, which) -> request(
                                            which == 0 ? "friend_remove"
                                                    : "block",
                                            data("code", code), false))
                            .setNegativeButton("返回", null).show());
        }
        JSONArray blocked = snapshot.optJSONArray("blocked");
        // Blocked entries are read as plain code strings; picking one sends unblock for that code.
        if (blocked != null && blocked.length() > 0) button(
                "管理封鎖名單（" + blocked.length() + "）", false, () -> {
                    String[] codes = new String[blocked.length()];
                    for (int i = 0; i < codes.length; i++)
                        codes[i] = blocked.optString(i);
                    AdventureUi.dialog(activity)
                            .setTitle("選擇要解除封鎖的旅伴碼")
                            .setItems(codes, (dialog, which) -> request(
                                    "unblock", data("code", codes[which]), false))
                            .setNegativeButton("返回", null).show();
                });
        button("重新整理名單", false,
                () -> request("state", null, false));
    }

    /**
     * Lists finished teams with their state, steps and creation date, skipping entries that are
     * null or active; shown tracks whether any were listed so the empty message appears otherwise.
     */
    private void history(JSONObject snapshot) {
        JSONArray teams = snapshot.optJSONArray("teams");
        boolean shown = false;
        if (teams != null) for (int index = 0; index < teams.length(); index++) {
            JSONObject team = teams.optJSONObject(index);
            if (team == null || team.optString("state").equals("active"))
                continue;
            shown = true;
            text(ExpeditionTheme.title(team) + " · " +
                    SquadPresentation.state(team), 20, 0xfff1f4f5);
            text(SquadPresentation.number(team.optLong("steps")) +
                    " 步 · " + SquadPresentation.date(team.optLong("created")),
                    13, 0xffa6bbc3);
            button("查看全隊紀念卡", true, () -> showRecord(team));
        }
        if (!shown) text("一起走過的旅程，會留在這裡", 23, 0xfff1f4f5);
        if (!shown) text("完成遠征後，可查看首領合擊與完整團體紀念卡。", 14, 0xffa6bbc3);
        button("更新遠征紀錄", false, () ->
                request("state", null, true));
    }

    /**
     * Replaces the sheet contents with one team's card and actions, without the tab row. The
     * return buttons go back through render(), which rebuilds the tabs and stops this card.
     */
    private void showRecord(JSONObject team) {
        if (card != null) card.stop();
        body.removeAllViews();
        card = new SquadCard(activity, team);
        add(card);
        if (team.optString("state").equals("complete")) {
            text(team.optBoolean("eligible")
                    ? "你的完成獎勵已保留，連線更新後自動存入衣櫥與寵物用品。"
                    : "這趟一起抵達了！個人未達 1,000 步，因此沒有完成物品。",
                    13, 0xffeacc82);
            // Reads the card field when tapped; render clears these buttons whenever it replaces
            // the card, so it still refers to this team's card.
            button("重播首領合擊", true, () -> card.replay());
            button("略過動畫 · 看合照", false, () -> card.stop());
        }
        if (ExpeditionTheme.themed(team)) {
            text("主題收藏永久保留；在收藏頁選擇徽章、旗幟與紀念框。", 13, 0xffeacc82);
            button("查看主題收藏", false, () -> {
                page = 3;
                render();
            });
        }
        button("產生完整紀念卡", true, () -> export());
        button("返回遠征紀錄", false, () -> {
            page = 2;
            render();
        });
    }

    /**
     * The bitmap is drawn from the card on the main thread; compressing and writing happen on io.
     * OutOfMemoryError is caught as well so a large card fails with a toast. The bitmap is
     * recycled on write failure or if the activity is gone; on success it is handed to preview,
     * which keeps showing it.
     */
    private void export() {
        if (exporting || card == null) return;
        exporting = true;
        Bitmap image;
        try { image = card.export(); }
        catch (Exception | OutOfMemoryError error) {
            exporting = false;
            toast("圖片暫時無法產生。");
            return;
        }
        io.execute(() -> {
            try {
                File dir = new File(activity.getCacheDir(), "dailycards");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                // A millisecond timestamp in the name keeps each export from overwriting an
                // earlier one in the cache folder.
                File target = new File(dir, "card_" + System
                        .currentTimeMillis() + "_13.png");
                try (OutputStream output =
                        new FileOutputStream(target)) {
                    if (!image.compress(Bitmap.CompressFormat.PNG,
                            100, output)) throw new IOException();
                }
                main.post(() -> {
                    exporting = false;
                    if (activity.isDestroyed()) image.recycle();
                    else {
                        exported = target;
                        preview(image, target);
                    }
                });
            } catch (Exception error) {
                image.recycle();
                main.post(() -> {
                    exporting = false;
                    toast("無法儲存圖片，請確認手機空間。");
                });
            }
        });
    }

    /**
     * Opens a second sheet with the image and save and share buttons. For sharing, the content URI
     * is built as a string; it works only if a provider is registered under the package name plus
     * ".dailycards" and maps "cards/" to the dailycards cache folder.
     */
    private void preview(Bitmap image, File source) {
        LinearLayout column = column();
        ImageView view = new ImageView(activity);
        view.setImageBitmap(image);
        view.setAdjustViewBounds(true);
        column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button save = AdventureUi.button(activity, "儲存完整圖片", true);
        Button share = AdventureUi.button(activity, "分享至其他 APP", false);
        column.addView(save);
        column.addView(share);
        AdventureUi.sheet(activity, "全隊冒險紀念卡", column);
        save.setOnClickListener(v -> save(source));
        share.setOnClickListener(v -> {
            Uri uri = Uri.parse("content://" + activity.getPackageName() +
                    ".dailycards/cards/" + source.getName());
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Also attaching the URI as ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover it for
            // the app the user picks.
            intent.setClipData(ClipData.newRawUri("小隊紀念卡", uri));
            try {
                activity.startActivity(Intent.createChooser(intent,
                        "分享全隊紀念卡"));
            } catch (Exception error) {
                toast("無法開啟分享，請先儲存圖片。");
            }
        });
    }

    /**
     * exported is set first so result() can copy this same file after the picker returns. Below Q,
     * it asks the user for a destination; from Q on, it writes straight into the shared Pictures
     * collection.
     */
    private void save(File source) {
        exported = source;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.startActivityForResult(new Intent(
                    Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png").putExtra(Intent.EXTRA_TITLE,
                            "山境健行_小隊遠征.png"), SAVE);
            return;
        }
        io.execute(() -> {
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                        "山境健行_小隊_" + System.currentTimeMillis() + ".png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        "Pictures/GaldanexWalk");
                // The entry is marked pending while bytes are copied, then set to 0 below, so
                // galleries do not show a half-written image.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = activity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException();
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = activity.getContentResolver()
                             .openOutputStream(uri)) {
                    copy(input, output);
                }
                values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                activity.getContentResolver().update(uri, values,
                        null, null);
                main.post(() -> toast("全隊紀念卡已存入相簿。"));
            } catch (Exception error) {
                // Removes the partly created media entry when any step after insert fails.
                if (uri != null) activity.getContentResolver()
                        .delete(uri, null, null);
                main.post(() -> toast("圖片尚未儲存，請稍後重試。"));
            }
        });
    }

    /**
     * Finishes the picker save started by save(). It does nothing for another request code, a
     * cancelled picker, a missing destination, or when no card file was exported. It then copies
     * the file on io.
     */
    public void result(int request, int result, Intent intent) {
        if (request != SAVE || result != Activity.RESULT_OK ||
                intent == null || intent.getData() == null ||
                exported == null) return;
        Uri target = intent.getData();
        File source = exported;
        io.execute(() -> {
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = activity.getContentResolver()
                         .openOutputStream(target)) {
                copy(input, output);
                main.post(() -> toast("全隊紀念卡已儲存。"));
            } catch (Exception error) {
                main.post(() -> toast("圖片尚未儲存。"));
            }
        });
    }

    private static void copy(InputStream input, OutputStream output)
            throws IOException {
        // openOutputStream can return null, so null streams are turned into an IOException and
        // reported by the caller's toast.
        if (input == null || output == null) throw new IOException();
        byte[] buffer = new byte[32768];
        int read;
        while ((read = input.read(buffer)) != -1)
            output.write(buffer, 0, read);
    }

    /**
     * A chooser with no usable target throws; the toast then suggests copying the code instead.
     */
    private void shareText(String message) {
        try {
            activity.startActivity(Intent.createChooser(new Intent(
                    Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message), "分享邀請"));
        } catch (Exception error) {
            toast("無法開啟分享，可改用複製代碼。");
        }
    }

    private void copy(String code) {
        ((ClipboardManager) activity.getSystemService(Activity
                .CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("山境健行邀請碼", code));
        toast("邀請碼已複製。");
    }

    /**
     * Posted callbacks can arrive after the activity is destroyed, so toasts are skipped in that
     * case.
     */
    private void toast(String value) {
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
        }
    }
}
