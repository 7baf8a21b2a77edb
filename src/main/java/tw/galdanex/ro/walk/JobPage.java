/*
 * Builds the job screen as one vertical LinearLayout whose whole content is recreated by build()
 * from a fresh jobs.snapshot(). Tabs switch between the overview (section 0), transfer routes (1)
 * and the job collection (3); the skills and rewards view (2) has no tab and is reached through
 * buttons. refresh() compares a fingerprint of the model with the one saved at the last build, and
 * either rebuilds or just feeds the new model to the registered progress bindings. Each action
 * that changes the store first runs the settle callback, then rebuilds on success or shows fail();
 * bottom sheets keep their own bindings until they are dismissed.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from UI selection state, the page reads job data from jobs.snapshot() when it builds,
 * refreshes or handles a click, so a click handler sees current data rather than the model
 * captured when its view was built.
 */
public final class JobPage extends LinearLayout {
    /**
     * Opaque ARGB colours for primary text, secondary text, highlights and card backgrounds.
     */
    private static final int INK=0xFFF1F4F5,MUTED=0xFFA6BBC3,LIME=0xFFC3F65B,CARD=0xFF192F3B;
    /**
     * Seven descriptions indexed by job number 0 to 6. Jobs 0 to 6 index it directly, and higher
     * jobs index it through JobModel.root, so any index passed here must stay below 7.
     */
    private static final String[] EXPLAIN={"累積步數，展開轉職旅程。","每20步冒險有機會破陣，額外帶回寵物點心或玩具素材。","消耗一件重複時裝，指定部位，保證獲得尚未擁有的一款。","一般尋蛋成功時，有機會取得兩種不同物種的線索，可選一顆。","每日前5,000步，額外增加目前寵物選定路線的培養進度。","有機會偷到額外用品、完整APP時裝或寵物蛋。","走路遇到商隊，免費三選一，商品與未領資格都會保留。"};
    /**
     * settle runs before each store mutation and before the forge or trace choices, so pending
     * steps are applied before the store checks progress.
     */
    private final Activity activity; private final JobStore jobs; private final PetStore pets; private final WardrobeStore wardrobe; private final Runnable settle;
    /**
     * bindings belong to the current build and are cleared at the start of build(). sheetBindings
     * belong to open sheets, are removed in each sheet's dismiss listener, and are cleared on
     * detach.
     */
    private final ArrayList<java.util.function.Consumer<JobModel>> bindings=new ArrayList<>(), sheetBindings=new ArrayList<>();
    /**
     * section is 0 overview, 1 routes, 2 skills or 3 collection. advancedRoot is the job family 1
     * to 6 shown on the routes tab, routeTier is 1 to 3, and collectionFilter is 0 all, 1 unlocked
     * or 2 locked. signature holds key() from the last build.
     */
    private final CharacterArt portraits; private int section,advancedRoot=1,routeTier=2,collectionFilter; private String signature="";
    /**
     * transferSheet holds whichever sheet is open. Opening another sheet dismisses it first, so at
     * most one sheet is tracked at a time.
     */
    private Dialog transferSheet; private JobProfileView profile; private JobAbilityView ability; private ProgressBar liveBar; private TextView live;

    /**
     * The route tab starts on the active job's family. Math.max keeps advancedRoot at 1 or more
     * when the root of the active job is below 1, and a beginner (active 0) starts on tier 1 while
     * everyone else starts on tier 2.
     */
    public JobPage(Activity context, JobStore jobStore, PetStore petStore, WardrobeStore wardrobeStore, Runnable settlePending){
        super(context); activity=context; jobs=jobStore; pets=petStore; wardrobe=wardrobeStore; settle=settlePending; portraits=new CharacterArt(context);
        advancedRoot=Math.max(1,JobModel.root(jobStore.activeJob())); routeTier=jobStore.snapshot().active==0?1:2;
        setOrientation(VERTICAL); build();
    }
    /**
     * Converts dp to pixels with the screen density; at density 2.0, dp(13) gives 26 px.
     */
    private int dp(float value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    /**
     * The size argument is in sp, because TextView.setTextSize uses scaled pixels by default.
     */
    private TextView text(String value,int sp,int color){TextView view=new TextView(activity);view.setText(value);view.setTextSize(sp);view.setTextColor(color);return view;}
    /**
     * Rounded surface of the given colour with corner value 15, used for cards and progress
     * segments.
     */
    private GradientDrawable bg(int color){return AdventureUi.surface(activity,color,15);}
    /**
     * add() stretches the child to the parent's width and sets only a top margin. card() is a
     * vertical container with 13dp padding on the card colour.
     */
    private void add(LinearLayout parent,View child,int topDp){LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);p.topMargin=dp(topDp);parent.addView(child,p);}private LinearLayout card(){LinearLayout card=new LinearLayout(activity);card.setOrientation(VERTICAL);card.setPadding(dp(13),dp(13),dp(13),dp(13));card.setBackground(bg(CARD));return card;}
    /**
     * A horizontal row (LinearLayout's default orientation) with its children centred vertically.
     */
    private LinearLayout row(){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);return row;}
    /**
     * weight() gives each child an equal share of the row, with 3dp side margins. number() adds
     * grouping separators, so 150000 becomes "150,000". rank() labels jobs 7 and up by tier alone:
     * tier 3 gets the third-job label and any other tier the second-job label. Lower jobs index a
     * three-entry label array with model.rank, which must be 0 to 2.
     */
    private Button button(String label){return AdventureUi.button(activity,label,false);}   private void weight(LinearLayout row,View child){LayoutParams p=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);p.setMargins(dp(3),0,dp(3),0);row.addView(child,p);} private String number(long value){return String.format(Locale.TAIWAN,"%,d",value);} private String rank(JobModel model,int job){if(job>=7)return JobModel.tier(job)==3?"三轉":"二轉";return new String[]{"初階","熟練","精通"}[model.rank(job)];}
    /**
     * bar() scales progress to 0 to 1000 with Math.max guarding a zero target; 30,000 of 150,000
     * gives 200. actor() draws a portrait using the dancer-mapped visual. fail() shows the store's
     * error text, or a generic condition message when that text is empty.
     */
    private void bar(LinearLayout parent,long value,long target){ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(1000);bar.setProgress((int)Math.min(1000,value*1000/Math.max(1,target)));bar.setProgressTintList(ColorStateList.valueOf(LIME));bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF35495A));add(parent,bar,8);}    private View actor(int job,int size){return new JobPortraitView(activity,portraits,mappedVisual(job),size);}private void fail(){Toast.makeText(activity,jobs.error.isEmpty()?"目前條件尚未符合，請確認進度與材料。":jobs.error,Toast.LENGTH_LONG).show();}

    // Fingerprint of the state that needs a full rebuild when it changes
    private String key(JobModel model){StringBuilder value=new StringBuilder();if(section==2)value.append(model.highwater/20);value.append(section).append(model.active).append(model.challenge).append(model.forgeAvailable()).append(model.offers.size()).append(pets.collection().eggChoices.size()).append(jobs.error).append(model.dancer).append(model.thiefTarget).append(model.forgeChoice);for(int job=0;job<JobModel.COUNT;job++)value.append(':').append(model.unlocked[job]).append(model.challenges[job]/10000).append(model.rank(job)).append(model.cosmetic(job)).append(model.eligible(job));return value.toString();}
    /**
     * Clears all views and bindings, takes one snapshot, and stores its fingerprint so refresh()
     * can tell later whether the layout is still valid. The three tabs map to sections 0, 1 and 3,
     * and a tab click also asks the parent to scroll the top 80dp into view. When the store
     * reports an error, only the message and a button that recreates the activity are shown, and
     * building stops there.
     */
    private void build(){removeAllViews();bindings.clear();profile=null;ability=null;live=null;liveBar=null;JobModel model=jobs.snapshot();signature=key(model);LinearLayout tabs=row();int[]ids={0,1,3};String[]names={"我的職業","轉職路線","職業收藏"};for(int i=0;i<3;i++){int target=ids[i];Button tab=AdventureUi.tab(activity,names[i],section==target);tab.setOnClickListener(v->{section=target;build();requestRectangleOnScreen(new Rect(0,0,getWidth(),dp(80)),false);});weight(tabs,tab);}add(this,tabs,5);if(!jobs.error.isEmpty()){add(this,text(jobs.error,14,0xFFEDC283),16);Button retry=button("重新載入APP");retry.setOnClickListener(v->activity.recreate());add(this,retry,12);return;}if(section==0)overview(model);else if(section==1)transfers(model);else if(section==2){Button back=button("‹ 我的職業 · 能力與待領成果");back.setOnClickListener(v->{section=0;build();});add(this,back,12);skills(model);}else collection(model);}

    /**
     * The challenge card and next-goal card each register a binding that is run once right away
     * and then on every refresh without a rebuild. For example, 4,000 of 10,000 challenge steps
     * sets the bar to 400. A "complete promotion" button is added for every locked branch whose
     * challenge has reached its requirement. The goal hint subtracts value from required only
     * while value is below required.
     */
    private void overview(JobModel model){profile=new JobProfileView(activity,model,wardrobe.equipped);add(this,profile,16);LinearLayout stats=row();String[]labels={"目前階段","職業收藏","分支里程"};String[]values={model.active==0?"初心者":rank(model,model.active),JobUiData.unlockedCount(model)+" / 30",model.cosmetic(model.active)+" / 3"};for(int i=0;i<3;i++){LinearLayout item=new LinearLayout(activity);item.setOrientation(VERTICAL);item.setGravity(Gravity.CENTER);TextView value=text(values[i],18,i==0?LIME:i==2?0xFFEACC82:INK);value.setTypeface(null,Typeface.BOLD);add(item,value,0);add(item,text(labels[i],10,MUTED),5);weight(stats,item);}add(this,stats,16);LinearLayout title=row();title.addView(text("目前職業能力",16,INK),new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));Button detail=button("完整說明 ›");detail.setTextSize(10);detail.setBackgroundColor(0);detail.setOnClickListener(v->abilitySheet());title.addView(detail);add(this,title,16);ability=new JobAbilityView(activity,model);ability.setOnClickListener(v->abilitySheet());add(this,ability,2);Button switchButton=button("切換已解鎖職業 ▾");switchButton.setTextColor(LIME);switchButton.setOnClickListener(v->switchDialog());add(this,switchButton,12);if(model.challenge>0){int challenge=model.challenge;LinearLayout card=card();add(card,text("挑戰中 · "+JobModel.NAMES[challenge],16,LIME),0);TextView label=text("",14,INK);add(card,label,8);ProgressBar bar=progressView(card);java.util.function.Consumer<JobModel> binding=m->{label.setText(number(m.challenges[challenge])+" / "+number(JobModel.required(challenge))+"步");bar.setProgress((int)Math.min(1000,m.challenges[challenge]*1000/JobModel.required(challenge)));};bindings.add(binding);binding.accept(model);add(this,card,12);}for(int branch=1;branch<JobModel.COUNT;branch++)if(!model.unlocked[branch]&&model.challenges[branch]>=JobModel.required(branch))promotion(branch);LinearLayout next=card();add(next,text("下一個目標",15,INK),0);LinearLayout top=row();LinearLayout texts=new LinearLayout(activity);texts.setOrientation(VERTICAL);TextView nextTitle=text(JobUiData.nextTitle(model),21,INK);nextTitle.setTypeface(null,Typeface.BOLD);add(texts,nextTitle,0);add(texts,text(model.active==0?"從第一個職業，開始新的冒險":model.active<7?"精通一轉後，選擇你的分支":model.active<19?"沿著目前分支，繼續前進":"已達目前最高轉職，繼續收藏同行紀念",11,MUTED),7);top.addView(texts,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));int nextJob=JobUiData.next(model);if(nextJob>0)top.addView(actor(nextJob,78),new LayoutParams(dp(66),dp(78)));add(next,top,7);long goal=JobUiData.goal(model);if(goal>0){TextView goalText=text("",20,LIME);TextView goalHint=text("",11,MUTED);add(next,goalText,9);ProgressBar goalBar=progressView(next);add(next,goalHint,8);java.util.function.Consumer<JobModel> binding=m->{long required=JobUiData.goal(m),value=JobUiData.value(m);goalText.setText(number(value)+" / "+number(required)+"步");goalBar.setProgress((int)Math.min(1000,value*1000/Math.max(1,required)));goalHint.setText(value>=required?"資格已達成，選擇挑戰後繼續前進":"尚差 "+number(required-value)+" 步取得資格");};bindings.add(binding);binding.accept(model);add(next,text(model.active==0?"選定後挑戰10,000步":model.active<7?"選定分支後挑戰50,000步":"選定後再挑戰150,000步",11,MUTED),8);}add(this,next,15);
    // Takes a new snapshot at click time. Tier is 1 for the beginner, 2 for active jobs 1 to 6 and
    // 3 for jobs 7 and up, so the routes tab opens on the stage that follows the current one. The
    // button is added into the next-goal card.
    Button route=button("查看完整轉職路線　›");route.setOnClickListener(v->{JobModel current=jobs.snapshot();advancedRoot=Math.max(1,JobModel.root(current.active));routeTier=current.active==0?1:current.active<7?2:3;section=1;build();requestRectangleOnScreen(new Rect(0,0,getWidth(),dp(90)),false);});add(next,route,14);
        // Third-tier jobs (19 and up) read the proficiency of job minus 12, so job 19 shares the
        // milestones of job 7. The thresholds are (i+1)×250,000: 250,000, 500,000 and 750,000
        // steps. The crest's height is set after add() because the layout params only exist once
        // it has been added.
        if(model.active>=7){add(this,text("路上的小里程 · 二轉分支專屬",15,INK),20);LinearLayout miles=row();String[]mileLabels={"招式光紋","職業家徽","紀念光環"};int active=model.active>=19?model.active-12:model.active;for(int i=0;i<3;i++){boolean done=model.proficiency[active]>=(long)(i+1)*250000;LinearLayout mile=card();mile.setPadding(dp(4),dp(12),dp(4),dp(12));TextView mark=text(done?"✓":"○",22,done?LIME:MUTED);mark.setGravity(Gravity.CENTER);add(mile,mark,0);TextView number=text((i+1)*25+"萬步",10,MUTED);number.setGravity(Gravity.CENTER);add(mile,number,6);TextView label=text(mileLabels[i],11,done?LIME:INK);label.setGravity(Gravity.CENTER);add(mile,label,7);weight(miles,mile);}add(this,miles,10);if(model.cosmetic(model.active)>=2){JobCrestView crest=new JobCrestView(activity,JobModel.branch(model.active));add(this,crest,10);crest.getLayoutParams().height=dp(60);}}
        // The pending count is read at build time. When only that count changes, the label stays
        // old until a change to key() triggers a rebuild.
        Button skills=button("職業技能與待領成果 · "+jobs.pendingCount()+" 份 ›");skills.setTextColor(LIME);skills.setOnClickListener(v->{section=2;build();});add(this,skills,16);add(this,text("職業額外成果僅用於APP。健康步數、RO體幣與領獎規則照常計算。",11,MUTED),15);}

    /**
     * Promotes straight from the overview. On success the page is rebuilt before the ceremony
     * opens, and -1 means no costume is shown.
     */
    private void promotion(int branch){Button complete=button("完成轉職 · "+JobModel.NAMES[branch]+" ✦");complete.setTextColor(LIME);complete.setOnClickListener(v->{settle.run();if(jobs.promote(branch)){build();JobCeremony.show(activity,branch,wardrobe.equipped,-1);}else fail();});add(this,complete,12);}

    /**
     * Tier 1 shows the family's first job. Tiers 2 and 3 show the two branches at base 7 or 19,
     * offset by (root-1)×2; for example, root 3 gives jobs 11 and 12 at tier 2 and jobs 23 and 24
     * at tier 3.
     */
    private void transfers(JobModel model){familyPicker();add(this,text("選擇你的"+JobModel.NAMES[advancedRoot]+"系旅程",22,INK),16);add(this,text("兩條分支都能培養，只有目前職業能力生效。",12,MUTED),7);LinearLayout tabs=row();String[]labels={"一轉起點","二轉分支","三轉進階"};for(int i=0;i<3;i++){Button tab=AdventureUi.tab(activity,labels[i],routeTier==i+1);int level=i+1;tab.setOnClickListener(v->{routeTier=level;build();});weight(tabs,tab);}add(this,tabs,16);LinearLayout progress=row();String[]goals={"一轉 · 精通15萬步","二轉 · 挑戰5萬步","三轉 · 挑戰15萬步"};for(int i=0;i<3;i++){LinearLayout item=new LinearLayout(activity);item.setOrientation(VERTICAL);View line=new View(activity);line.setBackground(bg(routeTier==i+1?LIME:0xFF3B515A));item.addView(line,new LayoutParams(LayoutParams.MATCH_PARENT,dp(4)));add(item,text(goals[i],9,routeTier==i+1?LIME:MUTED),7);weight(progress,item);}add(this,progress,16);if(routeTier==1)add(this,branchCard(advancedRoot,model),17);else{LinearLayout choices=row();int base=routeTier==2?7:19;weight(choices,branchCard(base+(advancedRoot-1)*2,model));weight(choices,branchCard(base+(advancedRoot-1)*2+1,model));choices.setGravity(Gravity.TOP);add(this,choices,17);}LinearLayout detail=card();add(detail,text(routeTier==1?"一轉條件":routeTier==2?"二轉條件":"三轉條件",16,INK),0);add(detail,text(routeTier==1?"累計30,000步取得資格，選定後再完成10,000步挑戰。":routeTier==2?"對應一轉精通150,000步，選定分支後再挑戰50,000步。":"對應二轉職業同行1,000,000步，選定後再挑戰150,000步。",13,INK),11);add(detail,text("一次一個挑戰，可跨日、離線結算；切換保留進度。達成後自行完成轉職。",12,MUTED),10);add(this,detail,15);add(this,text("不限制每日步數。二轉、三轉一起累積祖先熟練度，技能成果只結算一次。",11,MUTED),13);}
    /**
     * The effect line picks one value from a three-entry array by rank, or shows step progress for
     * roots 2 and 6. The daily blessing count defaults to 0 when no entry exists for today.
     * Advanced jobs also get the branch info card. Branch 9 gets a target picker whose second
     * number is 8 at tier 3 and 10 otherwise, and branch 5 gets a toggle for model.dancer.
     */
    private void skills(JobModel model){add(this,text("職業技能與成果",25,INK),14);LinearLayout current=card();add(current,text(JobModel.NAMES[model.visual()]+" · "+JobModel.SKILLS[model.active],20,LIME),0);add(current,text(EXPLAIN[JobModel.root(model.active)],14,INK),7);int root=JobModel.root(model.active),rank=model.rank(model.active);String effect=root==1?"破陣機率 "+new int[]{10,12,15}[rank]+"%":root==2?"鍊成進度 "+number(model.progress[2])+" / "+number(model.goal[2])+"步":root==3?"雙線索機率 "+new int[]{20,25,30}[rank]+"%":root==4?"培養加成 "+new int[]{10,15,20}[rank]+"% · 今日有效 "+model.priestUsed.getOrDefault(AchievementStore.today(),0L)+" / "+number(model.priestCap())+"步":root==5?"偷取機率 "+new int[]{5,6,7}[rank]+"%":"商隊進度 "+number(model.progress[6])+" / "+number(model.goal[6])+"步";add(current,text(root==0?"轉職後解鎖代表技能":effect,15,INK),10);add(this,current,12);if(model.active>=7){advancedInfo(this,model,model.active);if(JobModel.branch(model.active)==9){Button target=button("掠奪目標："+(model.thiefTarget==0?"APP時裝":"寵物蛋")+" · 保底 "+model.thiefMiss[model.thiefTarget]+" / "+(JobModel.tier(model.active)==3?8:10));target.setOnClickListener(v->AdventureUi.dialog(activity).setTitle("選擇目標 · 各自保留保底").setItems(new String[]{"APP時裝","寵物蛋"},(d,i)->{settle.run();if(jobs.thiefTarget(i))build();else fail();}).setNegativeButton("返回",null).show());add(this,target,10);}if(JobModel.branch(model.active)==5){Button dancer=button(model.dancer?"造型：舞孃／浪姬舞者 · 切換":"造型：詩人／宮廷樂師 · 切換");dancer.setOnClickListener(v->{if(jobs.dancer(!model.dancer))build();else fail();});add(this,dancer,10);}}
        // The warning appears when no pet is selected, the index is outside 0 to 8, or the
        // selected pet has a negative route.
        if(JobModel.root(model.active)==4){PetCollection collection=pets.collection();if(collection.selected<0||collection.selected>=9||collection.route[collection.selected]<0)add(this,text("請先選擇陪伴寵物及培養路線，祝福才會開始增加培養進度。",13,0xFFEFCE88),9);}
        // Disabled when no forge uses remain or a forge choice is already pending, so a new forge
        // cannot start on top of an unfinished choice.
        Button forge=button("幻裝鍊成 · 可用 "+model.forgeAvailable()+" 次 ›");forge.setTextColor(LIME);forge.setEnabled(model.forgeAvailable()>0&&model.forgeChoice==null);forge.setOnClickListener(v->forgeSlot());add(this,forge,12);
        // A pending forgeChoice can be reopened here after the candidate dialog was closed with
        // "choose later".
        if(model.forgeChoice!=null){Button choose=button("靈感鍊成 · 選擇已固定的時裝 ›");choose.setTextColor(LIME);choose.setOnClickListener(v->forgeCandidates());add(this,choose,8);}
        // Shown only while earned reserve food or material is greater than what has been spent;
        // the numbers shown are the differences.
        PetCollection petState=pets.collection();if(petState.reserveFoodEarned>petState.reserveFoodSpent||petState.reserveMatEarned>petState.reserveMatSpent)add(this,text("尚未選擇夥伴，已保留點心 "+(petState.reserveFoodEarned-petState.reserveFoodSpent)+"、玩具素材 "+(petState.reserveMatEarned-petState.reserveMatSpent)+"。領養或選擇陪伴寵物後會放入行囊。",13,MUTED),10);
        // At most 12 egg choices are drawn; the post-increment check stops the loop when it
        // reaches the 13th. Options 0 to traceMax become goods: options 0 and 1 are type 3 with
        // the egg's "a" and "b" values, 2 is type 0 value 10, 3 is type 1 value 6, and any higher
        // option is type 2 with the egg's style. The confirmation passes the option index with the
        // egg id to chooseTrace.
        int shownEgg=0;for(JSONObject egg:petState.eggChoices){if(shownEgg++>=12)break;LinearLayout choice=card();add(choice,text("追蹤發現 · 選擇一份成果",17,LIME),0);int maxOption=PetCollection.traceMax(egg);for(int i=0;i<=maxOption;i++){JSONObject reward;try{reward=new JSONObject().put("type",i<2?3:i==2?0:i==3?1:2).put("value",i<2?egg.optInt(i==0?"a":"b"):i==2?10:i==3?6:egg.optInt("style"));}catch(Exception error){throw new IllegalStateException(error);}Button button=goodsButton(reward);int value=i;button.setOnClickListener(v->AdventureUi.dialog(activity).setTitle("確認追蹤成果").setMessage("選擇「"+JobStore.goods(reward)+"」，其餘選項會消失。").setPositiveButton("領取",(d,x)->{settle.run();if(jobs.chooseTrace(egg.optString("id"),value))build();else fail();}).setNegativeButton("返回",null).show());add(choice,button,7);}add(this,choice,10);}
        // Counts the egg choices beyond the 12 shown; they appear in later builds as earlier ones
        // are resolved.
        if(petState.eggChoices.size()>12)add(this,text("還有 "+(petState.eggChoices.size()-12)+" 份待選線索，選擇後會接續顯示。",13,MUTED),8);
        // Shows at most 12 offers. Remaining picks are "picks" (default 1) minus the taken
        // entries, and goods already taken are disabled. Type 4 goods first need a target pet; all
        // others confirm directly. The loop index is copied into a final local for the lambdas.
        int shownOffer=0;for(JSONObject offer:model.offers){if(shownOffer++>=12)break;LinearLayout card=card();JSONArray taken=offer.optJSONArray("taken");int remaining=offer.optInt("picks",1)-(taken==null?0:taken.length());add(card,text("行商奇遇 · 還可選 "+remaining+" 件",17,LIME),0);JSONArray values=offer.optJSONArray("goods");for(int i=0;i<values.length();i++){JSONObject value=values.optJSONObject(i);Button button=goodsButton(value);boolean chosen=false;if(taken!=null)for(int j=0;j<taken.length();j++)if(taken.optInt(j)==i)chosen=true;button.setEnabled(!chosen);int option=i;button.setOnClickListener(v->{if(value.optInt("type")==4)selectCultivation(offer.optString("id"),option);else AdventureUi.dialog(activity).setTitle("領取商品").setMessage("領取「"+JobStore.goods(value)+"」；這份商隊還可選 "+remaining+" 件不同商品。").setPositiveButton("確認領取",(d,x)->{settle.run();if(jobs.chooseOffer(offer.optString("id"),option))build();else fail();}).setNegativeButton("返回",null).show();});add(card,button,7);}add(this,card,12);}
        // Same overflow notice for offers beyond 12. The history button reads the model at click
        // time.
        if(model.offers.size()>12)add(this,text("還有 "+(model.offers.size()-12)+" 份待選商隊，領取後會接續顯示。",13,MUTED),8);Button log=button("職業冒險報告 · 最近成果 ›");log.setOnClickListener(v->history());add(this,log,15);add(this,text("熟練：該職業50,000步；精通：150,000步。升階會強化技能，進行中的鍊成／商隊週期完成後套用新的間隔。",12,MUTED),12);}
    /**
     * Types 2 and 3 show bitmaps, with filtering turned off so the scaled image keeps its hard
     * pixel edges. Types 0 and 4 use the food icon and every other type uses the ball icon. Bounds
     * must be set because setCompoundDrawables draws with the drawable's existing bounds.
     */
    private Button goodsButton(JSONObject goods){Button button=button(JobStore.goods(goods));int type=goods.optInt("type"),value=goods.optInt("value");Drawable icon;if(type==2||type==3){icon=new BitmapDrawable(getResources(),type==2?new CharacterArt(activity).image("costume_"+value):PetEggArt.image(activity,value));((BitmapDrawable)icon).setFilterBitmap(false);}else icon=activity.getDrawable(type==0||type==4?R.drawable.ic_pet_food:R.drawable.ic_pet_ball);icon.setBounds(0,0,dp(34),dp(34));button.setCompoundDrawables(icon,null,null,null);button.setCompoundDrawablePadding(dp(8));button.setPadding(dp(9),dp(5),dp(9),dp(5));return button;}
    /**
     * For each of the three slots, counts wardrobe entries in that slot with a count of zero, and
     * shows that missing total in the list before the user picks a slot.
     */
    private void forgeSlot(){String[]names={"頭飾","背飾","飾品"};String[]choices=new String[3];for(int slot=0;slot<3;slot++){int missing=0;for(int target=0;target<wardrobe.counts.length;target++)if(WardrobeLedger.SLOTS[target]==slot&&wardrobe.counts[target]==0)missing++;choices[slot]=names[slot]+" · 尚缺 "+missing+" 款";}AdventureUi.dialog(activity).setTitle("選擇鍊成部位").setItems(choices,(dialog,slot)->material(slot,names[slot])).setNegativeButton("返回",null).show();}
    /**
     * Refuses slots with nothing missing. Only costumes held at least twice are offered, so
     * spending one never removes the last copy. forge() returns a costume index on success, -2
     * when it produced a choice to pick from, and anything else is a failure. The page is rebuilt
     * before any of these outcomes is shown.
     */
    private void material(int slot,String slotName){ArrayList<Integer>materials=new ArrayList<>();ArrayList<String>names=new ArrayList<>();boolean slotHasMissing=false;for(int i=0;i<wardrobe.counts.length;i++){if(WardrobeLedger.SLOTS[i]==slot&&wardrobe.counts[i]==0)slotHasMissing=true;if(wardrobe.counts[i]>=2){materials.add(i);names.add(WardrobeLedger.NAMES[i]+" ×"+wardrobe.counts[i]);}}if(!slotHasMissing){Toast.makeText(activity,"這個部位已集滿，機會與材料會保留。",Toast.LENGTH_LONG).show();return;}if(materials.isEmpty()){Toast.makeText(activity,"需要一件持有至少兩份的時裝，最後一份不能消耗。",Toast.LENGTH_LONG).show();return;}AdventureUi.dialog(activity).setTitle("選擇一份重複時裝作為材料").setItems(names.toArray(new String[0]),(dialog,which)->AdventureUi.dialog(activity).setTitle("確認幻裝鍊成").setMessage("消耗「"+WardrobeLedger.NAMES[materials.get(which)]+"」一份與一次鍊成機會，取得「"+slotName+"」中一款尚未擁有的時裝。").setPositiveButton("開始鍊成",(d,x)->{settle.run();int costume=jobs.forge(materials.get(which),slot);build();if(costume>=0)JobCeremony.show(activity,2,wardrobe.equipped,costume,materials.get(which));else if(costume==-2)forgeCandidates();else fail();}).setNegativeButton("返回",null).show()).setNegativeButton("返回",null).show();}
    /**
     * The list and its click handler use the same snapshot taken when the report opens. "style" is
     * stored one-based, so 0 or a missing value gives -1 and replays nothing.
     */
    private void history(){JobModel model=jobs.snapshot();if(model.history.isEmpty()){Toast.makeText(activity,"開始職業冒險後，成果會保存在這裡。",Toast.LENGTH_LONG).show();return;}String[]items=new String[model.history.size()];for(int i=0;i<items.length;i++){JSONObject value=model.history.get(i);items[i]=value.optString("title")+" · "+value.optString("detail");}AdventureUi.dialog(activity).setTitle("職業冒險報告").setItems(items,(d,i)->{JSONObject value=model.history.get(i);int costume=value.optInt("style")-1;if(costume>=0)JobCeremony.show(activity,value.optInt("job"),wardrobe.equipped,costume);}).setNegativeButton("關閉",null).show();}
    /**
     * Cards for jobs 1 to COUNT-1 go three to a row and are filtered by collectionFilter. When the
     * last row is short, empty views fill it so each card keeps a third of the width. For example,
     * 7 shown cards leave one card in the last row, and the while loop adds two fillers (shown 7
     * to 9). With dancer set, jobs 12 and 24 use names 31 and 32.
     */
    private void collection(JobModel model){add(this,text("一路走來的職業",24,INK),17);add(this,text("已解鎖 "+JobUiData.unlockedCount(model)+" / 30 · 每段旅程都保留",12,MUTED),7);LinearLayout filters=row();String[]labels={"全部30","已解鎖"+JobUiData.unlockedCount(model),"未解鎖"+(30-JobUiData.unlockedCount(model))};for(int i=0;i<3;i++){Button tab=AdventureUi.tab(activity,labels[i],collectionFilter==i);int filter=i;tab.setOnClickListener(v->{collectionFilter=filter;build();});weight(filters,tab);}add(this,filters,16);LinearLayout row=null;int shown=0;for(int job=1;job<JobModel.COUNT;job++){if(collectionFilter==1&&!model.unlocked[job]||collectionFilter==2&&model.unlocked[job])continue;if(shown++%3==0){row=row();row.setGravity(Gravity.TOP);add(this,row,9);}LinearLayout card=card();card.setPadding(dp(5),dp(9),dp(5),dp(10));if(model.active==job)card.setBackground(AdventureUi.surface(activity,0xFF2A4033,13));View portrait=actor(job,94);if(!model.unlocked[job])portrait.setAlpha(.6f);add(card,portrait,0);TextView name=text(JobModel.NAMES[model.dancer&&job==12?31:model.dancer&&job==24?32:job],12,model.unlocked[job]?INK:MUTED);name.setGravity(Gravity.CENTER);name.setMinHeight(dp(32));add(card,name,7);TextView status=text(model.active==job?"目前職業":model.unlocked[job]?"已解鎖":"查看條件",10,model.active==job?LIME:MUTED);status.setGravity(Gravity.CENTER);add(card,status,5);card.setContentDescription(JobModel.NAMES[job]+"，"+status.getText());card.setFocusable(true);int selected=job;card.setOnClickListener(v->showTransfer(selected));weight(row,card);}if(row!=null)while(shown++%3!=0)weight(row,new View(activity));Button switchButton=button("切回初心者 · 原進度保留");switchButton.setEnabled(model.active!=0);switchButton.setOnClickListener(v->{settle.run();if(jobs.switchJob(0)){section=0;build();}else fail();});add(this,switchButton,15);}
    /**
     * With dancer set, jobs 12 and 24 are drawn as visuals 31 and 32; all other jobs use their own
     * index.
     */
    private int mappedVisual(int job){JobModel model=jobs.snapshot();return model.dancer&&job==12?31:model.dancer&&job==24?32:job;}
    /**
     * The one-element holder lets the button lambdas dismiss a dialog that is created before them
     * but filled in afterwards. A result of 0 or more closes the dialog, rebuilds the page and
     * shows the ceremony for the active job. selectCultivation lists occupied pet slots 0 to 9 and
     * passes the chosen slot index as the extra argument to chooseOffer.
     */
    private void forgeCandidates(){JobModel model=jobs.snapshot();if(model.forgeChoice==null)return;JSONArray values=model.forgeChoice.optJSONArray("options");LinearLayout content=card();add(content,text("材料與機會已扣除，選項永久保留；只可選一款。",14,INK),0);AlertDialog[] holder=new AlertDialog[1];holder[0]=AdventureUi.dialog(activity).setTitle("靈感鍊成 · 選擇成品").setView(content).setNegativeButton("稍後選擇",null).create();for(int i=0;i<values.length();i++){int costume=values.optInt(i);JSONObject goods=new JSONObject();try{goods.put("type",2).put("value",costume);}catch(Exception ignored){}Button button=goodsButton(goods);int choice=i;button.setOnClickListener(v->{settle.run();int got=jobs.chooseForge(choice);if(got>=0){holder[0].dismiss();build();JobCeremony.show(activity,jobs.activeJob(),wardrobe.equipped,got);}else fail();});add(content,button,8);}holder[0].show();}    private void selectCultivation(String offerId,int optionIndex){PetCollection collection=pets.collection();ArrayList<Integer>slots=new ArrayList<>();ArrayList<String>names=new ArrayList<>();for(int pet=0;pet<10;pet++)if(collection.pets[pet]!=null){slots.add(pet);names.add(collection.pets[pet].name+" · 親密 "+collection.pets[pet].affection);}if(slots.isEmpty()){Toast.makeText(activity,"先領養一位夥伴，商品會為你保留。",Toast.LENGTH_LONG).show();return;}AdventureUi.dialog(activity).setTitle("選擇培養對象").setItems(names.toArray(new String[0]),(d,i)->{settle.run();if(jobs.chooseOffer(offerId,optionIndex,slots.get(i)))build();else fail();}).setNegativeButton("返回",null).show();}
    /**
     * The header reads "unlocked" or the job's tier number, and the button and the whole card both
     * open the same transfer sheet.
     */
    private LinearLayout branchCard(int job,JobModel model){LinearLayout card=card();card.setPadding(dp(10),dp(10),dp(10),dp(12));add(card,text(model.unlocked[job]?"已解鎖":JobModel.tier(job)+"轉",10,model.unlocked[job]?LIME:MUTED),0);add(card,actor(job,122),3);TextView title=text(JobModel.NAMES[model.dancer&&job==12?31:model.dancer&&job==24?32:job],18,INK);title.setTypeface(null,Typeface.BOLD);add(card,title,9);TextView brief=text(JobUiData.brief(job),11,MUTED);brief.setMinHeight(dp(37));add(card,brief,7);Button button=button("查看條件　↗");button.setTextColor(LIME);button.setOnClickListener(v->showTransfer(job));add(card,button,8);card.setOnClickListener(v->showTransfer(job));return card;}

    /**
     * Before building a new sheet, any open one is dismissed. The binding measures lifetime steps
     * for jobs below 7, and the parent job's proficiency for higher jobs. The main button is
     * enabled when the job is unlocked but not active, or when it is eligible and not the current
     * challenge. On click: an unlocked job switches; an unfinished challenge asks for confirmation
     * before starting; a completed challenge promotes. Failed switches or promotions end in
     * fail(). Dismissing the sheet removes its binding. switchDialog also moves advancedRoot to
     * the chosen job's family.
     */
    private void showTransfer(int job){if(transferSheet!=null)transferSheet.dismiss();LinearLayout body=card();body.addView(actor(job,145));add(body,text(JobModel.tier(job)+"轉 · "+JobModel.NAMES[JobModel.root(job)]+"系",12,LIME),10);JobModel model=jobs.snapshot();add(body,text(job>=7?AdvancedJobInfo.detail(model,job):EXPLAIN[job],14,INK),12);TextView value=text("",14,INK);TextView hint=text("",13,MUTED);add(body,value,17);ProgressBar bar=progressView(body);add(body,hint,14);Button main=AdventureUi.button(activity,"",true);add(body,main,18);java.util.function.Consumer<JobModel> binding=m->{boolean unlocked=m.unlocked[job],eligible=m.eligible(job),reached=m.challenges[job]>=JobModel.required(job);long target=JobModel.eligibility(job),progress=job<7?m.lifetime:m.proficiency[JobModel.parent(job)];value.setText((job<7?"累計資格步數":JobModel.NAMES[JobModel.parent(job)]+"同行資格")+"\n"+number(progress)+" / "+number(target)+"步");bar.setProgress((int)Math.min(1000,progress*1000/Math.max(1,target)));hint.setText(unlocked?"已解鎖，自由切換並保留進度。":"選定後的額外挑戰\n"+number(m.challenges[job])+" / "+number(JobModel.required(job))+"步");main.setEnabled(unlocked?m.active!=job:eligible&&m.challenge!=job);main.setText(unlocked?m.active==job?"目前職業":"切換為"+JobModel.NAMES[job]:reached?"完成轉職":m.challenge==job?"挑戰進行中":eligible?"選擇此轉職挑戰":job>=7&&!m.unlocked[JobModel.parent(job)]?"先完成"+JobModel.NAMES[JobModel.parent(job)]+"轉職":"尚差 "+number(Math.max(0,target-progress))+"步取得資格");};binding.accept(model);sheetBindings.add(binding);main.setOnClickListener(v->{settle.run();JobModel current=jobs.snapshot();if(current.unlocked[job]){if(jobs.switchJob(job)){transferSheet.dismiss();section=0;build();return;}}else if(current.challenges[job]<JobModel.required(job)){AdventureUi.dialog(activity).setTitle("挑戰"+JobModel.NAMES[job]).setMessage("選定後新增步數才會計入。一次培養一個挑戰，其他挑戰進度保留，可跨日完成。").setPositiveButton("開始挑戰",(d,x)->{settle.run();if(jobs.challenge(job)){transferSheet.dismiss();section=0;build();}else fail();}).setNegativeButton("返回",null).show();return;}else if(jobs.promote(job)){transferSheet.dismiss();section=0;build();JobCeremony.show(activity,jobs.activeJob(),wardrobe.equipped,-1);return;}fail();});transferSheet=AdventureUi.sheet(activity,JobModel.NAMES[job],body);transferSheet.setOnDismissListener(d->sheetBindings.remove(binding));}    private void switchDialog(){JobModel model=jobs.snapshot();ArrayList<Integer>unlockedJobs=new ArrayList<>();ArrayList<String>names=new ArrayList<>();for(int job=0;job<JobModel.COUNT;job++)if(model.unlocked[job]){unlockedJobs.add(job);names.add(JobModel.NAMES[model.dancer&&job==12?31:model.dancer&&job==24?32:job]);}AdventureUi.dialog(activity).setTitle("切換職業 · 進度各自保留").setItems(names.toArray(new String[0]),(d,i)->{settle.run();if(jobs.switchJob(unlockedJobs.get(i))){advancedRoot=Math.max(1,JobModel.root(unlockedJobs.get(i)));build();}else fail();}).setNegativeButton("返回",null).show();}

    /**
     * Replaces any open sheet. Advanced jobs also show the inherited first-job skill through
     * JobModel.root. The jump button closes the sheet before switching to section 2.
     */
    private void abilitySheet(){JobModel model=jobs.snapshot();LinearLayout body=card();add(body,actor(model.active,135),0);add(body,text(JobModel.NAMES[model.visual()]+" · "+JobModel.SKILLS[model.active],19,LIME),10);add(body,text(model.active>=7?AdvancedJobInfo.detail(model,model.active):EXPLAIN[model.active],14,INK),12);if(model.active>=7){add(body,text("繼承一轉 · "+JobModel.SKILLS[JobModel.root(model.active)],15,LIME),18);add(body,text(EXPLAIN[JobModel.root(model.active)],13,MUTED),8);}Button jump=button("管理技能與待領成果　›");jump.setOnClickListener(v->{if(transferSheet!=null)transferSheet.dismiss();section=2;build();});add(body,jump,20);if(transferSheet!=null)transferSheet.dismiss();transferSheet=AdventureUi.sheet(activity,"職業能力",body);}
    /**
     * Lists families 1 to 6 in a horizontally scrolling row. Picking one sets advancedRoot and
     * rebuilds, which restyles the highlighted item.
     */
    private void familyPicker(){HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.setHorizontalScrollBarEnabled(false);LinearLayout row=row();for(int root=1;root<=6;root++){LinearLayout item=new LinearLayout(activity);item.setOrientation(VERTICAL);item.setPadding(dp(5),dp(6),dp(5),dp(7));item.setBackground(AdventureUi.surface(activity,root==advancedRoot?0xFF304535:CARD,10));item.addView(actor(root,41));TextView name=text(JobModel.NAMES[root],10,root==advancedRoot?LIME:MUTED);name.setGravity(Gravity.CENTER);add(item,name,5);item.setContentDescription("選擇"+JobModel.NAMES[root]+"職系");item.setFocusable(true);int selected=root;item.setOnClickListener(v->{advancedRoot=selected;build();});LayoutParams p=new LayoutParams(dp(53),LayoutParams.WRAP_CONTENT);p.rightMargin=dp(6);row.addView(item,p);}scroll.addView(row);add(this,scroll,14);}
    /**
     * advancedInfo uses the same 250,000-step thresholds, and the same minus-12 mapping for
     * third-tier jobs, as the overview milestones. refresh() rebuilds only when key() differs from
     * signature; otherwise it updates the profile, ability view and page bindings in place. Sheet
     * bindings run in both cases. Each list is copied before iterating so a binding that changes a
     * list cannot break the loop.
     */
    private void advancedInfo(LinearLayout parent,JobModel model,int job){LinearLayout info=card();add(info,text("繼承「"+JobModel.SKILLS[JobModel.root(job)]+"」 · 目前分支能力",14,LIME),0);add(info,text(AdvancedJobInfo.detail(model,job),14,INK),7);int active=job>=19?job-12:job;long value=model.proficiency[active];String[]labels={"25萬 · 招式光紋","50萬 · 職業家徽","75萬 · 紀念光環"};for(int i=0;i<3;i++)add(info,text((value>=(long)(i+1)*250000?"✓ ":"○ ")+labels[i],13,value>=(long)(i+1)*250000?LIME:MUTED),6);if(model.cosmetic(job)>=2){JobCrestView crest=new JobCrestView(activity,JobModel.branch(job));info.addView(crest,new LayoutParams(dp(64),dp(64)));}add(parent,info,12);}    public void refresh(){JobModel model=jobs.snapshot();if(!signature.equals(key(model)))build();else{if(profile!=null)profile.update(model,wardrobe.equipped);if(ability!=null)ability.update(model);for(java.util.function.Consumer<JobModel> item:new ArrayList<>(bindings))item.accept(model);}for(java.util.function.Consumer<JobModel> item:new ArrayList<>(sheetBindings))item.accept(model);}
    /**
     * Returns a 0 to 1000 bar with no progress set; its caller's binding sets the value.
     */
    private ProgressBar progressView(LinearLayout parent){ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(1000);bar.setProgressTintList(ColorStateList.valueOf(LIME));bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3B4C57));add(parent,bar,10);return bar;}
    /**
     * Closes any open sheet and drops sheet bindings so refresh() no longer touches views of a
     * detached page.
     */
    @Override protected void onDetachedFromWindow(){if(transferSheet!=null)transferSheet.dismiss();sheetBindings.clear();super.onDetachedFromWindow();}
}
