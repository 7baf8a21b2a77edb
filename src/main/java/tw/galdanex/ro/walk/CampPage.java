/*
 * Builds and drives a four-tab dialog sheet for the player's camp, visits to friends' camps, pet
 * support loans and group outings, drawing each tab from the camp client's snapshot. Every user
 * action goes through request, which runs one network call at a time on the shared executor,
 * optionally after a step sync. The call's result is then posted back to the main thread, which
 * clears busy, stores the status line, runs the change callback, updates the visited camp and
 * redraws. render rebuilds the whole body on each call, so on-screen state lives only in the page,
 * visiting, busy and status fields. open must run first to create the body; pause, resume, close
 * and result are entry points for the host activity.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampPage {
    private final Activity activity;
    private final WalkStore core;
    private final SocialClient social;
    private final CampClient client;
    private final WardrobeStore wardrobe;
    private final PetStore pet;
    private final JobStore jobs;
    private final AchievementStore badges;
    private final ExecutorService io;
    private final Runnable changed;
    private final OutingMedia media;
    /**
     * Main-thread handler that carries request results back from the executor so views are touched
     * only on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The sheet currently shown, or null after close; request callbacks redraw only while this is
     * showing.
     */
    private Dialog dialog;
    private LinearLayout body;
    /**
     * Camp view created by the latest render, or null; render clears it, so pause and resume only
     * affect the view now on screen.
     */
    private CampView scene;
    /**
     * Selected tab index: 0 own camp, 1 visits, 2 support, and any other value falls through to
     * outings in render.
     */
    private int page;
    /**
     * True while a request is in flight; further requests are dropped, not queued, and every
     * button and tab is drawn disabled until the main-thread callback clears it.
     */
    private boolean busy;
    /**
     * Message shown under the tabs; the empty string hides the line.
     */
    private String status = "";
    /**
     * Friend camp object from the last visit reply; while non-null the visits tab shows that camp
     * instead of the friend list.
     */
    private JSONObject visiting;

    public CampPage(Activity target, WalkStore walkStore, SocialClient socialClient, CampClient campClient,
                    WardrobeStore wardrobeStore, PetStore petStore, JobStore jobStore, AchievementStore achievementStore,
                    ExecutorService executor, Runnable onChange) {
        activity = target;
        core = walkStore;
        social = socialClient;
        client = campClient;
        wardrobe = wardrobeStore;
        pet = petStore;
        jobs = jobStore;
        badges = achievementStore;
        io = executor;
        changed = onChange;
        // The media helper runs on the same executor as network requests.
        media = new OutingMedia(target, executor);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private void add(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every row is full width with a 10dp top margin; body must already exist, which open
        // guarantees.
        params.topMargin = AdventureUi.dp(activity, 10f);
        body.addView(view, params);
    }

    private void text(String value, int sp, int color) {
        // Sizes of 18sp and above pass true for the final flag, so headings differ from body text
        // by this size threshold alone.
        add(AdventureUi.text(activity, value, sp, color, sp >= 18));
    }

    private void button(String label, boolean primary, Runnable action) {
        Button button = AdventureUi.button(activity, label, primary);
        // Disabled while busy; since request redraws when busy changes, buttons come back enabled
        // without extra bookkeeping.
        button.setEnabled(!busy);
        button.setOnClickListener(view -> action.run());
        add(button);
    }

    /** Builds a JSON object from alternating key and value arguments. */
    private static JSONObject data(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // Reads keys and values in pairs, so data("code", c, "kind", 1) gives {"code": c,
            // "kind": 1}; an odd trailing key throws out of range, the catch swallows it and the
            // pairs built so far are returned.
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (Exception ignored) {
            // Keys are fixed local literals.
        }
        return object;
    }

    public void open(String code) {
        // Dismisses any earlier sheet first, so opening twice leaves only one dialog and one media
        // session.
        close();
        visiting = null;
        // A null code opens on the own-camp tab and loads state; a code opens on the visits tab
        // and asks for that camp.
        page = code == null ? 0 : 1;
        body = column();
        dialog = AdventureUi.sheet(activity, "\u71df\u5730\u8207\u7d50\u4f34", body);
        // The lambda parameter shadows the dialog field; dismissing the sheet in any way
        // deactivates the current scene.
        dialog.setOnDismissListener(dialog -> {
            if (scene != null) {
                scene.active(false);
            }
        });
        // Draws the tabs right away, before request redraws them disabled with the progress
        // status.
        render();
        request(code == null ? "state" : "visit", code == null ? null : data("code", code), false);
    }

    public void close() {
        // Deactivates the scene before dismissal; nulling dialog afterwards makes any request
        // still in flight skip its redraw.
        pause();
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        media.close();
    }

    public void pause() {
        if (scene != null) {
            scene.active(false);
        }
    }

    public void resume() {
        // Reactivates only when the sheet is visible, so returning to the activity with the sheet
        // closed leaves the scene idle.
        if (scene != null && dialog != null && dialog.isShowing()) {
            scene.active(true);
        }
    }

    public void result(int requestCode, int resultCode, Intent data) {
        media.result(requestCode, resultCode, data);
    }

    private void request(String type, JSONObject payload, boolean sync) {
        // A second action while one is running is silently ignored, for example a greet tapped
        // during a state reload.
        if (busy) {
            return;
        }
        busy = true;
        status = "\u6b63\u5728\u6574\u7406\u65c5\u4f34\u6210\u679c\u2026";
        // Redraws so all buttons show disabled before the background work starts.
        render();
        io.execute(() -> {
            JSONObject response = null;
            String message;
            try {
                // Sync mode uploads steps through a fresh SyncClient and refreshes social state
                // before the camp action, so the server counts the newest steps.
                if (sync) {
                    new SyncClient(core).sync();
                    social.action("state", null);
                }
                // publish first pushes the social profile and then saves the camp through the
                // camp_save action with the same payload; both must succeed for a reply to be
                // kept.
                if (type.equals("publish")) {
                    String name = social.snapshot().optJSONObject("profile").optString("name", "冒險家");
                    // Missing job or pet stores fall back to job 0, pet -1 and stage 0, so the
                    // profile always carries all five fields.
                    Integer job = jobs == null ? 0 : jobs.activeJob();
                    Integer mob = pet == null ? -1 : pet.displayMob();
                    int stage = pet == null ? 0 : pet.displayStage();
                    social.action("profile", data("profile", data("name", name, "job", job, "pet", mob, "stage", stage, "outfit", new JSONArray(wardrobe.equipped))));
                    response = client.action("camp_save", payload);
                } else {
                    response = client.action(type, payload);
                }
                // A successful greet shows a fixed local confirmation; other actions show the
                // client's message from this call.
                message = type.equals("greet") ? "\u62db\u547c\u5df2\u9001\u5230\u5c0d\u65b9\u71df\u5730\u3002" : client.message;
            } catch (Exception error) {
                // On failure the response stays null and the exception text, or a fixed fallback
                // when it has none, becomes the status.
                message = error.getMessage() == null
                        ? "\u66ab\u6642\u7121\u6cd5\u9023\u7dda\uff0c\u5df2\u4fdd\u7559\u5148\u524d\u6210\u679c\u3002"
                        : error.getMessage();
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            JSONObject reply = response;
            String statusText = message;
            main.post(() -> {
                // busy and status are reset before the destroyed check, so the page is not left
                // locked if it is reopened.
                busy = false;
                this.status = statusText;
                if (activity.isDestroyed()) {
                    return;
                }
                changed.run();
                // Any reply carrying a visit replaces the shown friend camp; a failed visit, greet
                // or borrow clears it so the visits tab falls back to the friend list, while other
                // failures keep it.
                if (reply != null && reply.has("visit")) {
                    visiting = reply.optJSONObject("visit");
                } else if (reply == null && (type.equals("visit") || type.equals("greet") || type.equals("borrow"))) {
                    visiting = null;
                }
                if (dialog != null && dialog.isShowing()) {
                    render();
                    // The reaction runs after render, so it plays on the newly built scene; kind
                    // is the greeting index 0 to 2 sent in the payload.
                    if (reply != null && type.equals("greet") && scene != null) {
                        scene.react(payload.optInt("kind"));
                    }
                }
            });
        });
    }

    private void render() {
        // Nothing to draw before open has created the body.
        if (body == null) {
            return;
        }
        // The old scene is deactivated and dropped before its views are removed, so no detached
        // view keeps running.
        pause();
        scene = null;
        body.removeAllViews();
        LinearLayout tabs = new LinearLayout(activity);
        String[] names = {"\u6211\u7684\u71df\u5730", "\u62dc\u8a2a\u65c5\u4f34", "\u5bf5\u7269\u652f\u63f4",
                "\u7d50\u4f34\u6d3b\u52d5"};
        for (int index = 0; index < names.length; index++) {
            Button tab = AdventureUi.tab(activity, names[index], page == index);
            tab.setEnabled(!busy);
            int value = index;
            tab.setOnClickListener(view -> {
                page = value;
                // Switching tabs always leaves any friend camp being viewed.
                visiting = null;
                render();
            });
            // Zero width with weight 1 splits the row evenly among the four tabs.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(tabs);
        if (!status.isEmpty()) {
            text(status, 12, 0xFFA6BBC3);
        }
        JSONObject state = client.snapshot();
        // optInt gives 0 when the key is missing, so anything but an explicit 1 shows only the
        // intro text and a reload button below the tabs.
        if (state.optInt("community") != 1) {
            text("\u670b\u53cb\u76f8\u805a\u7684\u65b0\u64da\u9ede", 24, 0xFFF1F4F5);
            text("\u5148\u5efa\u7acb\u65c5\u4f34\u540d\u7247\uff0c\u518d\u958b\u653e\u71df\u5730\u3001\u9080\u8acb\u5bf5\u7269\u6216\u4e00\u8d77\u8d70\u4e00\u8d9f\u3002",
                    14, 0xFFA6BBC3);
            button("\u91cd\u65b0\u9023\u7dda", true, () -> request("state", null, false));
            return;
        }
        if (page == 0) {
            mine(state);
        } else if (page == 1) {
            visits(state);
        } else if (page == 2) {
            support(state);
        } else {
            outings(state);
        }
    }

    private void drawCamp(JSONObject camp, boolean friend) {
        // The player's own social profile is passed only for a friend's camp; the own camp gets
        // null.
        scene = new CampView(activity, camp, friend ? social.snapshot().optJSONObject("profile") : null);
        add(scene);
    }

    private void mine(JSONObject state) {
        JSONObject camp = state.optJSONObject("camp");
        // Without a camp in the snapshot the tab shows only tabs and status.
        if (camp == null) {
            return;
        }
        drawCamp(camp, false);
        text(camp.optBoolean("shared") ? "\u5df2\u5411\u65c5\u4f34\u958b\u653e\u71df\u5730"
                : "\u71df\u5730\u5c1a\u672a\u958b\u653e\u62dc\u8a2a", 15, 0xFFEACC82);
        button("\u4f48\u7f6e\u8207\u958b\u653e\u71df\u5730", true, () -> edit(camp));
        button("\u66f4\u65b0\u76ee\u524d\u7a7f\u642d\u3001\u5bf5\u7269\u8207\u5c55\u793a\u5fbd\u7ae0", false,
                () -> request("publish", campData(camp.optInt("scene"), camp.optBoolean("shared"), camp.optBoolean("support")), false));
        text("\u65c5\u4f34\u7559\u4e0b\u7684\u62db\u547c", 19, 0xFFF1F4F5);
        JSONArray greetings = state.optJSONArray("visitors");
        if (greetings == null || greetings.length() == 0) {
            text("\u6709\u4eba\u4f86\u4f5c\u5ba2\u6642\uff0c\u62db\u547c\u6703\u7559\u5728\u9019\u88e1\u3002", 13, 0xFFA6BBC3);
        } else {
            // Lists at most the first six greetings; null entries are skipped.
            for (int i = 0; i < Math.min(6, greetings.length()); i++) {
                JSONObject greeting = greetings.optJSONObject(i);
                if (greeting != null) {
                    text(greeting.optString("name") + " · " + greeting.optString("text") + "\n"
                            + SquadPresentation.date(greeting.optLong("at")), 13, 0xFFA6BBC3);
                }
            }
        }
        JSONArray recent = camp.optJSONArray("recent");
        if (recent != null && recent.length() > 0) {
            text("\u6700\u8fd1\u4e00\u8d77\u5b8c\u6210\u7684\u9060\u5f81", 18, 0xFFF1F4F5);
            for (int i = 0; i < recent.length(); i++) {
                JSONObject outing = recent.optJSONObject(i);
                text(outing.optString("title") + " · " + SquadPresentation.date(outing.optLong("at")), 13, 0xFFEACC82);
            }
        }
        text("\u4e3b\u984c\u5fbd\u7ae0\u8207\u65d7\u5e5f\u53ef\u5230\u300c\u65c5\u4f34\u8207\u5c0f\u968a \u2192 \u6536\u85cf\u300d\u5207\u63db\uff0c\u66f4\u65b0\u71df\u5730\u5f8c\u6703\u51fa\u73fe\u5728\u5834\u666f\u4e2d\u3002",
                12, 0xFFA6BBC3);
        text("\u53cb\u60c5\u5370\u8a18 3\uff0f10\uff0f30\uff1a\u8fce\u8cd3\u5f69\u65d7\u3001\u82b1\u74b0\u8207\u661f\u5149\u3002\u5370\u8a18\u4f86\u81ea\u5b8c\u6210\u5bf5\u7269\u652f\u63f4\u3002\u71df\u5730\u53ea\u5411\u4e92\u52a0\u65c5\u4f34\u958b\u653e\u3002",
                12, 0xFFA6BBC3);
        button("\u66f4\u65b0\u71df\u5730", false, () -> request("state", null, false));
    }

    /**
     * Builds the camp_save payload; the badge showcase keeps showcase order but drops any badge
     * not owned, and is empty when there is no badge store.
     */
    private JSONObject campData(int scene, boolean shared, boolean support) {
        JSONArray showcase = new JSONArray();
        if (badges != null) {
            // Holds the store's monitor while iterating so the showcase list and ownership checks
            // are read together.
            synchronized (badges) {
                for (int item : badges.model.showcase) {
                    if (badges.model.owned(item)) {
                        showcase.put(item);
                    }
                }
            }
        }
        return data("scene", scene, "shared", shared, "support", support, "badges", showcase);
    }

    private android.widget.Spinner spinner(LinearLayout parent, String label, String[] values, int selection) {
        parent.addView(AdventureUi.text(activity, label, 14, 0xFFEACC82, false));
        android.widget.Spinner spinner = new android.widget.Spinner(activity);
        // Only getView is overridden, so the closed spinner shows light text while dropdown rows
        // keep the default item layout; padding values are raw pixels.
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView label = (TextView) super.getView(position, convertView, parent);
                label.setTextColor(0xFFF1F4F5);
                label.setPadding(12, 18, 12, 18);
                return label;
            }
        });
        // selection must be a valid index into values.
        spinner.setSelection(selection);
        parent.addView(spinner);
        return spinner;
    }

    private void edit(JSONObject camp) {
        LinearLayout root = column();
        // The saved scene index is mapped through CampPresentation.scene before preselecting, and
        // on save the spinner position is sent back as the scene.
        android.widget.Spinner scene = spinner(root, "\u71df\u5730\u98a8\u666f", CampPresentation.SCENES, CampPresentation.scene(camp.optInt("scene")));
        CheckBox shared = new CheckBox(activity);
        CheckBox support = new CheckBox(activity);
        shared.setText("\u8b93\u4e92\u52a0\u65c5\u4f34\u62dc\u8a2a\u6211\u7684\u71df\u5730");
        shared.setTextColor(0xFFF1F4F5);
        shared.setChecked(camp.optBoolean("shared"));
        support.setText("\u5141\u8a31\u65c5\u4f34\u9080\u8acb\u6211\u7684\u5bf5\u7269\u652f\u63f4");
        support.setTextColor(0xFFF1F4F5);
        support.setChecked(camp.optBoolean("support"));
        root.addView(shared);
        root.addView(support);
        root.addView(AdventureUi.text(activity,
                "\u5c55\u793a\u76ee\u524d\u8077\u696d\u3001\u7a7f\u642d\u3001\u540c\u884c\u5bf5\u7269\u8207\u5fbd\u7ae0\u518a\u5c55\u793a\u6b04\u3002\u501f\u51fa\u5bf5\u7269\u5f8c\uff0c\u7260\u4ecd\u6703\u7559\u5728\u4f60\u8eab\u908a\u3002\u95dc\u9589\u62dc\u8a2a\u6216\u652f\u63f4\uff0c\u6703\u7d50\u675f\u6b63\u5728\u9032\u884c\u7684\u5bf5\u7269\u652f\u63f4\u3002",
                13, 0xFFA6BBC3, false));
        AdventureUi.dialog(activity).setTitle("\u4f48\u7f6e\u6211\u7684\u71df\u5730").setView(root)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u5132\u5b58\u4e26\u66f4\u65b0\u5c55\u793a", (dialog, which) -> request("publish", campData(scene.getSelectedItemPosition(), shared.isChecked(), shared.isChecked() && support.isChecked()), false)).show();
    }

    private void visits(JSONObject state) {
        if (visiting != null) {
            JSONObject camp = visiting;
            drawCamp(camp, true);
            String code = camp.optString("code");
            String[] greetings = {"\u4f86\u770b\u770b\u4f60\u548c\u5925\u4f34\uff01",
                    "\u4eca\u5929\u4e5f\u4e00\u8d77\u8d70\u8d70\u3002",
                    "\u9019\u5957\u7a7f\u642d\u771f\u597d\u770b\uff01"};
            for (int index = 0; index < greetings.length; index++) {
                String greeting = greetings[index];
                // The index is the greeting kind sent to the server and later passed to the
                // scene's reaction.
                int kind = index;
                button(greeting, index == 0, () -> request("greet", data("code", code, "kind", kind), false));
            }
            // The loan button appears only when the friend allows support and their profile lists
            // a pet above zero; a missing pet reads as -1.
            if (camp.optBoolean("support") && camp.optJSONObject("profile").optInt("pet", -1) > 0) {
                // Borrowing syncs steps first so the loan starts from the latest count.
                button("\u9080\u8acb\u9019\u4f4d\u5bf5\u7269\u540c\u884c \u00b7 3,000 \u6b65", true, () -> request("borrow", data("code", code), true));
            }
            text("\u56fa\u5b9a\u62db\u547c\u6bcf\u5929\u6bcf\u7a2e\u53ef\u7559\u4e00\u6b21\uff1b\u8f15\u9ede\u5bf5\u7269\u80fd\u518d\u770b\u4e92\u52d5\u3002",
                    12, 0xFFA6BBC3);
            button("\u8fd4\u56de\u65c5\u4f34\u71df\u5730", false, () -> {
                visiting = null;
                render();
            });
            return;
        }
        text("\u8d70\u7d2f\u4e86\uff0c\u53bb\u670b\u53cb\u90a3\u88e1\u5750\u5750", 23, 0xFFF1F4F5);
        JSONArray friends = state.optJSONArray("friends");
        if (friends == null || friends.length() == 0) {
            text("\u65c5\u4f34\u958b\u653e\u71df\u5730\u5f8c\uff0c\u9019\u88e1\u5c31\u6703\u51fa\u73fe\u5165\u53e3\u3002\u53ef\u5230\u65c5\u4f34\u540d\u55ae\u4e92\u52a0\u670b\u53cb\u3002",
                    14, 0xFFA6BBC3);
        } else {
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                if (friend == null) {
                    continue;
                }
                JSONObject profile = friend.optJSONObject("profile");
                add(new FriendPortrait(activity, profile));
                // The friend's scene value is mapped through CampPresentation.scene before
                // indexing SCENES.
                button("\u62dc\u8a2a " + profile.optString("name") + " \u00b7 "
                        + CampPresentation.SCENES[CampPresentation.scene(friend.optInt("scene"))], true,
                        () -> request("visit", data("code", friend.optString("code")), false));
            }
        }
        button("\u66f4\u65b0\u65c5\u4f34\u71df\u5730", false, () -> request("state", null, false));
    }

    private void support(JSONObject state) {
        // activeLoan picks the current loan from the snapshot, or null when there is none.
        JSONObject active = CampPresentation.activeLoan(state);
        text("\u591a\u4e00\u4f4d\u5925\u4f34\uff0c\u966a\u4f60\u8d70\u4e00\u8d9f", 23, 0xFFF1F4F5);
        if (active != null) {
            if (active.optJSONObject("pet") != null) {
                add(new SupportPortrait(activity, active));
            }
            long steps = active.optLong("steps");
            text(SquadPresentation.number(steps) + " / 3,000 \u6b65", 29, 0xFFC3F65B);
            // Progress is measured against a fixed goal of 3000 steps.
            progress(steps, 3000L);
            text("\u540c\u884c\u5230 " + SquadPresentation.date(active.optLong("ends"))
                    + "\n\u5b8c\u6210\u5f8c\uff0c\u96d9\u65b9\u5404\u5f97\u9ede\u5fc3 \u00d71\u3001\u53cb\u60c5\u5370\u8a18 \u00d71\u3002",
                    14, 0xFFEACC82);
            button("\u540c\u6b65\u6b65\u6578\u8207\u652f\u63f4\u6210\u679c", true, () -> request("state", null, true));
            button("\u7d50\u675f\u9019\u6b21\u652f\u63f4", false, () -> AdventureUi.dialog(activity).setTitle("\u8b93\u5925\u4f34\u56de\u71df\u5730\uff1f")
                    .setMessage("\u672a\u5b8c\u6210\u7684\u652f\u63f4\u4e0d\u767c\u56de\u994b\uff0c\u4e5f\u6c92\u6709\u6263\u9664\u3002\u4f60\u81ea\u5df1\u7684\u5bf5\u7269\u4ecd\u6703\u966a\u8457\u4f60\u3002")
                    .setNegativeButton("\u7e7c\u7e8c\u540c\u884c", null)
                    .setPositiveButton("\u7d50\u675f\u652f\u63f4", (dialog, which) -> request("support_return", null, false)).show());
        } else {
            text("\u53bb\u65c5\u4f34\u71df\u5730\u9080\u8acb\u5bf5\u7269\uff0c\u65b0\u589e 3,000 \u6b65\u5c31\u80fd\u5b8c\u6210\u53cb\u60c5\u652f\u63f4\u3002",
                    15, 0xFFA6BBC3);
            // Jumps straight to the visits tab, where pets can be borrowed.
            button("\u53bb\u627e\u652f\u63f4\u5925\u4f34", true, () -> { page = 1; render(); });
        }
        text("\u6700\u8fd1\u7684\u540c\u884c", 19, 0xFFF1F4F5);
        JSONArray loans = state.optJSONArray("loans");
        if (loans == null || loans.length() == 0) {
            text("\u6bcf\u4e00\u8d9f\u53cb\u60c5\u652f\u63f4\u6703\u8a18\u9304\u5728\u9019\u88e1\u3002", 13, 0xFFA6BBC3);
        } else {
            // Shows at most the eight most recent loan entries, skipping nulls.
            for (int index = 0; index < Math.min(8, loans.length()); index++) {
                JSONObject loan = loans.optJSONObject(index);
                if (loan != null) {
                    String label = (loan.optBoolean("borrowed") ? "\u8207 " : "\u652f\u63f4 ") + loan.optString("name");
                    text(label + " \u00b7 " + CampPresentation.loanState(loan.optString("state")) + "\n"
                            + SquadPresentation.number(loan.optLong("steps")) + " / 3,000 \u6b65", 14, 0xFFA6BBC3);
                }
            }
        }
        text("\u6bcf\u5c0d\u65c5\u4f34\u6bcf\u5929\u4e00\u6b21\u56de\u994b\uff0c\u6bcf\u4eba\u6bcf\u5929\u6700\u591a\u4e09\u4efd\u3002\u5bf5\u7269\u53ef\u540c\u6642\u652f\u63f4\u4e09\u4f4d\u670b\u53cb\uff1b\u652f\u63f4\u4e0d\u6539\u8b8a RO \u734e\u52f5\uff0c\u4e5f\u4e0d\u6d88\u8017\u6216\u8f49\u79fb\u5bf5\u7269\u3002\u4e03\u5929\u5167\u540c\u6b65\u624d\u6703\u8a08\u5165\u3002",
                12, 0xFFA6BBC3);
    }

    private void progress(long value, long goal) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax((int) goal);
        // The value is capped at the goal, so 4200 steps toward 3000 shows a full bar; both are
        // cast to int for ProgressBar.
        bar.setProgress((int) Math.min(goal, value));
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFC3F65B));
        add(bar);
    }

    private void outings(JSONObject state) {
        JSONObject active = CampPresentation.activeOuting(state);
        if (active == null) {
            text("\u540c\u4e00\u500b\u76ee\u6a19\uff0c\u5404\u81ea\u8d70\u4e5f\u7b97\u4e00\u8d77", 24, 0xFFF1F4F5);
            text("2\uff5e4 \u4eba \u00b7 \u6236\u5916\u6216\u8dd1\u6b65\u6a5f\u90fd\u80fd\u53c3\u52a0", 14, 0xFFEACC82);
            button("\u5efa\u7acb\u7d50\u4f34\u6d3b\u52d5", true, () -> createOuting());
            button("\u8f38\u5165\u6d3b\u52d5\u9080\u8acb\u78bc", false, () -> joinOuting());
        } else {
            add(new OutingCard(activity, active));
            // CampPresentation.mine gives the player's own steps within the outing, shown against
            // the outing's goal.
            long mine = CampPresentation.mine(active);
            text("\u6211\u7684\u540c\u884c " + SquadPresentation.number(mine) + " / "
                    + SquadPresentation.number(active.optLong("goal")) + " \u6b65", 18, 0xFFC3F65B);
            progress(mine, active.optLong("goal"));
            // The begin button appears only until the outing is activated, and it syncs steps
            // before the outing_begin request.
            if (!active.optBoolean("activated")) {
                text("\u958b\u59cb " + SquadPresentation.date(active.optLong("starts"))
                        + "\n\u6d3b\u52d5\u958b\u59cb\u5f8c\uff0c\u51fa\u767c\u524d\u5148\u6309\u4e00\u6b21\u300c\u958b\u59cb\u540c\u884c\u300d\u3002",
                        14, 0xFFEACC82);
                button("\u958b\u59cb\u540c\u884c", true, () -> request("outing_begin", null, true));
            }
            button("\u540c\u6b65\u7d50\u4f34\u6210\u679c", true, () -> request("state", null, true));
            button("\u5206\u4eab\u6d3b\u52d5\u9080\u8acb\u78bc", false, () -> share("\u4e00\u8d77\u53c3\u52a0\u5c71\u5883\u5065\u884c\u300c" + active.optString("title")
                    + "\u300d\uff01\n\u6d3b\u52d5\u78bc\uff1a" + active.optString("code")
                    + "\n\u300c\u65c5\u4f34\u8207\u5c0f\u968a \u2192 \u71df\u5730\u8207\u7d50\u4f34 \u2192 \u7d50\u4f34\u6d3b\u52d5\u300d\u8f38\u5165\u4ee3\u78bc\u3002\n"
                    + SquadPresentation.date(active.optLong("starts")) + " \u958b\u59cb\uff0c\u6bcf\u4eba "
                    + active.optLong("goal")
                    + " \u6b65\uff0c\u6236\u5916\u6216\u8dd1\u6b65\u6a5f\u90fd\u80fd\u53c3\u52a0\u3002"));
            button("\u8907\u88fd\u6d3b\u52d5\u78bc\uff1a" + active.optString("code"), false, () -> {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("\u7d50\u4f34\u6d3b\u52d5", active.optString("code")));
                toast("\u6d3b\u52d5\u78bc\u5df2\u8907\u88fd\u3002");
            });
            button("\u88fd\u4f5c\u9019\u4e00\u8d9f\u7684\u7d00\u5ff5\u5361", false, () -> media.open(active));
            button("\u96e2\u958b\u9019\u5834\u6d3b\u52d5", false, () -> AdventureUi.dialog(activity).setTitle("\u96e2\u958b\u7d50\u4f34\u6d3b\u52d5\uff1f")
                    .setMessage("\u5df2\u8d70\u7684\u6b65\u6578\u7559\u5728\u5718\u9ad4\u7d00\u9304\uff1b\u96e2\u958b\u5f8c\u7121\u6cd5\u518d\u52a0\u5165\u672c\u5834\uff0c\u4e5f\u4e0d\u6703\u53d6\u5f97\u5f8c\u7e8c\u5b8c\u6210\u56de\u994b\u3002")
                    .setNegativeButton("\u7559\u4e0b", null)
                    .setPositiveButton("\u96e2\u958b", (dialog, which) -> request("outing_leave", null, false)).show());
        }
        text("\u8d70\u5b8c\uff0c\u4e00\u8d77\u7559\u4e0b\u7d00\u5ff5", 19, 0xFFF1F4F5);
        text("\u5169\u4f4d\u4ee5\u4e0a\u65c5\u4f34\u5404\u81ea\u9054\u6a19\uff0c\u9054\u6a19\u8005\u7372\u5f97\u7d50\u4f34\u7d00\u9304\u53ca\u5c0f\u5c4b\u6750\u6599 \u00d71\uff08\u6bcf\u65e5\u6700\u591a\u4e00\u4efd\uff09\u3002\u5176\u4ed6\u968a\u54e1\u53ef\u5728\u622a\u6b62\u524d\u7e7c\u7e8c\u5b8c\u6210\u3002",
                14, 0xFFEACC82);
        JSONArray finished = state.optJSONArray("outings");
        if (finished != null) {
            for (int index = 0; index < finished.length(); index++) {
                JSONObject outing = finished.optJSONObject(index);
                // Every listed outing not in the active state gets a button that opens its
                // keepsake card.
                if (outing != null && !outing.optString("state").equals("active")) {
                    button(outing.optString("title") + " \u00b7 " + SquadPresentation.number(outing.optLong("steps"))
                            + " \u6b65 \u00b7 \u770b\u7d00\u5ff5\u5361", false, () -> media.open(outing));
                }
            }
        }
        text("\u52a0\u5165\u5f8c\u65b0\u589e\u4e14\u5b8c\u6210\u540c\u6b65\u7684\u6b65\u6578\u624d\u6703\u8a08\u5165\uff0c\u8acb\u5728\u6d3b\u52d5\u622a\u6b62\u524d\u540c\u6b65\u3002\u53ef\u540c\u6642\u53c3\u52a0\u5c0f\u968a\u9060\u5f81\uff1b\u4e0d\u9700\u8981\u4e00\u8d77\u958b\u8457\u624b\u6a5f\uff0c\u4e5f\u6c92\u6709\u4f4d\u7f6e\u5206\u4eab\u3002\u7269\u54c1\u50c5\u4f9b APP \u4f7f\u7528\u3002",
                12, 0xFFA6BBC3);
    }

    private void createOuting() {
        LinearLayout root = column();
        android.widget.Spinner type = spinner(root, "\u9019\u6b21\u60f3\u600e\u9ebc\u51fa\u767c",
                new String[]{"\u6668\u5149\u540c\u884c", "\u4e0b\u73ed\u8d70\u8d70", "\u9031\u672b\u5c0f\u65c5\u884c"}, 0);
        android.widget.Spinner scene = spinner(root, "\u5408\u7167\u98a8\u666f", CampPresentation.SCENES, 0);
        android.widget.Spinner target = spinner(root, "\u6bcf\u4eba\u76ee\u6a19",
                new String[]{"1,000 \u6b65", "3,000 \u6b65", "5,000 \u6b65"}, 1);
        android.widget.Spinner start = spinner(root, "\u51fa\u767c\u6642\u9593\uff08\u53f0\u7063\u6642\u9593\uff09",
                new String[]{"\u73fe\u5728\u51fa\u767c", "\u660e\u5929\u4e0a\u5348 9 \u9ede"}, 0);
        android.widget.Spinner hours = spinner(root, "\u6d3b\u52d5\u671f\u9593",
                new String[]{"2 \u5c0f\u6642", "24 \u5c0f\u6642", "3 \u5929"}, 1);
        AdventureUi.dialog(activity).setTitle("\u5efa\u7acb\u7d50\u4f34\u6d3b\u52d5").setView(root)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u5efa\u7acb\u4e26\u53d6\u5f97\u9080\u8acb\u78bc", (dialog, which) -> request("outing_create", data("title", type.getSelectedItemPosition(), "scene", scene.getSelectedItemPosition(), "goal", new int[]{1000, 3000, 5000}[target.getSelectedItemPosition()], "start", start.getSelectedItemPosition() == 0 ? "now" : "tomorrow9", "duration", new int[]{7200, 86400, 259200}[hours.getSelectedItemPosition()]), true)).show();
    }

    private void joinOuting() {
        EditText code = new EditText(activity);
        code.setSingleLine(true);
        code.setTextColor(0xFFF1F4F5);
        code.setHint("\u6d3b\u52d5\u9080\u8acb\u78bc");
        code.setHintTextColor(0xFFA6BBC3);
        AdventureUi.dialog(activity).setTitle("\u52a0\u5165\u7d50\u4f34\u6d3b\u52d5")
                .setMessage("\u53c3\u52a0\u5f8c\uff0c\u968a\u54e1\u6703\u770b\u5230\u4f60\u7684\u65c5\u4f34\u540d\u7247\u8207\u672c\u6b21\u6b65\u6578\u8ca2\u737b\u3002")
                .setView(code).setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u52a0\u5165", (dialog, which) -> request("outing_join", data("code", code.getText().toString().trim().toUpperCase(Locale.ROOT).replace(" ", "")), true)).show();
    }

    private void share(String text) {
        try {
            // Opens the system share chooser with the invitation text; any failure to start it
            // falls back to a toast.
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "\u9080\u8acb\u670b\u53cb\u540c\u884c"));
        } catch (Exception error) {
            toast("\u53ef\u4ee5\u6539\u7528\u8907\u88fd\u6d3b\u52d5\u78bc\u3002");
        }
    }

    private void toast(String text) {
        // Skips toasts once the activity is destroyed, since a toast needs a live context.
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
