/*
 * Builds and drives the expedition dialogs: a setup sheet for picking route, strategy, companion
 * and focus length, a live focus-exercise sheet, a full-screen result page and a history list.
 * Each screen reads a fresh snapshot from the expedition store, and user choices go out through
 * Host callbacks; the result page is the only screen that calls reconcile and review on the store
 * directly. Only one dialog is held at a time, because show and showReportPage both call close
 * first, which bumps reportGeneration and cancels every pending handler callback. While the focus
 * sheet is up, tick refreshes it once a second, and health step reads on the result page complete
 * asynchronously and are dropped if their page has gone.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class ExpeditionPage {
    /**
     * Callbacks to the page's owner. begin starts a timed session with the chosen route, strategy,
     * pet slot (or -1 when travelling alone) and minutes. configure saves the same choices without
     * starting. finish ends the running session early. changed is called after a scene pickup or
     * when the result page is accepted.
     */
    public interface Host {
        void begin(int route, int strategy, int petIndex, int minutes);
        void configure(int route, int strategy, int petIndex);
        void finish();
        void changed();
    }

    private final Activity activity;
    private final ExpeditionStore store;
    private final WardrobeStore wardrobe;
    private final PetStore pet;
    private final Host host;
    /**
     * Main-thread handler whose only posted work here is tick; close, pause and the sheet's
     * dismiss listener remove all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only to feed the scene's reward display: the projected confirmedEarned value plus
     * ledger or covered step counts.
     */
    private final WalkStore core;
    private Dialog dialog;
    /**
     * The focus-sheet views below are assigned by showFocus. A non-null timer is what tick treats
     * as "focus sheet is live"; show's dismiss listener and close both reset it.
     */
    private TextView timer;
    private ProgressBar progress;
    private TextView detail;
    private TextView steps;
    private Button finish;
    private SceneView exerciseScene;
    private JobStore jobs;
    private CampClient camps;
    /**
     * Id of the session whose report page was last opened; a health read only updates views if
     * this still matches its session.
     */
    private String reportId = "";
    /**
     * Incremented by close and by the report page's dismiss listener; readSession captures it
     * before reading and discards view updates if it has moved on.
     */
    private int reportGeneration;
    private boolean readingHealth;
    private long readRequested;
    private TextView reading;

    public ExpeditionPage(Activity activity, ExpeditionStore store, WardrobeStore wardrobe, PetStore pet, Host host) {
        this.activity = activity;
        this.store = store;
        this.wardrobe = wardrobe;
        this.pet = pet;
        this.host = host;
        this.core = WalkStore.get(activity);
    }
    private int dp(float v){return AdventureUi.dp(activity,v);}
    private LinearLayout column(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private TextView text(String s,int sp,int color,boolean bold){return AdventureUi.text(activity,s,sp,color,bold);}
    /**
     * Adds a full-width, wrap-content child with a top margin in dp. Colours throughout this class
     * are packed ARGB ints written as signed decimals.
     */
    private void add(LinearLayout p,View v,int topDp){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(topDp);p.addView(v,lp);}
    private Button button(String s,boolean gold,Runnable r){Button b=AdventureUi.button(activity,s,gold);b.setOnClickListener(v->r.run());return b;}
    private TextView note(String s){TextView t=text(s,12,-5850173,false);t.setLineSpacing(dp(4),1);return t;}
    private LinearLayout panel(){LinearLayout l=column();l.setPadding(dp(14),dp(14),dp(14),dp(14));l.setBackground(AdventureUi.surface(activity,-15126725,16));return l;}

    /**
     * Replaces any current dialog with a bottom sheet. When the sheet is dismissed, its listener
     * deactivates the scene, cancels tick and nulls timer, so a late tick returns at its first
     * check.
     */
    private void show(String title, View content) {
        close();
        dialog = AdventureUi.sheet(activity, title, content);
        dialog.setOnDismissListener(d -> {
            if (exerciseScene != null) { exerciseScene.active = false; exerciseScene = null; }
            handler.removeCallbacksAndMessages(null);
            timer = null;
        });
    }

    /**
     * Refreshes the focus sheet from a fresh snapshot each second. An early return skips the
     * repost at the end, which ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (timer == null || !showing() || activity.isFinishing()) return;
            ExpeditionModel value = store.snapshot(); ExpeditionModel.Session s = value.session;
            if (s == null) return;
            if (exerciseScene != null) {
                exerciseScene.setSupport(camps == null ? null : camps.support());
                exerciseScene.updateJourney(value);
                exerciseScene.rewards.observe(core.projected("confirmedEarned"), core.coveredSteps());
                exerciseScene.invalidate();
            }
            // Example: 754,321 ms left gives 754321 / 60000 = 12 minutes and (754321 / 1000) % 60
            // = 34 seconds, shown as "12:34"; past the deadline it clamps to 0.
            long remaining = Math.max(0, s.deadline - System.currentTimeMillis());
            timer.setText(s.running() ? String.format(Locale.TAIWAN, "%02d:%02d",
                    remaining / 60_000L, (remaining / 1_000L) % 60L) : "運動完成");
            // Once the session stops running, the finish button is rewired from host.finish to
            // opening this session's report. The loop keeps reposting so the text stays current.
            if (s.running()) steps.setText(String.format(Locale.TAIWAN, "即時新增 %,d 步", s.observed));
            else { steps.setText("成果已保留，隨時查看"); finish.setText("查看這次運動成果"); finish.setOnClickListener(x -> report(s.id)); }
            // Steps to the next event are nextNode() minus progress, e.g. node 1,500 with progress
            // 1,240 shows 260.
            detail.setText(ExpeditionModel.ROUTES[value.route] + " · " + ExpeditionModel.specialtyName(value.petRoot)
                    + "\n距離下一個事件 " + (value.nextNode() - value.progress) + " 步 · 收穫自動保存\n結束後依健康資料核對本次時段步數");
            // The bar's max is ExpeditionModel.TRIP, set in showFocus, so progress is shown in raw
            // steps.
            progress.setProgress((int) value.progress);
            handler.postDelayed(this, 1000);
        }
    };

    public boolean showing() { return dialog != null && dialog.isShowing(); }
    public void setJobs(JobStore value) { jobs = value; }
    public void setCampClient(CampClient value) { camps = value; }
    /**
     * Stops tick and the scene's motion but keeps timer set, so resume can restart the loop on the
     * same views.
     */
    public void pause() { handler.removeCallbacksAndMessages(null);
        if (exerciseScene != null) { exerciseScene.active = false; exerciseScene.stopMotion(); } }
    public void resume() {
        if (exerciseScene != null) exerciseScene.active = true;
        // Removing before posting keeps a repeated resume from starting a second concurrent tick
        // loop.
        if (timer != null) { handler.removeCallbacks(tick); handler.post(tick); }
    }
    /**
     * Bumping the generation here makes any health read still in flight for a report page leave
     * its views alone.
     */
    public void close() { reportGeneration++;
        if (exerciseScene != null) { exerciseScene.active = false; exerciseScene = null; }
        handler.removeCallbacksAndMessages(null);
        // dialog is nulled even when it was already null. Only dismiss() is conditional. Its
        // listener goes first: Android posts it, and it would clear the next dialog's tick.
        if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); } dialog = null; timer = null; }
    /**
     * showFocus falls back to setup when there is no session and to report when the session has
     * ended, so open can land on any of three screens.
     */
    public void open() { if (store.snapshot().quiet()) showFocus(); else setup(); }

    /**
     * Adds a label and a styled spinner. A negative saved index is clamped to the first item. The
     * getView override styles only the closed spinner face; dropdown rows use the stock dropdown
     * layout.
     */
    private Spinner select(LinearLayout parent, String label, String[] items, int selected) {
        add(parent, text(label, 13, -920331, true), 16);
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int position, View convert, android.view.ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convert, parent);
                v.setTextColor(-920331); v.setTextSize(15);
                v.setPadding(dp(12), dp(12), dp(12), dp(12)); return v; } };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, selected));
        spinner.setBackground(AdventureUi.surface(activity, -14468280, 12));
        add(parent, spinner, 6); return spinner;
    }

    public void setup() {
        ExpeditionModel value = store.snapshot();
        LinearLayout layout = column();
        JourneyArtView art = new JourneyArtView(activity, store, wardrobe, pet);
        add(layout, art, 0);
        add(layout, text("走一段路，帶回新的故事。", 21, -920331, true), 17);
        add(layout, note("每趟 6,000 步，可分多次走完。手機收起來，冒險也會繼續。"), 8);
        Spinner route = select(layout, "這次想往哪裡去", ExpeditionModel.ROUTES, value.nextRoute);
        Spinner strategy = select(layout, "探索方式", new String[]{
                "尋寶優先 · 每趟收藏進度＋2、點心×1",
                "穩健攻略 · 每趟收藏進度＋1、點心×3"}, value.nextStrategy);
        // ids maps spinner position to pet slot. Example: pets in slots 2 and 7 with nextPet 7
        // give ids [2, 7] and selectedPet 1.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int selectedPet = 0;
        PetCollection collection = pet == null ? null : pet.collection();
        if (collection != null) for (int i = 0; i < 10; i++) if (collection.pets[i] != null) {
            if (i == value.nextPet) selectedPet = ids.size(); ids.add(i);
            // The slot equal to PetCatalog.LEGACY gets a fixed label instead of its NAMES entry.
            labels.add((i == PetCatalog.LEGACY ? "瘋兔" : PetCatalog.NAMES[i]) + " · "
                    + ExpeditionModel.specialtyName(i)); }
        // With no pets, one solo entry holding -1 keeps ids.get(position) valid, so begin and
        // configure receive -1.
        if (ids.isEmpty()) { ids.add(-1); labels.add("先獨自出發，也能完整探索"); }
        Spinner petSpinner = select(layout, "同行夥伴", labels.toArray(new String[0]), selectedPet);
        add(layout, note("尋寶／偵察：每趟收藏進度額外＋1；守護：點心額外×2；採集：小屋材料額外×2；應援：點心與材料各額外×1。每趟另有小屋材料×1。"), 8);
        LinearLayout target = panel();
        TextView targetText = text("", 16, -1389438, true);
        ImageView targetIcon = new ImageView(activity);
        targetIcon.setAdjustViewBounds(true);
        targetIcon.setMaxHeight(dp(60));
        TextView targetCount = note("");
        add(target, targetText, 0); add(target, targetIcon, 8); add(target, targetCount, 7);
        add(layout, target, 16);
        // A Spinner also reports its initial selection, so the collection preview is filled before
        // the user touches the route.
        route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                ExpeditionModel current = store.snapshot();
                art.previewRoute(i);
                // Each route cycles through three styles by stylesGranted % 3, e.g. 4 grants picks
                // column 1. Research shows progress toward the next item as research % 10, e.g. 23
                // shows "3 / 10".
                int style = ExpeditionModel.STYLES[i][(int) (current.stylesGranted[i] % 3)];
                targetText.setText("下一件旅程收藏 · " + WardrobeLedger.NAMES[style]);
                targetIcon.setImageBitmap(new CharacterArt(activity).image("costume_" + style));
                targetCount.setText("收藏進度 " + (current.research[i] % 10) + " / 10 · 達成自動存入衣櫥\n已有的款式會增加數量，可供既有幻裝鍊成使用。");
            }
            @Override public void onNothingSelected(AdapterView<?> p) { } });
        if (value.enabled && value.progress > 0) {
            add(layout, note("目前「" + ExpeditionModel.ROUTES[value.route] + "」已走 "
                    + value.progress + " / 6,000 步。變更路線、策略或同行專長會在下一趟生效。"), 12);
        }
        // minutes is a one-element array so the click lambdas can change it. The button matching
        // the default 30 starts gold. Real listeners are attached later, once start exists,
        // because they also rewrite start's label.
        int[] minutes = {30}; LinearLayout times = new LinearLayout(activity);
        int[] choices = {15, 30, 45, 60}; Button[] timeButtons = new Button[choices.length];
        for (int i = 0; i < choices.length; i++) {
            int m = choices[i]; timeButtons[i] = button(m + " 分", m == minutes[0], () -> {});
            times.addView(timeButtons[i], new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        add(layout, text("專心運動時間", 13, -920331, true), 18);
        add(layout, times, 8);
        // Spinner positions and minutes are read at click time, so later changes to the selection
        // are honoured.
        Button start = button("開始 " + minutes[0] + " 分鐘專心運動", true,
                () -> host.begin(route.getSelectedItemPosition(), strategy.getSelectedItemPosition(),
                        ids.get(petSpinner.getSelectedItemPosition()), minutes[0]));
        for (int i = 0; i < timeButtons.length; i++) {
            final int index = i;
            // Highlights only the tapped button by repainting every button's text colour and
            // background.
            timeButtons[i].setOnClickListener(v -> {
                minutes[0] = choices[index];
                for (int j = 0; j < timeButtons.length; j++) {
                    timeButtons[j].setTextColor(j == index ? -14601434 : -920331);
                    timeButtons[j].setBackground(AdventureUi.surface(activity,
                            j == index ? -3934629 : -14666432, 11));
                }
                start.setText("開始 " + minutes[0] + " 分鐘專心運動");
            });
        }
        add(layout, start, 16);
        add(layout, button("只儲存路線，隨日常步行探索", false,
                () -> host.configure(route.getSelectedItemPosition(), strategy.getSelectedItemPosition(),
                        ids.get(petSpinner.getSelectedItemPosition()))), 8);
        add(layout, note("運動中不跳獎勵彈窗、不播放遊戲音效。時間到不會中斷冒險；獎勵只依實際步數推進。"), 12);
        add(layout, button("旅程紀錄與運動成果", false, this::history), 16);
        // Shows the store's last error message when it is non-empty.
        if (!store.error.isEmpty()) add(layout, note(store.error), 10);
        show("準備出發", layout);
    }

    /**
     * Opens the live sheet only for a running session; the scene's reward display is baselined
     * here, and tick later feeds it current values through observe.
     */
    public void showFocus() {
        ExpeditionModel value = store.snapshot();
        if (value.session == null) { setup(); return; }
        if (!value.session.running()) { report(value.session.id); return; }
        LinearLayout layout = column();
        add(layout, text("專心走路，冒險交給夥伴。", 22, -920331, true), 0);
        add(layout, note("不必操作 · 可鎖屏 · 提前結束也保留進度"), 8);
        TextView clock = text("", 52, -3934629, true); clock.setGravity(Gravity.CENTER);
        add(layout, clock, 20);
        TextView stepCount = text("", 20, -920331, true); stepCount.setGravity(Gravity.CENTER);
        add(layout, stepCount, 8);
        SceneView scene = new SceneView(activity);
        scene.wardrobe = wardrobe; scene.companion = pet; scene.jobs = jobs;
        scene.setSupport(camps == null ? null : camps.support());
        scene.updateJourney(value);
        // Captures the projected confirmedEarned and ledger step count at open as the scene's
        // reward baseline.
        scene.rewards.baseline(core.projected("confirmedEarned"), core.ledger.steps);
        scene.onPickup = host::changed;
        add(layout, scene, 18);
        TextView subtitle = note(""); add(layout, subtitle, 12);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax((int) ExpeditionModel.TRIP); bar.setProgressTintList(ColorStateList.valueOf(-3934629));
        add(layout, bar, 8);
        Button end = button("提前結束，查看成果", false, host::finish); add(layout, end, 18);
        add(layout, note("關閉這個畫面不會停止紀錄。若健康資料延後更新，回來後會補算。"), 12);
        show("專心運動", layout);
        // These fields are set after show because show calls close, which nulls exerciseScene and
        // timer and clears the handler. Assigning them earlier would wipe them, and posting tick
        // earlier would cancel it.
        exerciseScene = scene; exerciseScene.active = true;
        timer = clock; steps = stepCount; detail = subtitle; progress = bar; finish = end;
        handler.post(tick);
    }

    /**
     * Shows report content in a full-screen dialog with a header close button and a footer primary
     * button. The insets listener pads the root so content stays clear of the system bars.
     */
    private void showReportPage(LinearLayout content, Runnable primaryAction) {
        close();
        Dialog page = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog = page;
        LinearLayout root = column();
        root.setBackgroundColor(-15919836);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(10), dp(16), dp(10));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.original_nav_walk);
        header.addView(icon, new LinearLayout.LayoutParams(dp(27), dp(30)));
        header.addView(text("  運動成果", 22, -920331, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button("×", false, this::close);
        close.setTextSize(23); close.setContentDescription("關閉運動成果，紀錄仍會保留");
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header);

        content.setPadding(dp(16), dp(5), dp(16), dp(20));
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout footer = column();
        footer.setPadding(dp(16), dp(10), dp(16), dp(12)); footer.setBackgroundColor(-15522768);
        Button done = button("收好成果，返回健行", true, primaryAction);
        done.setTextSize(15); done.setTypeface(null, Typeface.BOLD);
        add(footer, done, 0);
        root.addView(footer);

        page.setContentView(root);
        // Dismissing the page invalidates any health read in flight and cancels handler work.
        // close removes this listener before dismissing but bumps the generation itself.
        page.setOnDismissListener(d -> { reportGeneration++; handler.removeCallbacksAndMessages(null); });
        page.show();
        Window window = page.getWindow();
        // Makes the page fill the screen and colours the status and navigation bars to match the
        // root and footer backgrounds.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setStatusBarColor(-15919836); window.setNavigationBarColor(-15522768);
    }

    /**
     * Returns silently if the id is not in the snapshot's session list; otherwise it builds the
     * result page and starts a health step read at once.
     */
    public void report(String sessionId) {
        ExpeditionModel value = store.snapshot();
        ExpeditionModel.Session s = find(value, sessionId);
        if (s == null) return;
        reportId = sessionId;
        LinearLayout layout = column();
        FocusResultCard result = new FocusResultCard(activity, s);
        add(layout, result, 0);
        add(layout, new JourneyProgressCard(activity, value), 12);
        int nextStyle = FocusReportPresentation.nextStyle(value);
        LinearLayout collection = panel();
        LinearLayout collectionHead = new LinearLayout(activity); collectionHead.setGravity(Gravity.CENTER_VERTICAL);
        ImageView styleIcon = new ImageView(activity); styleIcon.setImageBitmap(new CharacterArt(activity).image("costume_" + nextStyle));
        collectionHead.addView(styleIcon, new LinearLayout.LayoutParams(dp(58), dp(58)));
        LinearLayout collectionText = column(); collectionText.setPadding(dp(12), 0, 0, 0);
        add(collectionText, text("下一件旅程收藏", 11, -1389438, false), 0);
        add(collectionText, text(WardrobeLedger.NAMES[nextStyle], 18, -920331, true), 6);
        collectionHead.addView(collectionText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        collectionHead.addView(text((value.research[value.route] % 10) + " / 10", 17, -3934629, true));
        collection.addView(collectionHead);
        ProgressBar collectionProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        collectionProgress.setMax(10); collectionProgress.setProgress((int) (value.research[value.route] % 10));
        collectionProgress.setProgressTintList(ColorStateList.valueOf(-3934629));
        add(collection, collectionProgress, 8);
        add(collection, note("累積收藏進度，達成後自動存入衣櫥。"), 6);
        add(layout, collection, 12);
        if (!value.events.isEmpty()) {
            add(layout, text("旅程近況", 16, -920331, true), 23);
            // Lists at most the first three events. Node 5 gets the gift icon, node 4 the swords
            // icon and any other node the milestone icon.
            for (int i = 0; i < Math.min(3, value.events.size()); i++) {
                JSONObject event = value.events.get(i);
                LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(11), dp(12), dp(11));
                row.setBackground(AdventureUi.surface(activity, -15258312, 12));
                ImageView eventIcon = new ImageView(activity); int node = event.optInt("node");
                eventIcon.setImageResource(node == 5 ? R.drawable.original_gift : node == 4 ? R.drawable.original_swords : R.drawable.original_milestone);
                row.addView(eventIcon, new LinearLayout.LayoutParams(dp(27), dp(27)));
                TextView eventText = text(event.optString("text"), 13, -920331, false); eventText.setPadding(dp(12), 0, 0, 0); eventText.setLineSpacing(dp(3), 1); row.addView(eventText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                add(layout, row, 8);
            }
        }
        if (s.recovered) add(layout, note("這次運動由舊手機備份收存，結束時間為最後備份時刻；保留當時已記錄的成果。"), 10);

        // A readAt of 0 means no health reading has been stored for this session yet.
        TextView updateStatus = note(s.readAt == 0 ? "健康步數尚待整理" : "最近更新 " + stamp(s.readAt));
        updateStatus.setTextSize(11);
        LinearLayout updateRow = new LinearLayout(activity); updateRow.setGravity(Gravity.CENTER_VERTICAL);
        updateRow.addView(updateStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button updateSteps = button("更新步數", false, () -> {}); updateRow.addView(updateSteps, new LinearLayout.LayoutParams(dp(94), ViewGroup.LayoutParams.WRAP_CONTENT));
        add(layout, updateRow, 18);
        LinearLayout sync = panel();
        add(sync, note("本次步數依運動開始與結束的時間區間整理；旅程進度則可跨次累積，兩者數字可能不同。\n\n健康來源若延後同步，可按「更新步數」再次整理。RO 物資仍以原本同步結果為準，本頁不會再次發放獎勵。\n\n旅程近況包含回來時補算的事件。尚未走完的路會繼續保留。"), 0);
        if (!value.grants.isEmpty()) add(sync, note("旅程收穫待存入收藏，既有成果已保留。"), 10);
        // The sync explanation starts hidden; the toggle flips its visibility and swaps the
        // toggle's label.
        sync.setVisibility(View.GONE);
        Button toggle = button("紀錄與同步說明  ⌄", false, () -> {});
        toggle.setTextSize(12); toggle.setOnClickListener(v -> {
            boolean hide = sync.getVisibility() == View.VISIBLE; sync.setVisibility(hide ? View.GONE : View.VISIBLE);
            toggle.setText(hide ? "紀錄與同步說明  ⌄" : "收起說明  ⌃"); });
        add(layout, toggle, 10); add(layout, sync, 8);
        showReportPage(layout, () -> {
            ExpeditionModel now = store.snapshot();
            // The page closes if the session was cleared or replaced, or if store.review()
            // succeeds. review() runs only when the current session is still this one, and on
            // failure the store's error is shown as a toast and the page stays open.
            if (now.session == null || !now.session.id.equals(sessionId) || store.review()) {
                host.changed(); close();
            } else Toast.makeText(activity, store.error, Toast.LENGTH_LONG).show();
        });
        // Wiring and the first read come after showReportPage because its close bumps
        // reportGeneration. A read started earlier would capture a stale generation and never
        // update the page.
        updateSteps.setOnClickListener(v -> readSession(sessionId, result, updateStatus, updateSteps));
        readSession(sessionId, result, updateStatus, updateSteps);
    }

    /**
     * Linear search of the snapshot's sessions; returns null when no id matches.
     */
    private static ExpeditionModel.Session find(ExpeditionModel value, String id) {
        for (ExpeditionModel.Session s : value.sessions) if (s.id.equals(id)) return s; return null;
    }

    /**
     * Reads health-platform steps for the session's start-to-end window. Running or unknown
     * sessions are skipped. The refresh button stays disabled until a result arrives for the live
     * page.
     */
    private void readSession(String id, FocusResultCard result, TextView status, Button refresh) {
        ExpeditionModel.Session s = find(store.snapshot(), id);
        if (s == null || s.running()) return;
        long requested = System.currentTimeMillis(); int generation = reportGeneration;
        refresh.setEnabled(false); status.setText("正在更新健康步數…");
        FocusHealthRead.read(activity, s.start, s.end, (value, error) -> activity.runOnUiThread(() -> {
            if (activity.isDestroyed()) return;
            // Reconciliation runs whenever a non-negative count arrives, even if the page has
            // since closed, so the store still records it. A negative value marks a failed read.
            boolean changed = value >= 0 && store.reconcile(id, value, requested);
            // Only touch the views if this report page is still the one that asked.
            if (generation != reportGeneration || !showing() || !reportId.equals(id)) return;
            refresh.setEnabled(true);
            if (changed) { result.updateRecord(find(store.snapshot(), id));
                status.setText("最近更新 " + stamp(requested)); }
            else status.setText(value >= 0 ? store.error : s.exactSteps < 0
                    ? "步數尚待更新，可稍後重試" : "暫時無法更新，已保留上次紀錄");
        }));
    }

    /**
     * Lists every stored session as a button that reopens the focus sheet for a running session or
     * its report otherwise, followed by every stored event labelled with its route.
     */
    public void history() {
        ExpeditionModel value = store.snapshot(); LinearLayout c=column();
        add(c,text("累積完成 "+value.completed+" 趟旅程",22,-3934629,true),0);
        if(value.sessions.isEmpty())add(c,note("完成第一次專心運動後，這裡會留下紀錄。"),15);
        for(ExpeditionModel.Session s:value.sessions)add(c,button(stamp(s.start)+" · "+(s.running()?"進行中":s.exactSteps<0?"步數待整理":String.format(Locale.TAIWAN,"%,d 步",s.exactSteps)),false,()->{if(s.running())showFocus();else report(s.id);}),10);
        add(c,text("旅途事件",18,-920331,true),24);
        for(JSONObject e:value.events)add(c,note(ExpeditionModel.ROUTES[e.optInt("route")]+" · "+e.optString("text")),12);
        add(c,note("運動紀錄保留最近 20 次，旅途事件保留最近 40 筆。可在「帳號 → 收藏與旅程備份」保存到帳號，換機後恢復。"),20);
        show("旅程紀錄",c);
    }

    /**
     * Formats as month/day hour:minute in Asia/Taipei time, whatever the device's zone.
     */
    private static String stamp(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of("Asia/Taipei"))
                .format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));
    }
}
