/*
 * Hosts the walking app's single screen. It builds a five-page flipper (walk, rewards, wardrobe,
 * pet, account) with a bottom nav, wires the optional stores and pages together, and keeps every
 * view current through refresh(). Step data arrives two ways: Health Connect reads started by
 * readHealth, and live step-detector events that add to the store's live counters between reads.
 * Both feed the shared WalkStore, which is locked whenever its ledger or live fields are touched.
 * While the activity is in the foreground, a one-second ticker re-renders, re-reads health every
 * ten seconds and starts background uploads through runNetwork's single-thread executor. onResume
 * arms baselines and motion, onPause tears them down, and results from other threads are posted
 * back to the main looper before they touch views.
 */
package tw.galdanex.ro.walk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Packed ARGB color ints, used as the shared palette for text, card fills and progress tints
     * across the screen.
     */
    private static final int BG = -15985628, CARD = -14931651, INK = -1051396, MUTED = -5654067, LIME = -4131501;
    /**
     * Main-looper handler: health-read and network callbacks post through it, so all view and flag
     * changes happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so pairing and sync requests run one at a time in submission order. It is
     * also passed to the social and camp pages, so their work shares the same queue.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private WalkStore store;
    private WardrobeStore closet;
    /**
     * Hash of closet.counts at the last render; refresh compares against it and re-renders the
     * wardrobe only when the counts change.
     */
    private int closetHash;
    private TextView status, todayStepsText, todayCoinsText, monthStepsText, daily, monthlyCaption, dateLabel, closetToast, connection, coinHint, jobLabel, jobReport;
    private Button health, sync;
    private Button socialEntry;
    private Button expeditionEntry;
    private ProgressBar monthlyBar, dailyBar;
    /**
     * Index of the page shown in the flipper, matching the nav order from 0 (walk) to 4 (account).
     */
    private int tab;
    private int filter = -1;
    private int selected = -1;
    private SceneView scene;
    private SportDashboard dashboard;
    private TextView loot;
    private ViewFlipper pages;
    private SensorManager sensors;
    /**
     * foreground limits automatic work to the resumed state. motionReady lets step-detector events
     * count only after a post-resume health read has set a baseline. busy keeps runNetwork
     * single-flight. baselineAfterRead and settleOfflineOnSync are one-shot flags armed in
     * onResume and cleared by the first successful read and the first finished sync.
     */
    private boolean foreground, motionReady, busy, baselineAfterRead, settleOfflineOnSync;
    /**
     * Time of the last automatic sync attempt, or of the last resume, which ticker uses to space
     * uploads.
     */
    private long autoSyncTime;
    /**
     * healthReadTime is the start time of the latest readHealth call; it is compared with the
     * stored last-success time to tell whether that read worked. sessionStartNanos and
     * lastStepNanos are compared directly with SensorEvent.timestamp.
     */
    private long healthReadTime, sessionStartNanos, lastStepNanos;
    /**
     * Step-detector listener: each event is one detected step, added on top of the last
     * health-read baseline.
     */
    private final SensorEventListener motionListener = new SensorEventListener() {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        @Override public void onSensorChanged(SensorEvent event) {
            // An event counts only in the foreground, after a baseline, while permission is still
            // held, at or after the session start, and strictly later than the previous accepted
            // event. A repeated timestamp is therefore never counted twice.
            if (foreground && motionReady && HealthSteps.permitted(MainActivity.this)
                    && event.timestamp >= sessionStartNanos && event.timestamp > lastStepNanos) {
                lastStepNanos = event.timestamp;
                // The ledger and live counters are shared with readHealth and refresh, so the
                // update and the save happen under the store lock.
                synchronized (store) {
                    // An earlier failed save leaves storageError set. No more live steps are
                    // recorded until it clears, and refresh shows the error instead.
                    if (!store.storageError.isEmpty()) return;
                    // Passes the read baseline and the pre-incremented count: with liveBase 8,000,
                    // the first accepted event passes (8000, 1) and the third passes (8000, 3).
                    store.ledger.foregroundTarget(store.liveBase, ++store.liveDetected);
                    store.save();
                    // Checked again because save itself can set the error; in that case the scene
                    // is not updated.
                    if (!store.storageError.isEmpty()) return;
                    // The journey and reward animation are fed while the lock is still held, so
                    // they see the same ledger state that was just saved.
                    scene.updateJourney(expedition.snapshot());
                    scene.rewards.observe(store.projected("confirmedEarned"), store.coveredSteps());
                }
                // Redraw and full re-render happen outside the lock.
                scene.invalidate(); refresh();
            }
        }
    };
    private CompanionCloudPanel cloudPanel;
    private HealthConnectionView healthConnection;
    private SyncStatusView syncStatus;
    private AdventureReports reports;
    private AchievementStore achievements;
    private PetStore pet;
    private JobStore jobs;
    private Dialog jobDialog;
    private JobPage jobPage;
    private CompanionCloud companionCloud;
    private EggRewardPresenter eggRewards;
    private WalkAudio audio;
    private ExpeditionStore expedition;
    private ExpeditionPage expeditionPage;
    private SocialClient social;
    private SocialPage socialPage;
    private CampClient camps;
    private CampPage campPage;
    private PetPage petPage;
    private WardrobePage wardrobePage;
    private LinearLayout wardrobeContent;
    private Dialog reportDialog;
    private Button reportButton;
    /**
     * Three tiles created in buildInterface; refresh updates each non-null one with the latest
     * report, today's steps, and the achievement, wardrobe and pet state.
     */
    private final RewardOverview[] rewardTiles = new RewardOverview[3];
    private DailyReportPage dailyReports;

    /**
     * Registers the live step detector. On API 29 and later it needs ACTIVITY_RECOGNITION and
     * returns silently without it; onRequestPermissionsResult calls it again once the permission
     * is granted. It runs on every resume and is paired with unregisterListener in onPause.
     */
    private void startMotion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) return;
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor detector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // Devices without a step detector rely on health-read steps only and show a status
        // message.
        if (detector != null) sensors.registerListener(motionListener, detector, SensorManager.SENSOR_DELAY_NORMAL);
        else status.setText("此手機沒有即時步行感測器；健康步數與獎勵仍可累積。");
    }
    /**
     * True while the expedition store reports a quiet exercise; both audio and automatic prompts
     * follow it.
     */
    private boolean quietExercise() { return expedition != null && expedition.quiet(); }

    /**
     * Automatic popups (egg rewards, unread reports) wait while a quiet exercise runs or while the
     * expedition page is on screen.
     */
    boolean automaticPromptsAllowed() {
        return !quietExercise()
                && (expeditionPage == null || !expeditionPage.showing());
    }

    /**
     * Shared by the expedition host's configure (times 0) and begin (times above 0). The work is
     * deferred into healthReadyAction so it runs only after a fresh health read has brought
     * ledger.steps up to date.
     */
    private void prepareExpedition(int route, int mode, int stage, int times) {
        // Only one deferred action can be pending; a second tap while a read is outstanding is
        // dropped.
        if (healthReadyAction != null) return;
        // Without health permission, the permission request is shown instead and nothing is
        // queued.
        if (!HealthSteps.permitted(this)) { requestHealth(); return; }
        healthReadyAction = () -> {
            // Jobs are brought up to date before the expedition is configured. Lifetime steps are
            // taken as the larger of the ledger and achievement totals.
            if (jobs != null) jobs.observe(store.ledger.steps,
                    achievements == null ? store.ledger.steps
                            : Math.max(store.ledger.steps, achievements.model.total),
                    JobStore.healthDays(store.preferences),
                    AchievementStore.today());
            // configure returns false when the setting was not stored. Its error text is shown
            // when present; otherwise a generic message appears.
            if (!expedition.configure(route, mode, stage, store.ledger.steps)) {
                Toast.makeText(MainActivity.this, expedition.error.isEmpty()
                        ? "旅程設定尚未儲存。" : expedition.error,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A route may name a pet root. When it differs from the selected pet, the selection
            // must succeed first, or nothing starts.
            int root = expedition.snapshot().petRoot;
            if (root >= 0 && pet != null
                    && pet.collection().selected != root
                    && !pet.select(root)) {
                Toast.makeText(MainActivity.this,
                        "夥伴尚未準備完成，請稍後再試。",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A positive times value starts a focused session, recording the current steps, time,
            // displayed pet, active job and equipped wardrobe. start returns false while an
            // earlier session's results are still unclaimed.
            if (times > 0) {
                if (!expedition.start(times, System.currentTimeMillis(),
                        store.ledger.steps,
                        pet == null ? -1 : pet.displayMob(),
                        pet == null ? 0 : pet.displayStage(),
                        jobs == null ? 0 : jobs.activeJob(),
                        closet.equipped)) {
                    Toast.makeText(MainActivity.this,
                            "請先收好上次運動成果，再開始新的紀錄。",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Quiet mode is switched on at once rather than waiting for the next refresh.
                audio.exerciseQuiet(true);
                expeditionPage.showFocus();
            } else {
                // With times 0 only the route is saved, and the page closes.
                expeditionPage.close();
                Toast.makeText(MainActivity.this,
                        "旅程設定已保存，日常步行也會前進。",
                        Toast.LENGTH_SHORT).show();
            }
            // Re-renders so the expedition entry label shows the new state.
            refresh();
        };
        // A non-manual read, so no upload follows; the callback runs the action only if this read
        // succeeded while the activity was in the foreground.
        readHealth(false);
    }

    /**
     * Records the current step count before finishing, so the session closes on up-to-date steps.
     */
    private void finishExercise() {
        if (expedition == null) return;
        expedition.observe(store.ledger.steps, System.currentTimeMillis());
        expedition.finish(System.currentTimeMillis());
        refresh();
        ExpeditionModel model = expedition.snapshot();
        // The report opens only when the snapshot still holds a session after finishing.
        if (model.session != null) expeditionPage.report(model.session.id);
    }

    /**
     * Package-visible so other components can play the egg sound through the shared audio.
     */
    void playEggRewardAudio() {
        audio.play(R.raw.egg);
    }

    /**
     * Work deferred until the next health read completes. readHealth clears it before running it,
     * so it runs at most once.
     */
    private Runnable healthReadyAction;
    /**
     * Repeats every second while in the foreground. onPause removes it, and the check on entry
     * stops a post that was queued before pausing.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() {
        if (!foreground) return;
        refresh();
        long now = System.currentTimeMillis();
        // Health is re-read at most every ten seconds, measured from the start of the last
        // readHealth call of any kind.
        if (HealthSteps.permitted(MainActivity.this) && now - healthReadTime >= 10_000) readHealth(false);
        // Uploads every five minutes normally, or every thirty seconds while remainingPlan is
        // under 200. For example, 40 s after resume with remainingPlan 150 an attempt is due; with
        // 500 it waits until 300 s.
        if (now - autoSyncTime >= 300_000
                || store.remainingPlan() < 200 && now - autoSyncTime >= 30_000) {
            // The timer resets even when no upload happens, so an unpaired or fully accepted state
            // is rechecked on the same schedule.
            autoSyncTime = now;
            // Uploads only when paired and when the ledger holds steps beyond those the server has
            // accepted.
            if (store.preferences.getBoolean("paired", false)
                    && store.ledger.steps > store.preferences.getLong("acceptedSteps", 0)) {
                runNetwork(false, null, null);
            }
        }
        handler.postDelayed(this, 1_000);
    }};

    /**
     * Converts dp to pixels with rounding: 14 dp at density 2.75 gives 38.5, rounded to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Plain text view with the size in sp and the given color; every label on the screen is built
     * through it.
     */
    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color);
        return view;
    }

    /**
     * Rounded card background with a 14 dp radius and a 1 dp border. Each call returns a new
     * drawable, so views can change theirs independently.
     */
    private GradientDrawable shape(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), -13286051);
        return drawable;
    }

    /**
     * Default-styled button: no forced caps, ink text on a card shape, at least 48 dp tall.
     */
    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value); button.setTextSize(14); button.setAllCaps(false);
        button.setTextColor(INK); button.setBackground(shape(CARD)); button.setMinHeight(dp(48));
        return button;
    }

    /**
     * Adds a full-width, wrap-height child with a top margin given in dp.
     */
    private void add(LinearLayout parent, android.view.View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp); parent.addView(view, params);
    }

    /**
     * Builds everything in dependency order: the ledger-backed store, then the expedition store,
     * then the optional stores, then the pages that take them, then the views, then the presenters
     * that need those views.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        audio = new WalkAudio(this);
        store = WalkStore.get(this);
        expedition = new ExpeditionStore(this, store.ledger.steps);
        audio.exerciseQuiet(quietExercise());
        // The step service is stopped and the walking flag is written with commit, so it is on
        // disk before the rest of startup runs.
        stopService(new Intent(this, StepService.class));
        store.preferences.edit().putBoolean("walking", false).commit();
        closet = new WardrobeStore(store);
        // These three stores may throw while being built. Each is then left null, and every later
        // use checks for null so the rest of the app keeps working.
        try { reports = new AdventureReports(this); } catch (RuntimeException ignored) {}
        try { pet = new PetStore(this, store.ledger.steps); } catch (RuntimeException ignored) {}
        try { achievements = new AchievementStore(this); } catch (RuntimeException ignored) {}
        // Jobs need a pet store and take lifetime steps as the larger of the ledger and
        // achievement totals.
        if (pet != null) jobs = new JobStore(this, store.ledger.steps,
                achievements == null ? store.ledger.steps
                        : Math.max(store.ledger.steps, achievements.model.total),
                JobStore.healthDays(store.preferences), pet, closet);
        // The cloud backup needs both achievements and pet.
        if (achievements != null && pet != null) {
            companionCloud = new CompanionCloud(this, store, closet, pet, achievements);
        }
        if (companionCloud != null) {
            companionCloud.setJobs(jobs);
            companionCloud.setExpedition(expedition);
        }
        // The host callbacks route expedition page actions back here; configure and begin both use
        // prepareExpedition and differ only in times.
        expeditionPage = new ExpeditionPage(this, expedition, closet, pet,
                new ExpeditionPage.Host() {
                    @Override public void configure(int route, int mode, int stage) {
                        prepareExpedition(route, mode, stage, 0);
                    }
                    @Override public void begin(int route, int mode, int stage, int times) {
                        prepareExpedition(route, mode, stage, times);
                    }
                    @Override public void finish() { finishExercise(); }
                    @Override public void changed() { refresh(); }
                });
        expeditionPage.setJobs(jobs);
        social = new SocialClient(this, store, closet, pet);
        socialPage = new SocialPage(this, store, social, closet, pet,
                jobs, network, this::refresh);
        camps = new CampClient(this, store, pet);
        campPage = new CampPage(this, store, social, camps, closet,
                pet, jobs, achievements, network, this::refresh);
        // Lets the social page open a camp by code through the camp page.
        socialPage.setCampOpen(code -> campPage.open(code));
        expeditionPage.setCampClient(camps);
        // The views must exist before the presenters below and before refresh, because both use
        // them.
        buildInterface();
        if (achievements != null) dailyReports = new DailyReportPage(this, achievements, closet, pet);
        // Choosing the egg prompt jumps to the pet page (index 3) and opens its egg box.
        if (pet != null) eggRewards = new EggRewardPresenter(this, pet, () -> {
            switchTab(3);
            if (petPage != null) petPage.showEggBox();
        });
        // First render; the ticker does not run until onResume.
        refresh();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Padded column on the card background, used for the milestone rows.
     */
    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(15), dp(13), dp(15), dp(13));
        layout.setBackground(shape(CARD));
        return layout;
    }

    /**
     * Equal-weight child with 3 dp side margins, used to split the nav row evenly.
     */
    private void weighted(LinearLayout parent, android.view.View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(3), 0, dp(3), 0); parent.addView(child, params);
    }

    private void bold(TextView view) { view.setTypeface(null, Typeface.BOLD); }

    /**
     * Horizontal bar with the given maximum; refresh clamps values to that maximum before setting
     * them.
     */
    private ProgressBar bar(int max) {
        ProgressBar value = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        value.setMax(max);
        value.setProgressTintList(ColorStateList.valueOf(LIME));
        value.setProgressBackgroundTintList(ColorStateList.valueOf(-12431254));
        return value;
    }

    /**
     * Each call appends one scrollable page to the flipper. The call order in buildInterface
     * therefore fixes the page indexes: walk 0, rewards 1, wardrobe 2, pet 3, account 4.
     */
    private LinearLayout scrollPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = column(); body.setPadding(dp(15), dp(8), dp(15), dp(20));
        scroll.addView(body); pages.addView(scroll); return body;
    }

    /**
     * The root column's children are added in a fixed order: top bar, flipper, nav. switchTab
     * finds the nav as child 2, so adding another child before the nav would break tab styling.
     */
    private void buildInterface() {
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        LinearLayout root = column(); root.setBackgroundColor(BG);
        // The root pads itself by the system window insets and consumes them, so content stays
        // clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        LinearLayout top = row(); top.setPadding(dp(16), dp(5), dp(16), dp(5));
        ImageView fit = new ImageView(this);
        fit.setImageResource(R.drawable.fit_brand);
        top.addView(fit, new LinearLayout.LayoutParams(dp(37), dp(37)));
        TextView brand = text(" 山境健行", 22, INK); bold(brand); top.addView(brand);
        dateLabel = text("", 12, MUTED); dateLabel.setPadding(dp(12), 0, 0, 0);
        top.addView(dateLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton accountButton = new ImageButton(this);
        accountButton.setImageResource(R.drawable.original_nav_account);
        accountButton.setBackground(shape(-15455690));
        accountButton.setPadding(dp(7), dp(7), dp(7), dp(7));
        accountButton.setContentDescription("帳號設定");
        accountButton.setOnClickListener(v -> switchTab(4));
        top.addView(accountButton, new LinearLayout.LayoutParams(dp(32), dp(32)));
        root.addView(top);

        // The flipper takes all remaining height through weight 1 and zero height.
        pages = new ViewFlipper(this); root.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout main = scrollPage();
        dashboard = new SportDashboard(this);
        add(main, dashboard.summary, 0);
        todayStepsText = text("", 12, INK); todayCoinsText = text("", 12, INK); monthStepsText = text("", 12, INK);
        coinHint = text("", 10, MUTED); daily = text("", 12, INK); monthlyCaption = text("", 12, INK);
        // The month bar spans six 30,000-step tiers up to 180,000; the daily bar spans the
        // 10,000-step goal.
        monthlyBar = bar(180_000); dailyBar = bar((int) MilestoneStyle.GOAL);

        LinearLayout jobSummary = row();
        jobLabel = text("冒險進行中", 14, INK); jobLabel.setContentDescription("職業與轉職");
        jobLabel.setSingleLine(true); jobLabel.setEllipsize(TextUtils.TruncateAt.END);
        jobLabel.setOnClickListener(v -> showJobs());
        // Gradient pill with unequal corner radii behind the job label.
        GradientDrawable jobBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{-14584762, -14456501});
        jobBackground.setCornerRadii(new float[]{dp(11), dp(11),
                dp(22), dp(22), dp(22), dp(22), 0, 0});
        jobLabel.setBackground(jobBackground);
        jobLabel.setPadding(dp(11), dp(8), dp(11), dp(8));
        android.graphics.drawable.Drawable swordSource =
                getDrawable(R.drawable.original_swords);
        swordSource.setBounds(0, 0, dp(22), dp(22));
        // Bitmap icons are filtered and antialiased because setBounds scales them to a dp size.
        if (swordSource instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.drawable.BitmapDrawable bitmap =
                    (android.graphics.drawable.BitmapDrawable) swordSource;
            bitmap.setFilterBitmap(true);
            bitmap.setAntiAlias(true);
        }
        jobLabel.setCompoundDrawables(swordSource, null, null, null);
        jobLabel.setCompoundDrawablePadding(dp(5));
        jobSummary.addView(jobLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button report = button("冒險報告 ›");
        report.setTextColor(-995197); report.setTextSize(10);
        report.setPadding(dp(8), 0, 0, 0); report.setMinWidth(0); report.setMinimumWidth(0);
        report.setBackgroundColor(0); report.setMinHeight(dp(32)); report.setMinimumHeight(dp(32));
        report.setOnClickListener(v -> showReportHub()); jobSummary.addView(report);
        add(main, jobSummary, 14);

        // The scene shares audio, wardrobe, pet and jobs with the activity; pet and jobs may be
        // null.
        scene = new SceneView(this); scene.audio = audio; scene.wardrobe = closet;
        scene.companion = pet; scene.jobs = jobs;
        scene.updateJourney(expedition.snapshot());
        LinearLayout.LayoutParams sceneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(165));
        sceneParams.topMargin = dp(6); main.addView(scene, sceneParams);
        // A pickup in the scene triggers a re-render, so the loot summary and closet show it.
        scene.onPickup = () -> { refresh(); scene.invalidate(); };
        // Hidden until refresh finds a last pickup in the closet.
        closetToast = text("", 11, LIME); closetToast.setVisibility(View.GONE);
        add(main, closetToast, 2);
        expeditionEntry = AdventureUi.button(this, "準備一趟專心冒險  ›", true);
        expeditionEntry.setTextSize(16);
        expeditionEntry.setOnClickListener(v -> expeditionPage.open());
        add(main, expeditionEntry, 12);
        socialEntry = AdventureUi.button(this, "旅伴與小隊 · 一起出發  ›", false);
        socialEntry.setOnClickListener(v -> socialPage.open());
        add(main, socialEntry, 8);
        dashboard.monthlyBadgeClick = () -> showMonthlyBadges();
        dashboard.milestones.setOnClickListener(v -> switchTab(1)); add(main, dashboard.milestones, 14);
        dashboard.challenge.setOnClickListener(v -> switchTab(1)); add(main, dashboard.challenge, 12);
        sync = button("同步成果");
        sync.setTextColor(INK); sync.setTextSize(20); bold(sync);
        GradientDrawable syncShape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-14628729, -16734613});
        syncShape.setCornerRadius(dp(28)); syncShape.setStroke(dp(1), -13512807);
        sync.setBackground(syncShape);
        android.graphics.drawable.Drawable cloud =
                getDrawable(R.drawable.original_cloud);
        cloud.setBounds(0, 0, dp(29), dp(27));
        if (cloud instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.drawable.BitmapDrawable bitmap =
                    (android.graphics.drawable.BitmapDrawable) cloud;
            bitmap.setFilterBitmap(true);
            bitmap.setAntiAlias(true);
        }
        sync.setCompoundDrawables(cloud, null, null, null);
        sync.setPadding(dp(40), dp(8), dp(40), dp(8));
        sync.setMinHeight(dp(52));
        sync.setCompoundDrawablePadding(dp(6));
        // With health permission, a manual read runs first and its callback uploads when paired;
        // without permission, the upload starts directly.
        sync.setOnClickListener(v -> {
            if (HealthSteps.permitted(this)) readHealth(true);
            else runNetwork(false, null, null);
        });
        add(main, sync, 14);
        connection = text("同步成果至RO · 未同步的步數會保留", 11, MUTED); connection.setGravity(Gravity.CENTER);
        add(main, connection, 4);
        status = text("正在連接健康步數……", 10, MUTED); add(main, status, 3);
        status.setGravity(Gravity.CENTER);
        reportButton = button("離線冒險報告  ›"); reportButton.setTextColor(-1190516);
        reportButton.setTextSize(12); reportButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        GradientDrawable reportShape = new GradientDrawable();
        reportShape.setColor(-15062723); reportShape.setCornerRadius(dp(13));
        reportShape.setStroke(dp(1), -12825766); reportButton.setBackground(reportShape);
        android.graphics.drawable.Drawable victory =
                getDrawable(R.drawable.adventure_victory);
        victory.setBounds(0, 0, dp(34), dp(34));
        reportButton.setCompoundDrawables(victory, null, null, null);
        reportButton.setCompoundDrawablePadding(dp(8));
        reportButton.setPadding(dp(14), dp(6), dp(14), dp(6));
        reportButton.setOnClickListener(v -> showReportHub()); add(main, reportButton, 8);

        LinearLayout rewards = scrollPage();
        TextView rewardTitle = text("步行獎勵", 25, INK); bold(rewardTitle); add(rewards, rewardTitle, 0);
        add(rewards, text("冒險的收穫，與值得紀念的一天。", 12, MUTED), 5);
        // Three tiles: 0 opens the latest adventure report, 1 opens the daily card, and 2 opens
        // the achievement book when achievements loaded.
        for (int index = 0; index < rewardTiles.length; index++) {
            final int tile = index;
            RewardOverview preview = new RewardOverview(this, index);
            rewardTiles[index] = preview;
            preview.setOnClickListener(v -> {
                if (tile == 0) showAdventureReport();
                else if (tile == 1) showDailyCard();
                else if (achievements != null) new AchievementBook(this, achievements).show();
            });
            add(rewards, preview, 10);
        }
        Button expeditions = AdventureUi.button(this, "旅程與專心運動紀錄  ›", false);
        expeditions.setOnClickListener(v -> expeditionPage.history());
        add(rewards, expeditions, 10);
        Button albumButton = AdventureUi.button(this, "小隊遠征 · 全隊紀念卡  ›", false);
        albumButton.setOnClickListener(v -> socialPage.open());
        add(rewards, albumButton, 10);
        Button jobCenter = button("職業與轉職 · 查看技能及待領成果 ›");
        jobCenter.setTextColor(LIME);
        jobCenter.setOnClickListener(v -> showJobs());
        add(rewards, jobCenter, 10);
        jobReport = text("", 14, INK);
        jobReport.setPadding(dp(13), dp(13), dp(13), dp(13));
        jobReport.setBackground(shape(CARD));
        jobReport.setOnClickListener(v -> showJobs());
        add(rewards, jobReport, 10);
        Button calendarButton = button("健行日曆・回顧與歷史紀念卡");
        calendarButton.setOnClickListener(v -> showCalendar());
        add(rewards, calendarButton, 10);
        syncStatus = new SyncStatusView(this, store);
        add(rewards, syncStatus, 12);
        add(rewards, text("物資明細與獎勵說明", 17, INK), 24);
        loot = text("拾取總覽", 14, INK); loot.setPadding(dp(14), dp(14), dp(14), dp(14));
        loot.setBackground(shape(CARD)); add(rewards, loot, 12);
        String target = "每月健行里程";
        // The six tiers listed here match refresh's tier calculation: one tier per 30,000 monthly
        // steps, capped at 6.
        String[] plans = {
                "30,000步｜掉寶糖×2、經驗糖×2、天地樹芽×2",
                "60,000步｜掉寶糖×3、經驗糖×3、天地樹芽×3",
                "90,000步｜掉寶糖×4、經驗糖×4、天地樹果×2",
                "120,000步｜掉寶糖×5、經驗糖×5、天地樹果×3、卡冊×1",
                "150,000步｜掉寶糖×6、經驗糖×6、天地樹果×3、祝鐵×2",
                "180,000步｜掉寶糖×10、經驗糖×10、天地樹果×5、卡冊×2、祝鐵×5"};
        add(rewards, text(target, 17, LIME), 18);
        for (String plan : plans) {
            LinearLayout milestone = card();
            add(milestone, text(plan, 14, INK), 0); add(rewards, milestone, 8);
        }
        add(rewards, text("每月依台灣時間重置。達標後同步步數，向 RO 的萵苣教練領取獎勵。",
                12, MUTED), 10);

        // Wardrobe page content; renderCloset also records the counts hash.
        wardrobeContent = scrollPage();
        wardrobePage = new WardrobePage(this, closet);
        wardrobePage.audio = audio;
        wardrobeContent.addView(wardrobePage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        renderCloset();
        LinearLayout companion = scrollPage();
        // If the pet store failed to load or the page throws while being built, a message fills
        // the page instead, so the page count and indexes stay the same.
        try {
            if (pet == null) throw new IllegalStateException();
            petPage = new PetPage(this, pet);
            petPage.audio = audio;
            companion.addView(petPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (RuntimeException error) {
            add(companion, text("寵物頁暫時無法使用，健行與RO同步仍可正常使用。",
                    14, MUTED), 12);
        }
        LinearLayout account = scrollPage();
        TextView accountTitle = text("健康與帳號", 25, INK); bold(accountTitle); add(account, accountTitle, 0);
        health = button("連接健康步數"); health.setOnClickListener(v -> {
            if (HealthSteps.permitted(this)) readHealth(true); else requestHealth();
        });
        add(account, health, 15);
        Button googleFit = button("Google Fit／健康資料設定");
        googleFit.setOnClickListener(v -> healthHelp()); add(account, googleFit, 10);
        Button pair = button("綁定遊戲帳號");
        pair.setOnClickListener(v -> pairDialog()); add(account, pair, 10);
        // The cloud panel appears only when companionCloud was built, and it starts with the
        // current paired flag.
        if (companionCloud != null) {
            cloudPanel = new CompanionCloudPanel(this, companionCloud,
                    store.preferences.getBoolean("paired", false));
            add(account, cloudPanel, 18);
        }
        // The connection view reuses the same read-or-request action as the health button.
        healthConnection = new HealthConnectionView(this, store,
                () -> { if (HealthSteps.permitted(this)) readHealth(true); else requestHealth(); },
                this::healthHelp);
        add(account, healthConnection, 18);
        Button audioSettings = button("音樂與音效");
        audioSettings.setOnClickListener(v -> audio.showSettings());
        add(account, audioSettings, 12);
        Button jobSettings = button("職業與轉職");
        jobSettings.setOnClickListener(v -> showJobs());
        add(account, jobSettings, 12);
        add(account, text("山境健行 1.3.0\n\n透過 Health Connect 同步步數。綁定後可在 RO 山境傳說向萵苣教練領取可用獎勵。體幣以伺服器確認結果為準。\n\n換機前可在帳號頁備份收藏。紀念卡的照片在手機上處理。", 13, MUTED), 16);

        LinearLayout nav = row(); nav.setPadding(dp(8), dp(5), dp(8), dp(5));
        nav.setBackgroundColor(CARD);
        String[] names = {"健行", "獎勵", "衣櫥", "寵物", "帳號"};
        int[] icons = {
                R.drawable.original_nav_walk,
                R.drawable.original_nav_reward,
                R.drawable.ic_closet,
                R.drawable.ic_pet,
                R.drawable.original_nav_account
        };
        // Nav buttons follow the flipper's page order, so the index passed to switchTab shows the
        // matching page.
        for (int i = 0; i < names.length; i++) {
            final int index = i; Button item = button(names[i]); item.setTextColor(i == 0 ? LIME : INK);
            // mutate gives each button its own drawable state, so tinting one icon does not tint
            // others that share the resource.
            android.graphics.drawable.Drawable icon = getDrawable(icons[i]).mutate();
            icon.setBounds(0, 0, dp(23), dp(25));
            if (icon instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.drawable.BitmapDrawable bitmap =
                        (android.graphics.drawable.BitmapDrawable) icon;
                bitmap.setFilterBitmap(true);
                bitmap.setAntiAlias(true);
            }
            item.setCompoundDrawables(null, icon, null, null);
            // Tagged icons keep their own colors; styleNav tints only untagged ones.
            if (i == 0 || i == 1 || i == 4) item.setTag("original-bitmap");
            item.setCompoundDrawablePadding(dp(3));
            item.setTextSize(11);
            item.setMinWidth(0); item.setMinimumWidth(0);
            item.setMinHeight(dp(51)); item.setMinimumHeight(dp(51));
            item.setPadding(0, dp(5), 0, dp(4));
            styleNav(item, i == 0); item.setContentDescription(names[i] + "頁面");
            item.setOnClickListener(v -> switchTab(index)); weighted(nav, item);
        }
        root.addView(nav); setContentView(root);
    }

    /**
     * Any tab other than walk collects closet items up to the current ledger steps, and the
     * wardrobe tab re-renders before it shows.
     */
    private void switchTab(int value) {
        tab = value; audio.tab(value); pages.setDisplayedChild(value);
        if (value != 0) closet.collectThrough(store.ledger.steps);
        if (value == 2) renderCloset();
        // Relies on buildInterface's root order: top bar 0, flipper 1, nav 2.
        LinearLayout nav = (LinearLayout) ((LinearLayout) pages.getParent()).getChildAt(2);
        for (int i = 0; i < nav.getChildCount(); i++) styleNav((Button) nav.getChildAt(i), i == value);
        refresh();
    }

    /**
     * Active buttons get the highlight color. Tagged bitmap icons have their tint removed and full
     * alpha restored; other icons are tinted to match the text.
     */
    private void styleNav(Button button, boolean active) {
        int color = active ? LIME : MUTED;
        button.setTextColor(color);
        button.setBackground(SportDashboard.navBackground(active));
        for (android.graphics.drawable.Drawable drawable : button.getCompoundDrawables()) {
            if (drawable == null) continue;
            if ("original-bitmap".equals(button.getTag())) {
                drawable.mutate().setTintList(null);
                drawable.setAlpha(255);
            } else {
                drawable.mutate().setTint(color);
            }
        }
    }

    /**
     * Opens the job page as a full-screen dialog. A call while one is already showing only
     * refreshes.
     */
    private void showJobs() {
        if (jobs == null) {
            Toast.makeText(this, "職業系統暫時無法載入，健行仍可使用。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        refresh();
        if (jobDialog != null && jobDialog.isShowing()) return;
        Dialog dialog = new Dialog(this);
        jobDialog = dialog;
        LinearLayout body = column();
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        body.setBackgroundColor(BG);
        body.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(dp(12) + insets.getSystemWindowInsetLeft(),
                    dp(12) + insets.getSystemWindowInsetTop(),
                    dp(12) + insets.getSystemWindowInsetRight(),
                    dp(12) + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        LinearLayout header = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.fit_brand);
        header.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text(" 山境健行", 21, INK);
        bold(title);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = AdventureUi.button(this, "×", false);
        close.setContentDescription("關閉職業頁");
        close.setTextSize(22);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close);
        body.addView(header);
        ScrollView scroll = new ScrollView(this);
        // jobPage is kept in a field so refresh can update it while the dialog is open.
        jobPage = new JobPage(this, jobs, pet, closet, this::refresh);
        scroll.addView(jobPage);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(professionNav(dialog));
        dialog.setContentView(body);
        // Clearing the fields on dismiss stops refresh from touching the closed page and allows a
        // new dialog to open.
        dialog.setOnDismissListener(value -> {
            jobPage = null;
            jobDialog = null;
            if (foreground) refresh();
        });
        dialog.show();
        // A transparent window and match-parent layout make the dialog cover the screen with the
        // body's own background.
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Copy of the main nav for use inside the dialog, with the walk item highlighted. A tap
     * dismisses the dialog first and then switches the main flipper.
     */
    private LinearLayout professionNav(Dialog dialog) {
        LinearLayout nav = row();
        nav.setPadding(dp(3), dp(5), dp(3), dp(3));
        nav.setBackgroundColor(CARD);
        String[] names = {"健行", "獎勵", "衣櫥", "寵物", "帳號"};
        int[] icons = {
                R.drawable.original_nav_walk,
                R.drawable.original_nav_reward,
                R.drawable.ic_closet,
                R.drawable.ic_pet,
                R.drawable.original_nav_account
        };
        for (int index = 0; index < names.length; index++) {
            final int value = index;
            Button item = AdventureUi.button(this, names[index], false);
            item.setTextSize(11);
            item.setPadding(0, dp(5), 0, dp(4));
            item.setMinHeight(dp(51));
            item.setMinimumHeight(dp(51));
            android.graphics.drawable.Drawable icon =
                    getDrawable(icons[index]).mutate();
            icon.setBounds(0, 0, dp(23), dp(25));
            if (icon instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.drawable.BitmapDrawable bitmap =
                        (android.graphics.drawable.BitmapDrawable) icon;
                bitmap.setFilterBitmap(true);
                bitmap.setAntiAlias(true);
            }
            item.setCompoundDrawables(null, icon, null, null);
            item.setCompoundDrawablePadding(dp(3));
            if (index == 0 || index == 1 || index == 4) {
                item.setTag("original-bitmap");
            }
            styleNav(item, index == 0);
            item.setContentDescription(names[index] + "頁面");
            item.setOnClickListener(v -> {
                dialog.dismiss();
                switchTab(value);
            });
            weighted(nav, item);
        }
        return nav;
    }

    /**
     * Needs both achievements and daily reports; otherwise it does nothing.
     */
    private void showCalendar() {
        if (achievements == null || dailyReports == null) return;
        refresh();
        new AdventureCalendar(this, achievements, dailyReports).show();
    }

    /**
     * Lists achievements earned in the current month, keyed by the first seven characters of
     * AchievementStore.today(). With none earned it shows a plain message instead; both versions
     * offer the achievement book.
     */
    private void showMonthlyBadges() {
        if (achievements == null) return;
        String month = AchievementStore.today().substring(0, 7);
        java.util.ArrayList<Integer> earned = achievements.model.earnedInMonth(month);
        AlertDialog.Builder builder;
        if (earned.isEmpty()) {
            builder = new AlertDialog.Builder(this)
                    .setTitle("本月徽章")
                    .setMessage("本月尚無已確認的達成徽章，開始健行累積足跡吧。");
        } else {
            LinearLayout content = column();
            content.setPadding(dp(15), dp(8), dp(15), dp(12));
            CharacterArt art = new CharacterArt(this);
            // Each row shows the achievement's image, name and condition, looked up by its index.
            for (int achievement : earned) {
                LinearLayout item = row();
                ImageView icon = new ImageView(this);
                icon.setImageBitmap(
                        art.image(WalkingAchievements.resource(achievement)));
                item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView detail = text(WalkingAchievements.NAMES[achievement]
                        + "\n" + WalkingAchievements.condition(achievement),
                        12, -14270920);
                detail.setPadding(dp(12), 0, 0, 0);
                item.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                add(content, item, 8);
            }
            ScrollView scroll = new ScrollView(this);
            scroll.addView(content);
            builder = new AlertDialog.Builder(this)
                    .setTitle(month + " 本月取得 · " + earned.size() + "枚")
                    .setView(scroll);
        }
        builder.setPositiveButton(
                earned.isEmpty() ? "查看徽章冊" : "成就徽章冊",
                (dialog, which) -> new AchievementBook(this, achievements).show())
                .setNegativeButton("返回", null).show();
    }

    /**
     * refresh runs first so the card uses current steps.
     */
    private void showDailyCard() {
        if (dailyReports == null) {
            Toast.makeText(this, "紀念卡暫時無法載入，健行仍可使用。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        refresh(); dailyReports.show();
    }

    /**
     * Menu of the four record views, in order: daily card, adventure report, achievement book,
     * calendar.
     */
    private void showReportHub() {
        new AlertDialog.Builder(this).setTitle("冒險紀念與成就")
                .setItems(new String[]{"本日冒險成就紀念卡",
                        "離線冒險報告", "成就徽章冊・我的展示欄",
                        "健行日曆與歷史紀念卡"}, (dialog, choice) -> {
                    if (choice == 0) showDailyCard();
                    else if (choice == 1) showAdventureReport();
                    else if (choice == 2 && achievements != null)
                        new AchievementBook(this, achievements).show();
                    else showCalendar();
                }).setNegativeButton("返回", null).show();
    }

    /**
     * Forwards activity results to each page that may have started an activity, checking each for
     * null.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (dailyReports != null) dailyReports.result(request, result, data);
        if (socialPage != null) socialPage.result(request, result, data);
        if (campPage != null) campPage.result(request, result, data);
    }

    /**
     * Opens the latest report, or a null record when reports failed to load.
     */
    private void showAdventureReport() {
        showAdventureReport(reports == null ? null : reports.latest());
    }

    /**
     * Shows one report in a full-screen dialog; only one report dialog can be open at a time.
     */
    private void showAdventureReport(AdventureReports.Record report) {
        if (reportDialog != null && reportDialog.isShowing()) return;
        // The report sound plays once per newest report. Its time is stored under audioReportAt,
        // so reopening the same report, or opening an older one from history, stays silent.
        if (report != null && report == reports.latest()
                && report.at > store.preferences.getLong("audioReportAt", 0)) {
            store.preferences.edit().putLong("audioReportAt", report.at).apply();
            audio.play(R.raw.report);
        }
        Dialog dialog = new Dialog(this);
        reportDialog = dialog;
        LinearLayout content = column();
        content.setPadding(dp(10), dp(10), dp(10), dp(12));
        content.setBackgroundColor(BG);
        content.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(dp(10) + insets.getSystemWindowInsetLeft(), dp(10)
                            + insets.getSystemWindowInsetTop(), dp(10)
                            + insets.getSystemWindowInsetRight(), dp(12)
                            + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        LinearLayout bar = row();
        TextView title = text("冒險榮譽簿", 19, -995197); bold(title);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button("關閉"); close.setOnClickListener(v -> dialog.dismiss());
        bar.addView(close); content.addView(bar);
        ScrollView scroll = new ScrollView(this); LinearLayout page = column();
        // The certificate view gets the record, which may be null, and the equipped wardrobe.
        page.addView(new AdventureCertificateView(this, report, closet.equipped));
        // Today's job report text appears below the certificate when jobs loaded.
        if (jobs != null) {
            TextView proof = text(jobs.report(AchievementStore.today()), 14, INK);
            proof.setPadding(dp(15), dp(15), dp(15), dp(15));
            proof.setBackground(shape(CARD)); add(page, proof, 10);
        }
        scroll.addView(page);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button historyButton = button("查看歷次冒險報告");
        // History lists each record with its time in Taiwan time as month/day and hour:minute, its
        // step count, and a marker when its goods are still unconfirmed.
        historyButton.setOnClickListener(v -> {
            if (reports == null || reports.history.isEmpty()) {
                Toast.makeText(this, "離線散步後回來，就會留下實際冒險紀錄。", Toast.LENGTH_LONG).show();
                return;
            }
            String[] labels = new String[reports.history.size()];
            for (int i = 0; i < labels.length; i++) {
                AdventureReports.Record item = reports.history.get(i);
                labels[i] = java.time.Instant.ofEpochMilli(item.at)
                        .atZone(java.time.ZoneId.of("Asia/Taipei"))
                        .format(java.time.format.DateTimeFormatter.ofPattern("MM/dd HH:mm"))
                        + "  +" + item.steps() + "步" + (item.confirmed ? "" : "（物資待同步）");
            }
            new AlertDialog.Builder(this).setTitle("歷次冒險").setItems(labels, (choice, which) -> {
                // The current dialog is dismissed first; otherwise the isShowing guard would
                // refuse to open the chosen record.
                dialog.dismiss(); showAdventureReport(reports.history.get(which));
            }).setNegativeButton("返回", null).show();
        });
        add(content, historyButton, 8);
        dialog.setContentView(content); dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Refreshes the wardrobe page and stores the counts hash that refresh compares against.
     */
    private void renderCloset() {
        if (wardrobePage != null) wardrobePage.refresh(); closetHash = java.util.Arrays.hashCode(closet.counts);
    }

    /**
     * Asks for reading health steps, for activity recognition when it is missing on API 29 and
     * later, and for background health reading when the device defines that permission.
     * getPermissionInfo throws for an unknown name, which keeps that permission out of the
     * request.
     */
    private void requestHealth() {
        if (!HealthSteps.available()) { status.setText("自動健康步數目前需要Android 14以上。"); return; }
        java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
        permissions.add(HealthSteps.READ);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        try {
            getPackageManager().getPermissionInfo(HealthSteps.BACKGROUND, 0);
            permissions.add(HealthSteps.BACKGROUND);
        } catch (Exception ignored) {}
        // askedHealth is written with commit before the dialog, so onResume after the dialog does
        // not ask again automatically.
        store.preferences.edit().putBoolean("askedHealth", true).commit();
        // Request code 41 identifies this health request in onRequestPermissionsResult.
        requestPermissions(permissions.toArray(new String[0]), 41);
    }

    /**
     * Code 42 is the activity-recognition-only request from onResume and just starts motion. Code
     * 41 is the health request, which also schedules the background read job and does a manual
     * read when granted.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results); if (request == 42) { startMotion(); return; } if (request != 41) return;
        startMotion(); if (HealthSteps.permitted(this)) { HealthReadJob.schedule(this); readHealth(true); }
        else { status.setText("尚未允許讀取步數；既有進度保留，可隨時重新連接。"); refresh(); }
    }

    /**
     * Starts an asynchronous health read. The callback is posted to the main thread and ignored if
     * the activity is destroyed. Success is detected by healthLastSuccessfulRead being at or after
     * this call's start time.
     */
    private void readHealth(boolean manual) {
        healthReadTime = System.currentTimeMillis();
        status.setText("正在整理健康步數與冒險行囊……");
        HealthSteps.read(this, (stepDelta, message) -> handler.post(() -> {
            if (isDestroyed()) return;
            status.setText(message);
            // After a resume, the first successful foreground read resets the baselines. The scene
            // and closet catch up to the ledger steps, liveBase takes the ledger total, and
            // detected steps restart at zero.
            if (foreground && baselineAfterRead && store.preferences.getLong("healthLastSuccessfulRead", 0) >= healthReadTime) {
                synchronized (store) {
                    scene.rewards.baseline(store.projected("confirmedEarned"), store.ledger.steps);
                    closet.collectThrough(store.ledger.steps);
                }
                baselineAfterRead = false;
                // The live counters change under the lock because the sensor listener reads them
                // under the same lock.
                synchronized (store) { store.liveStart = System.currentTimeMillis(); store.liveBase = store.ledger.steps; store.liveDetected = 0; }
                // Only detector events stamped from this moment on count, which leaves out steps
                // already included in the read.
                sessionStartNanos = SystemClock.elapsedRealtimeNanos(); lastStepNanos = 0; motionReady = true;
            }
            refresh();
            HealthReadJob.schedule(this);
            // The deferred action is cleared before it runs. It runs only if this read succeeded
            // while in the foreground; otherwise the user is told to try again later.
            if (healthReadyAction != null) {
                Runnable action = healthReadyAction;
                healthReadyAction = null;
                if (foreground && store.preferences.getLong("healthLastSuccessfulRead", 0) >= healthReadTime)
                    action.run();
                else Toast.makeText(this, "健康步數仍在整理，請稍後開始；已有進度保留。",
                        Toast.LENGTH_LONG).show();
            }
            // A manual refresh also uploads right away when the account is paired.
            if (manual && foreground && store.preferences.getBoolean("paired", false))
                runNetwork(false, null, null);
        }));
    }

    /**
     * Help dialog. The settings button tries Health Connect's settings and falls back to system
     * settings if starting that activity throws; the Fit button opens the app only when a launch
     * intent exists.
     */
    private void healthHelp() { new AlertDialog.Builder(this).setTitle("Google Fit步數連接").setMessage("請在 Google Fit：個人資料 → 設定 → Health Connect，開啟「將Fit與Health Connect同步處理」，允許寫入步數。\n\n再允許山境健行讀取步數。只有已同步到Health Connect的資料能補算，可能與Google Fit更新時間稍有差異。\n\n不需要一直開啟山境健行；撤回權限後會停止新增，已有成果保留。").setPositiveButton("健康資料設定", (dialog, which) -> { try { startActivity(new Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")); } catch (Exception error) { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); } }).setNeutralButton("開啟Google Fit", (dialog, which) -> { android.content.Intent fit = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.fitness"); if (fit != null) startActivity(fit); else status.setText("請在手機開啟Google Fit設定。"); }).setNegativeButton("返回", null).show(); }

    /**
     * A paired account only sees its id. Otherwise the dialog asks for the eight-digit code on a
     * numeric keyboard (input class number), with an editable endpoint prefilled from preferences.
     */
    private void pairDialog() {
        if (store.preferences.getBoolean("paired", false)) {
            new AlertDialog.Builder(this).setTitle("已綁定帳號").setMessage("帳號編號：" + store.preferences.getLong("accountId", 0)).setPositiveButton("知道了", null).show(); return;
        }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(10), dp(20), 0);
        box.addView(text("輸入向遊戲內萵苣教練取得的 8 位數綁定碼。", 13, -13281465));
        final EditText code = new EditText(this); code.setHint("8位數綁定碼"); code.setInputType(InputType.TYPE_CLASS_NUMBER); box.addView(code);
        final EditText endpoint = new EditText(this); endpoint.setSingleLine(true);
        endpoint.setText(store.preferences.getString("endpoint", "https://sync.example")); endpoint.setTextSize(12); box.addView(endpoint);
        new AlertDialog.Builder(this).setTitle("綁定健行帳號").setView(box)
                .setPositiveButton("綁定", (dialog, which) -> runNetwork(true, endpoint.getText().toString(), code.getText().toString().trim()))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Single-flight network call: busy and the disabled sync button block overlapping calls until
     * the posted result clears them. Pairing passes the endpoint and the trimmed code; otherwise a
     * plain sync runs.
     */
    private void runNetwork(boolean pairing, String endpoint, String code) {
        if (busy) return; busy = true; sync.setEnabled(false);
        connection.setText(pairing ? "正在綁定……" : "正在同步冒險成果……");
        // A new SyncClient per call. Any exception becomes its message, or a generic one when it
        // has none, and then the social and camp state refresh is skipped.
        network.execute(() -> { String result; try { SyncClient client = new SyncClient(store); result = pairing ? client.pair(endpoint, code) : client.sync();
            // Refresh social and camp state after the sync; failures are ignored.
            if (social != null && social.enabled()) {
                try { social.action("state", null); } catch (Exception ignored) {}
            }
            if (camps != null && camps.enabled()) {
                try { camps.action("state", null); } catch (Exception ignored) {}
            }
        } catch (Exception error) { result = error.getMessage() == null ? "連線失敗，成果仍保留在手機。" : error.getMessage(); } String message = result;
            // busy is cleared even if the activity was destroyed, but views are touched only while
            // it is alive.
            handler.post(() -> { busy = false; if (!isDestroyed()) { sync.setEnabled(true); connection.setText(message);
                    // The pickup sound depends on the result text's prefixes.
                    if (message.startsWith("同步完成") || message.startsWith("已同步一批")) audio.play(R.raw.pickup);
                    // After a resume, the first finished sync rebaselines the reward animation to
                    // the confirmed totals, once.
                    if (settleOfflineOnSync) { synchronized (store) { scene.rewards.baseline(store.projected("confirmedEarned"), store.ledger.steps); } settleOfflineOnSync = false; } refresh(); if (socialPage != null) socialPage.updated(); } });
        });
    }

    /**
     * Rebuilds every view from the stores. It runs every second from the ticker and after reads,
     * syncs and page callbacks. Optional parts check for null and swallow their own runtime
     * errors, so the walk page always renders.
     */
    private void refresh() {
        if (scene != null && camps != null) scene.setSupport(camps.support());
        if (socialEntry != null && social != null) {
            // An active squad's label shows its steps against 60,000; otherwise a finished squad
            // offers the photo, and failing that the default label shows.
            JSONObject active = SquadPresentation.active(social.snapshot());
            socialEntry.setText(active == null
                    ? SquadPresentation.latestComplete(social.snapshot()) == null
                            ? "旅伴與小隊 · 一起出發  ›"
                            : "小隊遠征完成 · 查看全隊合照  ›"
                    : "小隊遠征 · " + SquadPresentation.number(
                            active.optLong("steps")) + " / 60,000 步  ›");
        }
        // Settle the focused exercise before presenting the home scene.
        if (expedition != null) {
            // observe runs before the label is built, so the label reflects the current session;
            // audio follows the quiet state.
            expedition.observe(store.ledger.steps, System.currentTimeMillis());
            audio.exerciseQuiet(quietExercise());
            if (expeditionEntry != null) {
                ExpeditionModel model = expedition.snapshot();
                expeditionEntry.setText(model.quiet()
                        ? model.session.running() ? "專心運動中 · 查看旅程  ›"
                        : "運動完成 · 收好這次成果  ›"
                        : model.enabled
                        ? ExpeditionModel.ROUTES[model.route] + " · "
                        + model.progress + " / 6,000 步  ›"
                        : "準備一趟專心冒險  ›");
            }
        }
        // Achievements are optional; a failure here must not block the rest of the refresh.
        try {
            if (achievements != null) {
                // Achievement history is read only after the post-resume baseline and once a
                // health start exists. Its window starts at the later of healthStart and
                // enrolledAt; enrolledAt is stored in seconds and multiplied by 1,000 to compare
                // in milliseconds.
                achievements.observe(store.preferences, store.ledger.steps);
                if (!baselineAfterRead && store.ledger.healthStart > 0)
                    AchievementHistory.read(this, achievements,
                            Math.max(store.ledger.healthStart,
                                    store.preferences.getLong("enrolledAt", 0)
                                            * 1_000L), store.ledger.steps);
            }
        } catch (RuntimeException ignored) {}
        if (jobs != null) try {
            jobs.observe(store.ledger.steps,
                    achievements == null ? store.ledger.steps
                            : Math.max(store.ledger.steps, achievements.model.total),
                    JobStore.healthDays(store.preferences), AchievementStore.today());
            if (jobLabel != null) {
                JobModel model = jobs.snapshot();
                boolean promotable = false;
                // Any job from 1 to 30 that is still locked but has enough challenge progress
                // makes the label offer promotion.
                for (int job = 1; job < JobModel.COUNT; job++)
                    promotable |= !model.unlocked[job]
                            && model.challenges[job] >= JobModel.required(job);
                // Otherwise a dot prefix marks pending job results.
                jobLabel.setText(promotable ? "可轉職 · 職業 ›"
                        : (jobs.pendingCount() > 0 ? "● " : "")
                        + "冒險進行中 · " + JobModel.NAMES[model.visual()]
                        + " ›");
            }
            if (jobReport != null)
                jobReport.setText(jobs.report(AchievementStore.today()));
            if (jobPage != null) jobPage.refresh();
        } catch (RuntimeException ignored) {}
        // Expedition results are settled into closet and pet before the scene draws.
        if (expedition != null) expedition.settle(closet, pet);
        // Reads the ledger and preferences under the same lock as the sensor listener and
        // readHealth.
        synchronized (store) {
            scene.updateJourney(expedition.snapshot());
            scene.rewards.observe(store.projected("confirmedEarned"), store.coveredSteps());
            String localToday = LocalDate.now(ZoneId.of("Asia/Taipei")).toString();
            // Today's steps count only when the stored day matches today in Taiwan time, so
            // yesterday's figure reads as 0 after midnight.
            long todaySteps = localToday.equals(store.preferences.getString("healthTodayDay", ""))
                    ? store.preferences.getLong("healthToday", 0) : 0;
            String localDay = LocalDate.now(ZoneId.of("Asia/Taipei")).toString();
            // The goal sound plays once per local day when steps reach 10,000; the day is stored
            // before playing.
            if (foreground && MilestoneStyle.achieved(todaySteps)
                    && !localDay.equals(store.preferences.getString("audioGoalDay", ""))) {
                store.preferences.edit().putString("audioGoalDay", localDay).apply();
                audio.play(R.raw.goal);
            }
            // Monthly steps likewise read as 0 when the stored month differs from the current one.
            long monthSteps = localToday.substring(0, 7)
                    .equals(store.preferences.getString("healthMonth", ""))
                    ? store.preferences.getLong("healthMonthSteps", 0) : 0;
            if (foreground) {
                String month = localToday.substring(0, 7);
                // One tier per 30,000 monthly steps, capped at 6: 95,000 steps gives tier 3.
                int tier = (int) Math.min(6, monthSteps / 30_000);
                int badges = achievements == null ? 0
                        : achievements.model.earnedInMonth(month).size();
                // On the first render in a new month, the tier and badge count are recorded
                // without sound, so the starting values are not celebrated.
                if (!month.equals(store.preferences.getString("audioMilestoneMonth", ""))) {
                    store.preferences.edit().putString("audioMilestoneMonth", month)
                            .putInt("audioMilestoneTier", tier)
                            .putInt("audioBadgeCount", badges).apply();
                } else {
                    int oldTier = store.preferences.getInt("audioMilestoneTier", 0);
                    int oldBadges = store.preferences.getInt("audioBadgeCount", 0);
                    // Later renders play the goal sound when the tier or badge count grows, and
                    // the stored values only rise. For example, stored tier 1 and 61,000 steps
                    // give tier 2: one sound, then 2 is stored.
                    if (tier > oldTier || badges > oldBadges) {
                        store.preferences.edit()
                                .putInt("audioMilestoneTier", Math.max(oldTier, tier))
                                .putInt("audioBadgeCount", Math.max(oldBadges, badges)).apply();
                        audio.play(R.raw.goal);
                    }
                }
            }
            // Server-confirmed coins count only when the stored coin day is today; -1 means none.
            // The display then falls back to an estimate of one coin per 10 steps, so 8,437 steps
            // shows 843.
            long confirmedToday = localToday.equals(store.preferences.getString("serverCoinDay", ""))
                    ? store.preferences.getLong("serverTodayCoins", -1) : -1;
            todayStepsText.setText(String.format(Locale.TAIWAN, "%,d 步", todaySteps));
            todayCoinsText.setText(String.format(Locale.TAIWAN, "%,d",
                    confirmedToday >= 0 ? confirmedToday : todaySteps / 10));
            coinHint.setText(confirmedToday >= 0 ? "伺服器已確認" : "預估・同步後確認");
            monthStepsText.setText(String.format(Locale.TAIWAN, "%,d", monthSteps));
            dashboard.update(todaySteps, confirmedToday >= 0 ? confirmedToday : todaySteps / 10,
                    monthSteps, confirmedToday >= 0);
            dashboard.updateBadges(achievements == null ? null : achievements.model,
                    localToday.substring(0, 7));
            for (RewardOverview preview : rewardTiles) if (preview != null) preview.update(
                    reports == null ? null : reports.latest(), todaySteps,
                    achievements == null ? null : achievements.model,
                    closet.equipped, pet);
            dateLabel.setText(LocalDate.now(ZoneId.of("Asia/Taipei")).format(
                    DateTimeFormatter.ofPattern("M月d日")));
            // Clamping before the cast keeps both values inside each bar's range.
            monthlyBar.setProgress((int) Math.min(180_000, monthSteps));
            dailyBar.setProgress((int) Math.min(MilestoneStyle.GOAL, todaySteps));
            daily.setText(String.format(Locale.TAIWAN, "%,d / 10,000 步", todaySteps));
            monthlyCaption.setText(String.format(Locale.TAIWAN, "%,d / 180,000 步", monthSteps));
            // Off the walk tab, the closet collects items up to current steps on every render.
            if (tab != 0) closet.collectThrough(store.ledger.steps);
            if (!closet.lastPickup.isEmpty()) {
                closetToast.setVisibility(View.VISIBLE);
                closetToast.setText("獲得：" + closet.lastPickup + " · 僅限APP裝飾");
            }
            // The wardrobe re-renders only while it is showing and its counts hash has changed.
            if (tab == 2 && closetHash != java.util.Arrays.hashCode(closet.counts)) renderCloset();
            // Pending steps are ledger steps beyond the accepted count. With no accepted count
            // stored, the default equals the ledger, giving 0; negative results clamp to 0.
            long pending = Math.max(0, store.ledger.steps
                    - store.preferences.getLong("acceptedSteps", store.ledger.steps));
            long[] stock = store.projected("confirmedStock");
            StringBuilder builder = new StringBuilder("拾取總覽（含待同步物資）\n");
            // Each item shows projected stock minus what the scene still holds back, never below
            // 0. Even indexes end with a wide space and odd ones with a newline, giving two items
            // per line.
            for (int i = 0; i < RewardItems.IDS.length; i++) {
                builder.append(RewardItems.NAMES[i]).append(" ")
                        .append(Math.max(0, stock[i] - scene.rewards.hidden(i)))
                        .append(i % 2 == 0 ? "　" : "\n");
            }
            builder.append("\n待同步步數：").append(pending).append("（獎勵由伺服器確認）");
            builder.append("\n下個保底祝福：")
                    .append(store.preferences.getLong("guaranteeProgress", 0))
                    .append(" / 5000 步");
            builder.append("\n今日達標步數：")
                    .append(store.preferences.getLong("qualifiedTodaySteps", 0))
                    .append(" / 10000");
            builder.append("\n今日健身祝福：")
                    .append(store.preferences.getBoolean("buffToday", false)
                            ? "有效，至台灣時間午夜" : "尚未取得");
            builder.append("\n明日健身祝福：").append(store.preferences.getBoolean("buffTomorrow", false)
                            ? "已解鎖" : "未達標");
            loot.setText(builder.toString());
        }
        if (cloudPanel != null) cloudPanel.refresh();
        if (syncStatus != null) syncStatus.invalidate();
        if (healthConnection != null) healthConnection.refresh();
        health.setText(HealthSteps.permitted(this) ? "更新健康步數" : "連接健康步數");
        // A pet page failure must not block the rest of the refresh.
        try {
            if (petPage != null) petPage.refresh(
                    jobs == null ? store.ledger.steps : jobs.settledSteps());
        }
        catch (RuntimeException ignored) {}
        // The egg prompt is posted so it runs after this refresh. It shows only when automatic
        // prompts are allowed, the activity is in the foreground, the pet page is idle and no
        // report dialog is up.
        handler.post(() -> {
            try {
                if (eggRewards != null) eggRewards.maybeShow(automaticPromptsAllowed()
                        && foreground && (petPage == null
                                || !petPage.interactionBusy())
                        && (reportDialog == null
                        || !reportDialog.isShowing()));
            } catch (RuntimeException ignored) {}
        });
        // A storage error replaces whatever status the health read set.
        if (!store.storageError.isEmpty()) status.setText(store.storageError);
        try {
            if (reports != null) {
                // The third argument is true only in the foreground after the post-resume
                // baseline; the result says whether an unread report exists.
                boolean unread = reports.update(store, closet, foreground && !baselineAfterRead);
                AdventureReports.Record report = reports.latest();
                reportButton.setText(report == null ? "離線冒險報告  ›" : "離線冒險報告\n"
                        + String.format(Locale.TAIWAN, "%,d", report.steps()) + " 步的冒險，已整理完成 ›");
                // Only pop the report up on the walk tab when no other prompt is showing.
                if (unread && automaticPromptsAllowed() && foreground
                        && tab == 0) handler.post(() -> {
                            // Conditions are checked again when the post runs, adding window focus
                            // and no egg prompt showing, because state may change in between.
                            if (!isDestroyed() && automaticPromptsAllowed()
                                    && hasWindowFocus()
                                    && (eggRewards == null || !eggRewards.showing()))
                                showAdventureReport();
                        });
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Order matters here. Pages and audio resume first; then flags are armed so the next
     * successful read and sync rebaseline, live motion is held off, and the reward animation
     * starts from the current totals.
     */
    @Override public void onResume() {
        super.onResume(); if (socialPage != null) socialPage.resume();
        if (campPage != null) campPage.resume();
        audio.exerciseQuiet(quietExercise());
        audio.resume(); if (expeditionPage != null) expeditionPage.resume();
        try { if (reports != null) reports.resume(store, closet); } catch (RuntimeException ignored) {}
        // autoSyncTime starts at now, so the first automatic upload comes no sooner than 30
        // seconds later.
        foreground = true; autoSyncTime = System.currentTimeMillis(); baselineAfterRead = true;
        settleOfflineOnSync = true;
        motionReady = false; synchronized (store) { store.liveStart = 0; store.liveDetected = 0; scene.rewards.baseline(store.projected("confirmedEarned"), store.ledger.steps); }
        scene.stopMotion();
        scene.active = true; scene.invalidate();
        // With health allowed but activity recognition missing, that permission is requested under
        // code 42 and motion starts from the result; otherwise motion starts now.
        if (HealthSteps.permitted(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 42);
        else startMotion(); handler.post(ticker);
        // A manual read also uploads when paired. Without permission, the health prompt appears
        // automatically only the first time.
        if (HealthSteps.permitted(this)) readHealth(true);
        else if (!store.preferences.getBoolean("askedHealth", false)) requestHealth();
        else status.setText("允許健康步數後，就能自動補算離線成果。");
    }

    /**
     * Mirrors onResume. It does a final closet collection and the report leave step, then clears
     * the flags and live counters, unregisters the listener and stops the ticker, so no step or
     * tick lands while paused.
     */
    @Override public void onPause() {
        if (socialPage != null) socialPage.pause();
        if (campPage != null) campPage.pause();
        if (expeditionPage != null) expeditionPage.pause();
        audio.pause();
        closet.collectThrough(store.ledger.steps);
        try { if (reports != null) reports.leave(store, closet); } catch (RuntimeException ignored) {}
        foreground = false; motionReady = false; synchronized (store) { store.liveStart = 0; store.liveDetected = 0; }
        scene.active = false;
        scene.stopMotion();
        if (sensors != null) sensors.unregisterListener(motionListener);
        handler.removeCallbacks(ticker); super.onPause();
    }

    /**
     * Closes pages, audio, dialogs and the cloud panel. shutdown lets an already queued network
     * task finish, and its posted result checks isDestroyed before touching views.
     */
    @Override public void onDestroy() {
        if (socialPage != null) socialPage.close();
        if (campPage != null) campPage.close();
        if (expeditionPage != null) expeditionPage.close();
        audio.close();
        if (jobDialog != null) jobDialog.dismiss();
        if (reportDialog != null) reportDialog.dismiss();
        if (eggRewards != null) eggRewards.close();
        if (cloudPanel != null) cloudPanel.close();
        network.shutdown(); super.onDestroy();
    }
}
