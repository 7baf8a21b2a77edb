/*
 * Builds the pet screen as one vertical layout that `build()` tears down and recreates whenever
 * the section, the chosen companion or the data shown changes. The screen has four sections: the
 * companion room, training routes, the egg box and the collection. Every section reads
 * `PetStore.collection()` or `snapshot()` afresh. Each user action calls a store method, then
 * either rebuilds or calls `refreshValues()` to update the companion views in place.
 * `refresh(steps)` is the outside driver: it feeds steps to the store, marks the page dirty while
 * hidden, and chooses between a full rebuild and an in-place update. Hatch summaries are held back
 * until the page is shown, focused and idle, and every pending egg has been settled.
 */
package tw.galdanex.ro.walk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/** Pet space: companion care room, training routes, egg box and collection. */
public final class PetPage extends LinearLayout {
    /**
     * Converts dp to pixels by multiplying by the display density and rounding, so 12dp at density
     * 2.75 gives 33px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
    private GradientDrawable bg(int color) { return AdventureUi.surface(getContext(), color, 14); }
    /**
     * Stacks a child full-width with wrap height under the views already in the parent, with the
     * given top margin in dp; nearly all vertical spacing on this page goes through it.
     */
    private void add(LinearLayout parent, View view, int topDp) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(topDp); parent.addView(view, p); }
    private LinearLayout row() { LinearLayout line = new LinearLayout(getContext()); line.setGravity(Gravity.CENTER_VERTICAL); return line; }
    private LinearLayout card() { LinearLayout panel = new LinearLayout(getContext()); panel.setOrientation(VERTICAL); panel.setPadding(dp(12), dp(12), dp(12), dp(12)); panel.setBackground(bg(CARD)); return panel; }
    private Button button(String value) { return AdventureUi.button(getContext(), value, false); }
    /**
     * Gives the child width 0 and weight 1 with 3dp side margins, so children added to one row
     * share its width equally; two children each get half.
     */
    private void weight(LinearLayout parent, View view) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); p.setMargins(dp(3), 0, dp(3), 0); parent.addView(view, p); }

    /**
     * Holds the companion section's care buttons in creation order. `refreshValues()` relabels
     * indices 0, 3 and 4, and the room's finished callback re-enables all of them. The list is
     * cleared on every build.
     */
    private final ArrayList<Button> actions = new ArrayList<>();
    /**
     * Holds the four care meters and their labels, indexed fullness, mood, cleanliness, energy.
     * `build()` does not clear them, but `refreshValues()` only reads them after
     * `buildCompanion()` has recreated them.
     */
    private final ProgressBar[] values = new ProgressBar[4];
    private final TextView[] labels = new TextView[4];
    /**
     * These views exist only while the companion section is built; `build()` nulls them so
     * `refreshValues()` and `refresh()` skip whatever the current section lacks.
     */
    private PetRoomView room; private PetHatchSummaryView hatch; private TextView companionLabel, trainingLabel, reply, bond, supplies, liveProgress; private Button eventsButton;
    private ProgressBar trainingMeter; private Dialog companionSheet;
    /**
     * Not cleared by `build()`; `refreshValues()` touches these only when `trainingLabel` is set,
     * and both are created together in `buildCompanion()`.
     */
    private final Button[] routeButtons = new Button[2];
    /**
     * `section` is 0 companion, 1 training, 2 egg box, 3 collection. `dirty` records steps that
     * arrived while hidden. `builtAdopted` says the last companion build had a pet. `revealing`
     * stops `revealHatches()` from re-entering itself.
     */
    private final PetStore store; private int section; private boolean dirty, builtAdopted, revealing;
    /**
     * The -1 and -2 starting values can never match a real step count or slot, so the first
     * comparisons in `refresh()` see a change. `builtSelected` and `builtMob` hold what the
     * current build displayed.
     */
    private long renderedSteps = -1; private int eggPage, builtSelected = -2, builtMob = -2;
    /**
     * Optional sound hook; when it is null, interactions are silent.
     */
    WalkAudio audio;
    private static final int INK = 0xFFF1F4F5, MUTED = 0xFFA6BBC3, LIME = 0xFFC3F65B, CARD = 0xFF192F3B;

    /**
     * Builds the companion section at once, because `section` starts at 0.
     */
    public PetPage(Context context, PetStore store) { super(context); this.store = store; setOrientation(VERTICAL); build(); }

    /**
     * Full rebuild. It drops every child view and reference from the previous section, then builds
     * only the current section.
     */
    private void build() {
        removeAllViews(); room = null; hatch = null; companionLabel = trainingLabel = null; trainingMeter = null;
        reply = bond = supplies = liveProgress = null; eventsButton = null; actions.clear();
        // Remembers the selection and displayed mob this build used, so `refresh()` can tell when
        // either has changed behind the page.
        PetCollection collection = store.collection(); builtSelected = collection.selected; builtMob = collection.mob();
        LinearLayout tabs = row(); String[] names = {"陪伴", "培養", "蛋盒", "收藏"};
        // Highlights the current tab. Each tab captures its own copy of the index for the click
        // lambda and rebuilds with that section.
        for (int i = 0; i < names.length; i++) { Button b = button(names[i]); if (section == i) { b.setBackground(bg(LIME)); b.setTextColor(0xFF203120); } int target = i; b.setOnClickListener(v -> { section = target; build(); }); weight(tabs, b); }
        // The tab row is attached only outside the companion section; the companion section
        // reaches the others through its own links (collection count, training link, hatch
        // summary).
        if (section != 0) add(this, tabs, 8);
        // A store error replaces the section content with the message, while the tab row above
        // stays usable.
        if (!store.error.isEmpty()) { add(this, text(store.error, 14, 0xFFF0C791), 16); return; }
        if (section == 0) buildCompanion(); else if (section == 1) trainingPage(); else if (section == 2) eggPage(); else collectionPage();
    }

    /**
     * Lets other screens jump straight to the egg box.
     */
    public void showEggBox() { section = 2; build(); }
    /**
     * True only while the companion room exists, is on screen and is playing a reaction.
     */
    public boolean interactionBusy() { return room != null && isShown() && room.busy(); }

    /**
     * Shows one summary for all hatches and then acknowledges them. Every early return leaves the
     * pending count in place, so a later call can retry.
     */
    private void revealHatches() {
        // Does nothing when the host `MainActivity` reports that automatic prompts are not allowed
        // right now.
        if (getContext() instanceof MainActivity && !((MainActivity) getContext()).automaticPromptsAllowed()) return;
        if (revealing || !store.error.isEmpty() || !isShown() || !hasWindowFocus() || room != null && room.busy()) return;
        PetCollection before = store.collection(); long[] due = before.pendingEggs();
        // Wait until every pending egg has been settled before showing the summary.
        for (long value : due) if (value > 0) return;
        // With no pending hatches there is nothing to announce.
        if (before.pendingHatches <= 0) return;
        // The flag is cleared in `finally`, so an exception from the reveal cannot block later
        // reveals. Acknowledging comes after the reveal has been shown.
        revealing = true;
        try {
            PetReveal.show(getContext(), PetCatalog.form(before.pendingRoot, 0, 0), 0, "孵化完成 · 本次共 " + before.pendingHatches + " 顆");
            store.acknowledgeHatches();
        } finally { revealing = false; }
    }

    /**
     * Dismisses the companion picker so it does not outlive this view's window.
     */
    @Override protected void onDetachedFromWindow() {
        if (companionSheet != null) companionSheet.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * On becoming visible, posts the work to run after the current dispatch. A pending dirty flag
     * triggers one rebuild, with `renderedSteps` synced to the collection's highwater mark, and
     * then a hatch reveal is tried.
     */
    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        if (visible) post(() -> { if (dirty) { dirty = false; renderedSteps = store.collection().highwater; build(); } revealHatches(); });
    }

    /**
     * Builds the companion room. Without an adopted pet it shows only adoption choices and
     * returns, leaving `bond` null so `refreshValues()` stays inert.
     */
    private void buildCompanion() {
        PetModel model = store.snapshot(); PetCollection collection = store.collection(); builtAdopted = model.species >= 0;
        LinearLayout title = row(); TextView heading = text("寵物小屋", 25, INK); heading.setTypeface(null, Typeface.BOLD);
        title.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Button collected = button("收藏 " + collection.owned() + " ›");
        collected.setTextColor(LIME); collected.setTextSize(11); collected.setBackgroundColor(0); collected.setOnClickListener(v -> { section = 3; build(); });
        title.addView(collected); add(this, title, 0); add(this, text("每一步，都有夥伴陪你一起走。", 12, MUTED), 5);
        if (!builtAdopted) { adoption(); return; }
        // Selector card showing portrait, name and a more button. Tapping the card opens the
        // companion picker, while the more button opens the options list.
        LinearLayout selector = card(); selector.setOrientation(HORIZONTAL); selector.setGravity(Gravity.CENTER_VERTICAL); selector.setPadding(dp(10), dp(9), dp(10), dp(9));
        selector.addView(portrait(collection.mob(), 42), new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout identity = new LinearLayout(getContext()); identity.setOrientation(VERTICAL); identity.setPadding(dp(10), 0, dp(4), 0);
        companionLabel = text(model.name + " · 陪伴中", 14, INK); add(identity, companionLabel, 0);
        add(identity, text("更換夥伴，繼續牠的冒險　⌄", 11, MUTED), 5); selector.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button more = button("⋯"); more.setTextSize(22); more.setContentDescription("夥伴設定、佈置與行囊"); more.setOnClickListener(v -> companionOptions());
        selector.addView(more, new LinearLayout.LayoutParams(dp(41), dp(42))); selector.setContentDescription("選擇目前陪伴的夥伴"); selector.setFocusable(true); selector.setOnClickListener(v -> companionChoices());
        add(this, selector, 16);
        // The room view forwards taps to `interact()`. Its finished callback re-enables the care
        // buttons that `interact()` disabled and refreshes the values once the animation ends.
        room = new PetRoomView(getContext(), store); LinearLayout.LayoutParams roomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); roomParams.topMargin = dp(13); addView(room, roomParams);
        room.request = this::interact;
        room.finished = () -> { for (Button action : actions) action.setEnabled(true); refreshValues(); };
        // The reply bubble starts with a greeting and is later overwritten by interaction messages
        // and store errors.
        reply = text(model.name + "蹦過來，期待地看著你的手。", 13, 0xFFD3E4B9); reply.setPadding(dp(13), dp(13), dp(13), dp(13));
        reply.setBackground(bg(0xFF1D343B)); reply.setMinHeight(dp(56));
        Drawable bubbleIcon = getContext().getDrawable(R.drawable.ic_pet).mutate(); bubbleIcon.setTint(0xFFB6D4AA);
        bubbleIcon.setBounds(0, 0, dp(25), dp(25)); reply.setCompoundDrawables(bubbleIcon, null, null, null); reply.setCompoundDrawablePadding(dp(10));
        // A polite live region makes accessibility services announce each new reply without
        // interrupting.
        reply.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(this, reply, 9);

        // Colours and icons line up with the care meters' order: fullness, mood, cleanliness,
        // energy.
        int[] colors = {0xFFE9C477, 0xFFE9A3BD, 0xFF6CC3C9, 0xFFB6DE72}; int[] careIcons = {R.drawable.hike_pet_satiety, R.drawable.hike_pet_mood, R.drawable.hike_pet_fresh, R.drawable.hike_pet_energy};
        // Lays out a 2×2 grid; index = pairIndex*2 + i, so the second row holds meters 2 and 3.
        for (int pairIndex = 0; pairIndex < 2; pairIndex++) { LinearLayout line = row(); for (int i = 0; i < 2; i++) { int index = pairIndex * 2 + i; LinearLayout panel = card(); panel.setBackground(careSurface(0xFF20342E, 0xFF675E45));
            panel.setPadding(dp(10), dp(7), dp(10), dp(9)); LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL); ImageView icon = new ImageView(getContext());
            icon.setImageResource(careIcons[index]); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(icon, new LinearLayout.LayoutParams(dp(29), dp(29)));
            labels[index] = text("", 13, 0xFFF7EBD0); labels[index].setPadding(dp(6), 0, 0, 0); header.addView(labels[index], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); add(panel, header, 0);
            // The max of 100 matches the raw 0–100 care values that `refreshValues()` writes; a
            // `ProgressBar` clamps anything higher to full.
            values[index] = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal); values[index].setMax(100); values[index].setProgressTintList(android.content.res.ColorStateList.valueOf(colors[index])); values[index].setProgressBackgroundTintList(ColorStateList.valueOf(0xFF45524A));
            add(panel, values[index], 2); weight(line, panel); } add(this, line, 9); }

        // `kinds`, `names` and `actionIcons` are parallel arrays, laid out as two rows of three
        // with index = pairIndex*3 + i.
        int[] kinds = {PetModel.FEED, PetModel.STROKE, PetModel.CLEAN, PetModel.PLAY, PetModel.REST, PetModel.CALL};
        String[] names = {"餵食", "摸摸", "清潔", "玩球", "休息", "呼喚"}; int[] actionIcons = {R.drawable.hike_pet_feed, R.drawable.hike_pet_stroke, R.drawable.hike_pet_bath, R.drawable.hike_pet_play, R.drawable.hike_pet_rest, R.drawable.hike_pet_call};
        for (int pairIndex = 0; pairIndex < 2; pairIndex++) { LinearLayout line = row(); for (int i = 0; i < 3; i++) { int index = pairIndex * 3 + i; int kind = kinds[index];
            // A state list uses the first matching state, so disabled wins over pressed and
            // focused. The feed button (index 0) alone gets warmer default colours.
            Button b = AdventureUi.button(getContext(), names[index], false); StateListDrawable state = new StateListDrawable(); state.addState(new int[]{-android.R.attr.state_enabled},
                    careSurface(0xFF263431, 0xFF4B5043)); state.addState(new int[]{android.R.attr.state_pressed}, careSurface(0xFF586148, 0xFFE0BD7F)); state.addState(new int[]{android.R.attr.state_focused},
                    careSurface(0xFF434C38, 0xFFE0BD7F)); state.addState(new int[0], careSurface(index == 0 ? 0xFF4A4931 : 0xFF273B34, index == 0 ? 0xFFC39B62 : 0xFF7E7050));
            b.setBackground(state); b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{0xFFA9B4A8, 0xFFFAF0D8})); Drawable icon = getContext().getDrawable(actionIcons[index]);
            icon.setBounds(0, 0, dp(38), dp(38)); b.setCompoundDrawables(null, icon, null, null); b.setCompoundDrawablePadding(dp(3));
            // Buttons are appended to `actions` in index order, which `refreshValues()` relies on
            // when relabelling feed, play and rest.
            b.setMinHeight(dp(74)); b.setPadding(dp(4), dp(7), dp(4), dp(7)); b.setOnClickListener(v -> interact(kind)); actions.add(b); weight(line, b); } add(this, line, 9); }

        LinearLayout training = card(); add(training, text("夥伴培養", 16, INK), 0);
        bond = text("", 12, LIME); add(training, bond, 7);
        // Slot 9 is the legacy companion, which has no training routes.
        LinearLayout routeRow = row(); for (int route = 0; route < 2; route++) { Button routeButton = button("培養路線 " + (route == 0 ? "A" : "B")); routeButtons[route] = routeButton;
            // Route buttons are enabled only when the selected slot is at least 0 and below
            // `PetCatalog.LEGACY`. A successful `train()` refreshes in place; a failure shows the
            // store's reason.
            routeButton.setTextSize(11); routeButton.setEnabled(collection.selected >= 0 && collection.selected < PetCatalog.LEGACY); int selectedRoute = route;
            routeButton.setOnClickListener(v -> { if (store.train(selectedRoute)) refreshValues(); else failed(); }); weight(routeRow, routeButton); }
        add(training, routeRow, 12); trainingLabel = text("", 12, INK); add(training, trainingLabel, 12);
        // A max of 1000 gives per-mille resolution for step progress, matching `progress()` and
        // `refreshValues()`.
        trainingMeter = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal); trainingMeter.setMax(1000); trainingMeter.setProgressTintList(ColorStateList.valueOf(LIME)); trainingMeter.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3B4C57)); add(training, trainingMeter, 9);
        Button trainingPage = button("查看培養旅程　›"); trainingPage.setTextColor(LIME); trainingPage.setOnClickListener(v -> { section = 1; build(); }); add(training, trainingPage, 12); add(this, training, 15);

        // The hatch summary is filled by `refreshValues()`; tapping it opens the egg box.
        hatch = new PetHatchSummaryView(getContext()); hatch.setOnClickListener(v -> { section = 2; build(); }); add(this, hatch, 13);
        // Left empty here; `refreshValues()` writes the snack and material counts and the steps to
        // the next snack.
        supplies = text("", 12, INK); supplies.setPadding(dp(13), dp(12), dp(13), dp(12)); supplies.setBackground(bg(CARD)); supplies.setOnClickListener(v -> bagDialog()); add(this, supplies, 12);
        // Offered only until the starter has been claimed; it leads to the collection section,
        // where the starter choices are listed.
        if (!collection.starterClaimed) { Button starter = button("領取新增的起始夥伴 ›"); starter.setOnClickListener(v -> { section = 3; build(); }); add(this, starter, 10); }
        events(collection);
        add(this, text("寵物用品僅供APP使用，不扣體幣或RO物資。\n不照顧也不會死亡、逃跑或影響RO獎勵。\n點寵物摸摸，點空處呼喚；洗澡時可滑動刷洗。", 11, MUTED), 12);
        // Fills every empty label and meter created above before the room greets.
        refreshValues(); room.greet();
    }

    /**
     * Item positions map to actions. Position 3 needs a selected pet, and every position past 3
     * falls through to the collection section.
     */
    private void companionOptions() {
        String[] options = {"佈置小屋", "幫夥伴取名字", "夥伴的小行囊", "選擇已解鎖外觀", "夥伴收藏與進化"};
        AdventureUi.dialog(getContext()).setTitle("夥伴的小屋與設定").setItems(options, (d, which) -> {
            if (which == 0) decorDialog(); else if (which == 1) renameDialog(); else if (which == 2) bagDialog();
            else if (which == 3) { PetCollection collected = store.collection(); if (collected.selected >= 0) formsDialog(collected.selected); }
            else { section = 3; build(); } }).setNegativeButton("返回", null).show();
    }

    /**
     * Refuses to switch while the room is reacting, so a reaction never finishes on a different
     * pet.
     */
    private void companionChoices() {
        if (room != null && room.busy()) { Toast.makeText(getContext(), "牠正在回應你，等一下再換夥伴。", Toast.LENGTH_SHORT).show(); return; }
        PetCollection collection = store.collection(); LinearLayout panel = new LinearLayout(getContext()); panel.setOrientation(VERTICAL);
        // Owned pets among slots 0–9 are laid out two per row; a new row starts whenever the count
        // is even.
        add(panel, text("各自保留親密度與培養進度；孵化中的蛋會繼續累積步數。", 12, MUTED), 0); LinearLayout row = null; int count = 0;
        for (int index = 0; index < 10; index++) {
            if (collection.pets[index] == null) continue;
            if (count % 2 == 0) { row = row(); row.setGravity(Gravity.TOP); add(panel, row, 10); }
            LinearLayout item = card(); item.addView(portrait(PetCatalog.form(index, collection.displayRoute[index], collection.displayStage[index]), 72));
            add(item, text(collection.pets[index].name, 14, INK), 6); add(item, text(collection.selected == index ? "目前陪伴中" : "選擇這位夥伴", 11,
                    collection.selected == index ? LIME : MUTED), 7); item.setFocusable(true); item.setContentDescription(collection.pets[index].name + "，選擇陪伴");
            // A successful selection dismisses the sheet and rebuilds on the companion section.
            // The sheet field is assigned below, before any item can be tapped.
            int target = index; item.setOnClickListener(v -> { if (store.select(target)) { companionSheet.dismiss(); section = 0; build(); } else failed(); });
            weight(row, item); count++; }
        // An odd count leaves the last row half empty, so a blank weighted view keeps that card at
        // half width. With 3 pets the rows are [a, b] and [c, blank].
        if (row != null && count % 2 == 1) weight(row, new View(getContext()));
        companionSheet = AdventureUi.sheet(getContext(), "選擇陪伴夥伴", panel);
    }

    private void adoption() {
        add(this, text("領養你的第一位散步夥伴", 22, LIME), 16); add(this, text("選擇波利、小雞或群葉貓。其他夥伴可以散步尋蛋獲得，未選的起始夥伴也在蛋池裡。", 13, INK), 8); starterChoices();
    }

    /**
     * Resolves the portrait drawable by name at runtime, so every mob number passed in needs a
     * drawable named with that number.
     */
    private ImageView portrait(int mob, int heightDp) { ImageView image = new ImageView(getContext());
        image.setImageResource(getResources().getIdentifier("petmob_portrait_" + mob, "drawable", getContext().getPackageName()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp))); return image; }

    /**
     * Returns at once after the starter is claimed. Each starter not yet owned gets a card with a
     * confirmed adopt button.
     */
    private void starterChoices() {
        PetCollection collection = store.collection(); if (collection.starterClaimed) return; boolean allClaimed = true;
        for (int starter : PetCatalog.STARTERS) {
            if (collection.pets[starter] != null) continue; allClaimed = false; LinearLayout choice = card(); choice.addView(portrait(PetCatalog.form(starter, 0, 0), 82));
            Button adopt = button("帶" + PetCatalog.NAMES[starter] + "回家"); adopt.setOnClickListener(v -> AdventureUi.dialog(getContext()).setTitle("領養" + PetCatalog.NAMES[starter]).setMessage("本次可免費選擇一位起始夥伴。既有寵物與親密度會完整保留，加入後可在收藏切換陪伴。").setPositiveButton("確認領養", (d, w) -> {
                // After a successful adoption the page rebuilds first, so the reveal appears over
                // the updated view.
                if (store.adopt(PetCatalog.CARE[starter], PetCatalog.NAMES[starter])) { build(); PetReveal.show(getContext(), PetCatalog.form(starter, 0, 0), 0, "新夥伴加入"); } else failed(); }).setNegativeButton("返回", null).show()); add(choice, adopt, 4); add(this, choice, 10); }
        // When every starter is already owned, the fragment gift is offered instead of adoption
        // cards.
        if (allClaimed) { Button claim = button("領取起始收藏禮 · 蛋殼碎片 ×5"); claim.setOnClickListener(v -> { if (store.claimFragments()) build(); else failed(); }); add(this, claim, 10); }
    }

    /**
     * Shows the store's error when there is one, and otherwise a generic not-yet-met message.
     */
    private void failed() { Toast.makeText(getContext(), store.error.isEmpty() ? "條件尚未達成，進度已保留。" : store.error, Toast.LENGTH_LONG).show(); }

    /**
     * Per-mille bar: `Math.max(1, target)` avoids division by zero, and the result is capped at
     * 1000. For example, 1,500 of 3,000 steps gives 500.
     */
    private void progress(LinearLayout parent, long steps, long target) { ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal); bar.setMax(1000); bar.setProgress((int) Math.min(1000, 1000 * steps / Math.max(1, target))); bar.setProgressTintList(ColorStateList.valueOf(LIME)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF35465B)); add(parent, bar, 7); }

    /**
     * Without a pet the adoption choices are shown. The legacy slot gets only a note, since it has
     * no routes.
     */
    private void trainingPage() {
        PetCollection collection = store.collection(); add(this, text("夥伴培養", 25, INK), 14); if (collection.selected < 0) { adoption(); return; }
        if (collection.selected == PetCatalog.LEGACY) { add(this, text("瘋兔是保留的老朋友，可繼續陪伴與互動。這位夥伴沒有新增進化路線。", 14, MUTED), 12); return; }
        // Shows the currently displayed form and the affection that gates evolution.
        int selected = collection.selected; PetModel pet = collection.pets[selected]; LinearLayout preview = card(); preview.addView(portrait(collection.mob(), 110)); add(preview, text(pet.name + " · " + PetCatalog.name(collection.mob()), 18, LIME), 4); add(preview, text("親密度 " + pet.affection + " · 展示外觀與培養路線可以分別選擇", 12, MUTED), 4); add(this, preview, 12);
        for (int route = 0; route < 2; route++) { LinearLayout panel = card(); add(panel, text((route == 0 ? "路線 A" : "路線 B") + (collection.route[selected] == route ? " · 培養中" : ""), 18, LIME), 0);
            // Stage s of a route counts as unlocked when s <= `unlocked[selected][route]`. With an
            // unlocked value of 1, stages 0 and 1 show portraits and stages 2–3 show "?".
            LinearLayout forms = row(); for (int stage = 0; stage < 4; stage++) { int form = PetCatalog.form(selected, route, stage); LinearLayout stageCell = new LinearLayout(getContext());
                stageCell.setOrientation(VERTICAL); boolean unlocked = stage <= collection.unlocked[selected][route]; if (unlocked) stageCell.addView(portrait(form, 48));
                else { TextView hidden = text("?", 32, MUTED); hidden.setGravity(Gravity.CENTER); hidden.setBackground(bg(0xFF142233)); hidden.setContentDescription("尚未解鎖的進化形態"); stageCell.addView(hidden, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); }
                TextView cell = text(unlocked ? PetCatalog.name(form) + "\nLv." + PetCatalog.level(form) + " · ✓" : "未知形態\n尚未解鎖", 10, unlocked ? INK : MUTED); cell.setGravity(Gravity.CENTER); add(stageCell, cell, 1);
                // Only unlocked stage cells are tappable; they replay that form's reveal.
                if (unlocked) { int shownRoute = route, shownStage = stage; stageCell.setOnClickListener(v -> PetReveal.show(getContext(), PetCatalog.form(selected, shownRoute, shownStage), shownStage, "已收藏外觀")); }
                weight(forms, stageCell); } add(panel, forms, 8);
            // Builds a one-line chain of the four stages, masking locked ones.
            StringBuilder line = new StringBuilder(); for (int stage = 0; stage < 4; stage++) { int form = PetCatalog.form(selected, route, stage); if (stage > 0) line.append(" → "); if (stage <= collection.unlocked[selected][route]) line.append(PetCatalog.name(form)).append(" Lv.").append(PetCatalog.level(form)); else line.append("???"); }
            // `next` is the stage to unlock next; a value above 3 means the route is complete.
            // Otherwise `REQUIRED[next]` and `BOND[next]` give its step and affection thresholds.
            add(panel, text(line.toString(), 12, INK), 6); int next = collection.unlocked[selected][route] + 1;
            add(panel, text("此路線累計 " + String.format(Locale.TAIWAN, "%,d", collection.training[selected][route]) + " 步", 16, INK), 9);
            if (next <= 3) { progress(panel, collection.training[selected][route], PetCollection.REQUIRED[next]); add(panel, text("下一階：未知形態\n需要 " + PetCollection.REQUIRED[next] + " 步、親密度 " + PetCollection.BOND[next], 13, MUTED), 7); }
            else add(panel, text("全階段已解鎖", 15, LIME), 9);
            Button choose = button(collection.route[selected] == route ? "正在培養這條路線" : "改為培養此路線");
            // The route already being trained has its switch button disabled; switching rebuilds
            // the page on success.
            choose.setEnabled(collection.route[selected] != route);
            int chosenRoute = route;
            choose.setOnClickListener(v -> { if (store.train(chosenRoute)) build(); else failed(); }); add(panel, choose, 8);
            // The evolve button appears only on the active route and is enabled once both the
            // route's steps and the pet's affection reach the next stage's thresholds.
            if (next <= 3 && collection.route[selected] == route) { Button evolve = button("解鎖下一階進化"); evolve.setTextColor(LIME); evolve.setEnabled(collection.training[selected][route] >= PetCollection.REQUIRED[next] && pet.affection >= PetCollection.BOND[next]);
                evolve.setOnClickListener(v -> AdventureUi.dialog(getContext()).setTitle("確認進化").setMessage("不扣步數、體幣或RO物資。解鎖後可自由切換已獲得的外觀，另一條路線的進度也會保留。").setPositiveButton("開始進化", (d, w) -> {
                    // The reveal uses the display mob and stage read from the store right after
                    // evolving, before the rebuild.
                    if (store.evolve()) { int mob = store.displayMob(), stage = store.displayStage(); build(); PetReveal.show(getContext(), mob, stage, "進化完成"); } else failed(); }).setNegativeButton("再等等", null).show());
                add(panel, evolve, 7); }
            add(this, panel, 12);
        }
        Button forms = button("選擇已解鎖外觀"); forms.setOnClickListener(v -> formsDialog(selected)); add(this, forms, 10); add(this, text("只有目前陪伴夥伴的選定路線會累積新步數。切換不扣進度，離線步數也會結算；親密度由陪伴與散步累積。", 12, MUTED), 12);
    }

    /**
     * Lists every unlocked form over both routes. The `HashSet` drops a form id already added from
     * the other route, and `choices` stays parallel to `labels`, so tapped item i maps to its
     * [route, stage] pair.
     */
    private void formsDialog(int index) { PetCollection collection = store.collection(); ArrayList<String> labels = new ArrayList<>(); ArrayList<int[]> choices = new ArrayList<>(); HashSet<Integer> owned = new HashSet<>();
        for (int r = 0; r < 2; r++) for (int s = 0; s <= collection.unlocked[index][r]; s++) if (owned.add(PetCatalog.form(index, r, s))) { choices.add(new int[]{r, s}); labels.add(PetCatalog.name(PetCatalog.form(index, r, s)) + " · Lv." + PetCatalog.level(PetCatalog.form(index, r, s))); }
        // Changes only the displayed form; the training route is left as it is.
        AdventureUi.dialog(getContext()).setTitle("展示外觀 · 培養路線不變").setItems(labels.toArray(new String[0]), (d, i) -> { int[] c = choices.get(i); if (store.display(index, c[0], c[1])) build(); else failed(); }).setNegativeButton("返回", null).show(); }

    private void eggPage() {
        PetCollection collection = store.collection(); add(this, text("散步蛋盒", 25, INK), 14); LinearLayout active = card(); PetCollection.Egg egg = collection.activeEgg();
        add(active, text(egg == null ? "選一顆蛋，一起出發" : PetCatalog.NAMES[egg.root] + "的蛋 · 孵化中", 18, LIME), 0);
        // The active egg's steps are shown and measured against 3,000.
        if (egg != null) { active.addView(new PetEggView(getContext(), egg.root, egg.steps), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120))); add(active, text(egg.steps + " / 3,000 步", 18, INK), 5); progress(active, egg.steps, 3000);
            Button pause = button("暫停孵化並關閉自動接續"); pause.setOnClickListener(v -> { store.pauseEgg(); build(); }); add(active, pause, 6); }
        // Every toggle is written to the store and followed by a rebuild, so the egg card reflects
        // the new setting.
        Switch auto = new Switch(getContext()); auto.setText("自動接續下一顆蛋"); auto.setTextColor(INK); auto.setChecked(collection.auto); auto.setOnCheckedChangeListener((b, check) -> { store.autoEgg(check); build(); }); add(active, auto, 10);
        add(active, text("蛋盒 " + collection.eggs.size() + " 顆 · 蛋殼碎片 " + collection.fragments(), 14, INK), 8); add(this, active, 12);
        Button biome = button("尋蛋路線：" + PetCollection.BIOMES[collection.biome] + " ▾"); biome.setOnClickListener(v -> AdventureUi.dialog(getContext()).setTitle("選擇散步棲地（不使用GPS）").setSingleChoiceItems(PetCollection.BIOMES, collection.biome, (d, i) -> { store.biome(i); d.dismiss(); build(); }).setNegativeButton("返回", null).show()); add(this, biome, 10);
        // `waiting` is the steps left until the next 2,000-step search, and `safe` the steps left
        // until the guaranteed find after 5 searches. With remainder 600 and 2 misses, waiting =
        // 1,400 and safe = 3*2,000 - 600 = 5,400.
        long waiting = 2000 - collection.remainder; long safe = (5 - collection.misses) * 2000 - collection.remainder; add(this, text("每2,000步尋蛋一次，30%機率；最多10,000步必得一顆。\n下一次尋蛋：再 " + waiting + " 步 · 保底剩餘最多 " + safe + " 步", 12, MUTED), 9);
        // Exchange is enabled only with at least 5 fragments. The species list comes from
        // `PetCatalog.NAMES`, and the store decides whether the exchange succeeds.
        Button exchange = button("5片蛋殼碎片 · 兌換指定物種的蛋"); exchange.setEnabled(collection.fragments() >= 5); exchange.setOnClickListener(v -> AdventureUi.dialog(getContext()).setTitle("選擇要孵化的物種").setItems(PetCatalog.NAMES, (d, i) -> { if (store.exchange(i)) build(); else failed(); }).setNegativeButton("返回", null).show()); add(this, exchange, 9);
        // Pages hold 12 eggs, computed by rounding up with a minimum of 1. `eggPage` is clamped
        // after eggs disappear. For 25 eggs there are 3 pages, and the last shows only index 24.
        int pages = Math.max(1, (collection.eggs.size() + 11) / 12); eggPage = Math.min(eggPage, pages - 1); LinearLayout page = row(); Button prev = button("上一頁"), next = button("下一頁"); prev.setEnabled(eggPage > 0); next.setEnabled(eggPage + 1 < pages); prev.setOnClickListener(v -> { eggPage--; build(); }); next.setOnClickListener(v -> { eggPage++; build(); }); weight(page, prev); weight(page, text((eggPage + 1) + " / " + pages, 13, MUTED)); weight(page, next); add(this, page, 12);
        // Each egg button marks the incubating egg and puts the tapped egg into incubation, then
        // rebuilds.
        for (int index = eggPage * 12; index < Math.min(collection.eggs.size(), eggPage * 12 + 12); index++) { PetCollection.Egg item = collection.eggs.get(index); Button b = button(PetCatalog.NAMES[item.root] + "的蛋 · " + item.steps + " / 3000步" + (item.id.equals(collection.incubating) ? " · 孵化中" : " · 放入孵化")); b.setOnClickListener(v -> { store.incubate(item.id); build(); }); LinearLayout container = row(); ImageView icon = new ImageView(getContext()); BitmapDrawable eggImage = new BitmapDrawable(getResources(), PetEggArt.image(getContext(), item.root));
            // Turning off bitmap filtering keeps the egg art's pixels hard-edged when scaled to
            // 48dp.
            eggImage.setFilterBitmap(false); icon.setImageDrawable(eggImage); icon.setContentDescription(PetCatalog.NAMES[item.root] + "的蛋"); container.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48))); container.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); add(this, container, 7); }
        if (collection.eggs.isEmpty()) add(this, text("蛋盒目前是空的。繼續走路，就有機會發現新夥伴。", 14, MUTED), 14);
        add(this, text("孵化只計入發現蛋之後的步數。切換蛋會保留各自進度；重複物種會轉為1片蛋殼碎片。", 12, MUTED), 12); events(collection);
    }

    /**
     * Lists unowned base slots dimmed, with a hint on how to get them; owned pets get switch,
     * favourite and form controls.
     */
    private void collectionPage() {
        PetCollection collection = store.collection(); add(this, text("夥伴收藏 · " + collection.owned() + " 位", 25, INK), 14);
        if (!collection.starterClaimed) { add(this, text("起始夥伴領養", 17, LIME), 10); starterChoices(); }
        // The legacy companion in slot 9 is only listed once owned.
        ArrayList<Integer> order = new ArrayList<>(); for (int i = 0; i < 10; i++) if (i < PetCatalog.LEGACY || collection.pets[i] != null) order.add(i);
        // Favourites sort first. `ArrayList.sort` is stable, so pets within each group keep slot
        // order: with favourites {4, 1}, the order becomes 1, 4, then the rest ascending.
        order.sort((a, b) -> Boolean.compare(collection.favorite[b], collection.favorite[a]));
        // The form comes from each slot's display route and stage, including slots not yet owned.
        for (int pet : order) { LinearLayout item = card(); boolean owned = collection.pets[pet] != null; int form = PetCatalog.form(pet, collection.displayRoute[pet], collection.displayStage[pet]);
            ImageView image = portrait(form, 92); if (!owned) image.setAlpha(0.35f); item.addView(image); add(item, text((pet == PetCatalog.LEGACY ? "瘋兔（舊夥伴）" : PetCatalog.NAMES[pet]) + (owned ? " · 已收藏" : " · 尚未孵化"), 18, owned ? LIME : MUTED), 0);
            if (owned) { add(item, text(collection.pets[pet].name + " · 親密度 " + collection.pets[pet].affection + " · " + PetCatalog.name(form), 12, INK), 5); LinearLayout line = row();
                Button current = button(collection.selected == pet ? "陪伴中" : "切換陪伴"); Button fav = button(collection.favorite[pet] ? "★ 最愛" : "☆ 最愛"); current.setEnabled(collection.selected != pet);
                // Switching companions returns to the companion section. A favourite toggle always
                // rebuilds so the list re-sorts.
                current.setOnClickListener(v -> { if (store.select(pet)) { section = 0; build(); } else failed(); }); fav.setOnClickListener(v -> { store.favorite(pet); build(); }); weight(line, current); weight(line, fav); add(item, line, 8);
                // The legacy slot has no evolution forms, so the form picker is skipped for it.
                if (pet != PetCatalog.LEGACY) { Button forms = button("已解鎖外觀 " + formCount(collection, pet, false) + " / " + formCount(collection, pet, true) + " · 選擇展示"); forms.setOnClickListener(v -> formsDialog(pet)); add(item, forms, 7); }
            } else add(item, text("在散步棲地尋蛋，或以5片蛋殼碎片兌換。", 12, MUTED), 6); add(this, item, 10); }
        events(collection);
    }
    /**
     * Counts distinct form ids over both routes, up to the unlocked stage or through all 4 stages;
     * an id shared by both routes counts once.
     */
    private int formCount(PetCollection collection, int pet, boolean all) { HashSet<Integer> values = new HashSet<>(); for (int r = 0; r < 2; r++) for (int s = 0; s <= (all ? 3 : collection.unlocked[pet][r]); s++) values.add(PetCatalog.form(pet, r, s)); return values.size(); }

    /**
     * Adds nothing when there are no events. The label shows the first event, and `eventsButton`
     * lets `refreshValues()` update that label later.
     */
    private void events(PetCollection collection) { if (collection.events.isEmpty()) return; Button b = button("冒險紀錄 · " + collection.events.get(0) + " ›"); eventsButton = b;
        // The dialog reads the collection again at click time, so it lists the events current then
        // rather than those present at build time.
        b.setOnClickListener(v -> { PetCollection current = store.collection(); AdventureUi.dialog(getContext()).setTitle("最近的寵物冒險").setItems(current.events.toArray(new String[0]), (d, i) -> {
            // Tapping an event reveals the first owned pet among slots 0–8 whose name appears in
            // the event text; if none matches, nothing is shown.
            String value = current.events.get(i); for (int pet = 0; pet < 9; pet++) if (value.contains(PetCatalog.NAMES[pet]) && current.pets[pet] != null) { PetReveal.show(getContext(), PetCatalog.form(pet, current.displayRoute[pet], current.displayStage[pet]), current.displayStage[pet], "夥伴的紀念時刻"); break; } }).setNegativeButton("關閉", null).show(); }); add(this, b, 14); }

    /**
     * Rounded, outlined surface shared by the care meters and care buttons.
     */
    private GradientDrawable careSurface(int fill, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(11)); drawable.setStroke(dp(1), stroke); return drawable; }
    /**
     * Skips the action while the room is missing or busy. The store's message is always shown, but
     * an IDLE reaction stops there without disabling buttons or animating.
     */
    private void interact(int kind) { if (room == null || room.busy()) return; PetModel.Reaction reaction = store.act(kind); reply.setText(reaction.message); if (reaction.action == PetModel.IDLE) return;
        // Buttons stay disabled until the room's finished callback re-enables them; values refresh
        // before the animation starts.
        for (Button action : actions) action.setEnabled(false); refreshValues(); room.react(reaction.action); if (audio != null) audio.pet(reaction.action, store.collection().mob()); room.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    /**
     * The store observes the steps even while the page is hidden; only the drawing is deferred,
     * through the dirty flag.
     */
    public void refresh(long steps) { try {
        store.observeSteps(steps); if (!isShown()) { if (steps != renderedSteps) dirty = true; return; } revealHatches();
        // A companion or display change made elsewhere needs a full rebuild, because portraits and
        // labels depend on it.
        if (builtSelected != store.collection().selected || builtMob != store.displayMob()) { build(); return; }
        // Non-companion sections have no in-place updates, so they rebuild only when the step
        // count actually changed.
        if (section != 0) { if (steps != renderedSteps) { renderedSteps = steps; build(); } return; }
        // A busy room skips the update, since its finished callback refreshes afterwards. Any
        // `RuntimeException` is caught and reported in the reply bubble when one exists.
        if (room == null || !room.busy()) refreshValues(); revealHatches(); } catch (RuntimeException error) { if (reply != null) reply.setText("寵物資料暫時無法整理，健行與RO同步不受影響。"); } }

    /**
     * Updates the companion section's views in place; it does nothing unless an adopted companion
     * build exists.
     */
    private void refreshValues() {
        if (!builtAdopted || bond == null) return; PetModel model = store.snapshot(); PetCollection collection = store.collection();
        if (companionLabel != null) companionLabel.setText(model.name + " · 陪伴中");
        if (hatch != null) hatch.update(collection);
        // `active` is the selected pet's training route, or -1 when no pet is selected; the active
        // route's button is highlighted.
        if (trainingLabel != null) { int selected = collection.selected, active = selected >= 0 ? collection.route[selected] : -1;
            for (int route = 0; route < 2; route++) { routeButtons[route].setBackground(bg(route == active ? 0xFF304536 : CARD)); routeButtons[route].setTextColor(route == active ? LIME : INK); }
            if (selected == PetCatalog.LEGACY) { trainingLabel.setText("舊夥伴的陪伴與用品保留，沒有新增進化路線。"); trainingMeter.setProgress(0); }
            else if (active >= 0) { int next = collection.unlocked[selected][active] + 1; long steps = collection.training[selected][active]; long target = PetCollection.REQUIRED[Math.min(3, next)]; trainingMeter.setProgress((int) Math.min(1000, 1000 * steps / Math.max(1, target))); trainingLabel.setText(next > 3 ? "全階段已解鎖 · 同行 " + JobUiData.number(steps) + "步" : "距離下一次進化\n" + JobUiData.number(steps) + " / " + JobUiData.number(target) + "步 · 親密 " + model.affection + " / " + PetCollection.BOND[next]); }
            else { trainingLabel.setText("先選擇一條培養路線，開始累積進化步數。"); trainingMeter.setProgress(0); } }
        if (eventsButton != null && !collection.events.isEmpty()) eventsButton.setText("冒險紀錄 · " + collection.events.get(0) + " ›");
        if (liveProgress != null) { PetCollection.Egg egg = collection.activeEgg(); liveProgress.setText(egg == null ? "蛋盒 · 尚未開始孵化 ›" : "孵化中 · " + PetCatalog.NAMES[egg.root] + "的蛋  " + egg.steps + " / 3,000步 ›"); }
        // A store error replaces whatever reply was showing.
        if (!store.error.isEmpty()) reply.setText(store.error); bond.setText(model.bondLabel() + " · 親密度 " + model.affection);
        String[] names = {"飽足感", "心情", "清潔", "活力"}; int[] state = {model.fullness, model.mood, model.cleanliness, model.energy};
        for (int i = 0; i < 4; i++) { labels[i].setText(names[i] + "  " + state[i]); values[i].setProgress(state[i]); }
        // `floorMod` keeps the remainder in 0–499 even if the difference is negative. With highest
        // 1,730 and base 100, 1,630 mod 500 = 130, so 370 steps remain; an exact multiple of 500
        // shows 500.
        long stepsToSnack = 500 - Math.floorMod(model.highestSteps - model.baseSteps, 500); supplies.setText("散步帶點心回家\n點心 " + model.food + "  ·  玩具素材 " + model.materials + "\n再走 " + stepsToSnack + " 步獲得點心 ×1  ›");
        // The size check ensures the care buttons exist before indices 0, 3 and 4 are relabelled.
        if (actions.size() > 4) { actions.get(0).setText("餵食 ×" + model.food); actions.get(3).setText(model.activeToy == 1 ? "逗羽毛" : "玩球"); actions.get(4).setText(model.sleeping ? "起床" : "休息"); }
    }

    /**
     * Names are limited to 12 characters. On success the reply updates and the room greets; a
     * rejected name changes nothing.
     */
    private void renameDialog() { EditText field = new EditText(getContext()); field.setSingleLine(true); field.setTextColor(INK); field.setText(store.snapshot().name); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        AdventureUi.dialog(getContext()).setTitle("夥伴的名字").setView(field).setPositiveButton("儲存", (d, w) -> { if (store.rename(field.getText().toString())) { reply.setText("牠聽見新名字，開心地望向你。"); room.greet(); } }).setNegativeButton("取消", null).show(); }

    private void decorDialog() { PetModel model = store.snapshot(); String[] rooms = {"草地小屋", "木色小屋（親密度20解鎖）", "星光小屋（親密度60解鎖）"};
        // The current room is preselected. A rejected choice shows a toast and keeps the dialog
        // open; success redraws the room.
        AdventureUi.dialog(getContext()).setTitle("佈置小屋").setSingleChoiceItems(rooms, model.room, (d, i) -> { if (store.setRoom(i)) { room.invalidate(); d.dismiss(); } else Toast.makeText(getContext(), "多陪伴牠，熟悉後就會解鎖。", Toast.LENGTH_SHORT).show(); }).setNegativeButton("返回", null).show(); }

    /**
     * Bit 2 of `toys` decides whether the first button uses the feather toy or offers to make it.
     * Choosing the ball ignores the store's result and just refreshes.
     */
    private void bagDialog() { PetModel model = store.snapshot(); String first = (model.toys & 2) != 0 ? "使用羽毛逗逗棒" : "製作羽毛逗逗棒（3素材）";
        AdventureUi.dialog(getContext()).setTitle("夥伴的小行囊").setMessage("APP點心：" + model.food + "\n玩具素材：" + model.materials + "\n每500步額外點心1份，每1000步額外素材1份。\n初次使用前的步數不補領，不扣RO獎勵。")
                .setPositiveButton(first, (d, w) -> { if (store.selectToy(1)) { reply.setText("拿出羽毛逗逗棒，牠好奇地盯住羽毛。"); refreshValues(); } else Toast.makeText(getContext(), "還差一些素材，一起散步帶回來吧。", Toast.LENGTH_SHORT).show(); })
                .setNeutralButton("使用玩具球", (d, w) -> { store.selectToy(0); refreshValues(); }).setNegativeButton("返回", null).show(); }
}
