/*
 * Builds a vertical wardrobe screen where the user tries costumes on a working copy of the
 * equipped slots, browses a filtered and paged grid of costumes, and commits the try-on through
 * WardrobeStore. The constructor lays out the preview stage, action rows, search box, filter row,
 * grid and pager, then runs updatePreview and renderGrid once. Filter, sort, search, paging and
 * card controls write into shared fields (trial, selected, category, sort, ownership, query, page)
 * and call renderGrid, which rebuilds the grid from those fields. updatePreview redraws the
 * preview and decides whether saving is allowed. Outside code calls refresh when store counts may
 * have changed, and may set audio to get a sound on save.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Wardrobe page for trying on, filtering and saving costumes. */
public final class WardrobePage extends LinearLayout{ private static final int CARD=0xff192f3b,INK=0xfff1f4f5,LIME=0xffc3f65b,MUTED=0xffa6bbc3,PAGE_SIZE=12; private final WardrobeStore store; private final WardrobeOrganizer organizer; private final CharacterArt art;
    /**
     * trial holds one costume id per slot (0 head, 1 back, 2 accessory, as in the slot spinner),
     * and a negative value means the slot is empty. selected is the last clicked costume id, or -1
     * for none; category is -1 for all slots. sort is 0 original, 1 most recent, 2 favorites only.
     * ownership is 0 all, 1 owned, 2 not owned; it is read from preferences and reset to 1 when
     * out of range. lastHash is Arrays.hashCode of store.counts at the last grid build, and audio
     * may stay null.
     */
    private final ClosetPreview preview; private final Button save; private final TextView selection,count,pageLabel; private final LinearLayout grid; private final Button previous,next; private final int[] trial; private int selected=-1,category=-1,sort,page,lastHash; private String query=""; private int ownership; private final Button[] ownershipButtons=new Button[3]; WalkAudio audio;
    /**
     * trial is a clone of store.equipped, so try-on clicks change only this page's copy until
     * equipAll succeeds; the preview is pointed at this same array.
     */
    public WardrobePage(Context c, WardrobeStore s){super(c);store=s;organizer=new WardrobeOrganizer(c);organizer.observe(s.counts);art=new CharacterArt(c);trial=s.equipped.clone();setOrientation(VERTICAL);
        // Header row: the title takes all spare width through weight 1, and the fixed 42dp ⋯
        // button opens organizerMenu.
        LinearLayout header=row(); TextView title=text("冒險衣櫥",25,INK); title.setTypeface(null,android.graphics.Typeface.BOLD); header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button actions=button("⋯"); actions.setTextSize(22); actions.setContentDescription("衣櫥最愛、排序與穿搭套組"); actions.setOnClickListener(v->organizerMenu()); header.addView(actions,new LinearLayout.LayoutParams(dp(42),dp(42))); add(this,header,0);
        // Preview stage is a 285dp frame holding the preview plus four overlays. The scene tag
        // text is rewritten after nextScene so it matches preview.scene(). The rotate button flips
        // preview.rear, swaps its own label and invalidates so the other side is drawn. The height
        // is set after add because add creates WRAP_CONTENT params.
        count=text("",12,LIME);add(this,count,4); preview=new ClosetPreview(c); preview.equipped=trial; FrameLayout stage=new FrameLayout(c); stage.setBackground(shape(0xff1c3a30)); stage.setClipToOutline(true); stage.addView(preview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); TextView sceneName=text(ClosetPreview.SCENES[preview.scene()],10,0xffe4efda); sceneName.setPadding(dp(8),dp(5),dp(8),dp(5)); sceneName.setBackground(AdventureUi.surface(c,0xd918332b,7)); FrameLayout.LayoutParams sceneTag=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.START); sceneTag.setMargins(dp(12),dp(12),0,0); stage.addView(sceneName,sceneTag); Button changeScene=button("更換背景 ↻"); changeScene.setTextSize(10); changeScene.setBackground(AdventureUi.surface(c,0xdd18332b,18)); changeScene.setTextColor(0xffe4efda); changeScene.setOnClickListener(v->{preview.nextScene();sceneName.setText(ClosetPreview.SCENES[preview.scene()]);}); FrameLayout.LayoutParams sceneButton=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(36),Gravity.TOP|Gravity.END); sceneButton.setMargins(0,dp(9),dp(9),0); stage.addView(changeScene,sceneButton); TextView label=text("冒險家的穿搭",10,0xffe4efda);label.setPadding(dp(7),dp(5),dp(7),dp(5));label.setBackground(AdventureUi.surface(c,0xc9153829,6));FrameLayout.LayoutParams labelP=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.START);labelP.setMargins(dp(11),0,0,dp(11));stage.addView(label,labelP); Button rotate=button("轉身 · 看看背面 ↻"); rotate.setTextColor(0xffe4efda); rotate.setTextSize(10); rotate.setBackground(AdventureUi.surface(c,0xc9153829,7)); rotate.setOnClickListener(v->{preview.rear=!preview.rear;rotate.setText(preview.rear?"查看正面 ↻":"轉身 · 看看背面 ↻");preview.invalidate();}); FrameLayout.LayoutParams rotateP=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(34),Gravity.BOTTOM|Gravity.END);rotateP.setMargins(0,0,dp(9),dp(8)); stage.addView(rotate,rotateP); add(this,stage,15); stage.getLayoutParams().height=dp(285);
        // Unequip all clears the store, then copies its three slots into trial in place rather
        // than replacing the array, since trial is final and shared with the preview. Save reacts
        // only when equipAll(trial) returns true, and plays a sound only if audio was set.
        LinearLayout equipActions=row(); Button unequipAll=button("卸下全部"); unequipAll.setOnClickListener(v->{store.clear(); System.arraycopy(store.equipped,0,trial,0,3); selected=-1; updatePreview(); renderGrid();}); weight(equipActions,unequipAll); save=AdventureUi.button(c,"儲存穿搭 ✓",true); save.setOnClickListener(v->{ if(store.equipAll(trial)){ if(audio!=null)audio.play(R.raw.equip); Toast.makeText(getContext(),"已儲存穿搭",Toast.LENGTH_SHORT).show(); updatePreview(); renderGrid();} }); weight(equipActions,save); add(this,equipActions,11);
        // Search box; its text listener is attached near the end of the constructor, after the
        // grid exists.
        EditText search=new EditText(c); search.setSingleLine(true);search.setTextSize(13);search.setTextColor(INK);search.setHintTextColor(MUTED);search.setHint("⌕ 搜尋時裝，例如：翅膀、貓、帽"); search.setContentDescription("搜尋時裝名稱"); search.setBackground(shape(CARD));search.setPadding(dp(13),dp(12),dp(13),dp(12));add(this,search,16);
        // Ownership filter: 0 = all, 1 = owned, 2 = not owned
        ownership=c.getSharedPreferences("wardrobe_view_v1",Context.MODE_PRIVATE).getInt("ownership",1); if(ownership<0||ownership>2)ownership=1; LinearLayout states=row(); for(int i=0;i<3;i++){int value=i; Button b=button(""); ownershipButtons[i]=b; weight(states,b); b.setOnClickListener(v->{ownership=value;page=0;getContext().getSharedPreferences("wardrobe_view_v1",Context.MODE_PRIVATE).edit().putInt("ownership",value).apply();renderGrid();});} add(this,states,11);
        // The slot spinner lists all slots first, so its listener maps position i to category i-1.
        // The sort button opens the same dialog as the third organizer menu entry.
        LinearLayout filters=row(); Spinner slot=spinner(new String[]{"全部部位","頭飾","背飾","飾品"}); weight(filters,slot); Button sortButton=button("排序與最愛 ▾");sortButton.setTextSize(11);sortButton.setOnClickListener(v->ordering());weight(filters,sortButton);add(this,filters,9);
        // Pager buttons only step page; renderGrid clamps it to the valid range and sets which
        // buttons are enabled, so an extra click cannot push page out of bounds.
        LinearLayout bar=row(); previous=button("‹ 上一頁"); next=button("下一頁 ›"); pageLabel=text("",11,MUTED);pageLabel.setGravity(Gravity.CENTER); bar.addView(previous,new LinearLayout.LayoutParams(dp(83),dp(42))); weight(bar,pageLabel);bar.addView(next,new LinearLayout.LayoutParams(dp(83),dp(42)));previous.setOnClickListener(v->{page--;renderGrid();});next.setOnClickListener(v->{page++;renderGrid();});
        // The grid is added before the pager bar even though the bar was built first, so the page
        // controls sit below the cards.
        grid=column(); add(this,grid,5); add(this,bar,13); selection=text("選擇時裝試穿，已取得款式可儲存穿搭。",11,MUTED);add(this,selection,13); add(this,text("每20步額外2%機會取得一款，離線補步同樣計入。\n可試穿未取得款式；收藏及穿搭僅供APP，不傳RO。",11,MUTED),13);
        // Each text change trims the query, returns to the first page of results and rebuilds the
        // grid.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cnt){} public void onTextChanged(CharSequence s,int a,int b,int cnt){query=s.toString().trim();page=0;renderGrid();} public void afterTextChanged(Editable s){}});
        // Position 0 (all slots) gives category -1; positions 1 to 3 give slots 0 to 2.
        slot.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int i,long id){category=i-1;page=0;renderGrid();} public void onNothingSelected(android.widget.AdapterView<?>p){}});
        // Initial render after every view exists; renderGrid fills the pager label and the
        // ownership button texts, which start empty.
        updatePreview();renderGrid();}
    /**
     * Entry 0 toggles the favorite state of the last clicked costume and needs a selection first.
     * Entry 1 opens outfits and entry 2 opens ordering. The grid is rebuilt after a toggle so the
     * star prefix and the favorites-only filter reflect it.
     */
    private void organizerMenu(){AdventureUi.dialog(getContext()).setTitle("我的衣櫥").setItems(new String[]{"加入／移出目前服飾最愛","我的穿搭套組（最多6套）","排序與最愛篩選"},(d,which)->{if(which==0){if(selected<0){Toast.makeText(getContext(),"請先點選一件服飾。",Toast.LENGTH_SHORT).show();return;}organizer.toggle(selected);renderGrid();}else if(which==1)outfits();else ordering();}).setNegativeButton("返回",null).show();}
    /**
     * The current sort is pre-checked. Picking one resets to page 0, rebuilds the grid and closes
     * the dialog. Choosing favorites filters in matches rather than reordering.
     */
    private void ordering(){AdventureUi.dialog(getContext()).setTitle("時裝排序").setSingleChoiceItems(new String[]{"原順序","最近獲得","我的最愛"},sort,(d,which)->{sort=which;page=0;renderGrid();d.dismiss();}).setNegativeButton("返回",null).show();}
    /**
     * dp rounds a density-scaled value: 42dp at density 2.0 gives 84 px. weight gives a row child
     * an equal share with 3dp side margins, and add gives full width with a top margin. matches
     * applies the favorites filter when sort is 2, the slot filter when category is 0 or more,
     * then ownership. After that, each whitespace-separated query word must appear in the name. An
     * empty query splits to one empty string, which every name contains, so it filters nothing.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView text(String s,int sp,int c){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;} private GradientDrawable shape(int c){return AdventureUi.surface(getContext(),c,12);} private LinearLayout column(){LinearLayout l=new LinearLayout(getContext());l.setOrientation(VERTICAL);return l;} private LinearLayout row(){LinearLayout l=new LinearLayout(getContext());l.setGravity(Gravity.CENTER_VERTICAL);return l;} private Button button(String s){return AdventureUi.button(getContext(),s,false);} private void weight(LinearLayout r,View v){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);p.setMargins(dp(3),0,dp(3),0);r.addView(v,p);} private void add(LinearLayout r,View v,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.topMargin=dp(top);r.addView(v,p);} private Spinner spinner(String[]items){Spinner s=new Spinner(getContext());s.setBackground(shape(CARD));ArrayAdapter<String>a=new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,items){@Override public View getView(int p,View x,ViewGroup g){TextView t=(TextView)super.getView(p,x,g);t.setTextColor(INK);t.setTextSize(12);t.setPadding(dp(9),dp(11),dp(6),dp(11));return t;}};a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);return s;} private boolean matches(int id){if(sort==2&&!organizer.favorites.contains(id))return false;if(category>=0&&WardrobeLedger.SLOTS[id]!=category)return false;if(ownership==1&&store.counts[id]==0||ownership==2&&store.counts[id]>0)return false;for(String part:query.split("\\s+"))if(!WardrobeLedger.NAMES[id].contains(part))return false;return true;}
    /**
     * Rebuilds the ownership buttons, collection count, pager and visible cards from the current
     * fields.
     */
    private void renderGrid(){
        // Returns without work if called before the grid container is assigned in the constructor.
        if(grid==null)return;
        // Ownership labels show totals: all is NAMES.length, owned is store.discovered(), and not
        // owned is the difference. For example, 120 names with 45 discovered show 120, 45 and 75.
        // The active button is painted lime with dark text.
        for(int i=0;i<3;i++){Button b=ownershipButtons[i];if(b==null)continue;b.setText(new String[]{"全部 "+WardrobeLedger.NAMES.length,"已獲得 "+store.discovered(),"未獲得 "+(WardrobeLedger.NAMES.length-store.discovered())}[i]);b.setTextColor(i==ownership?0xff14251a:INK);b.setBackground(shape(i==ownership?LIME:CARD));}
        // Matching ids are collected in index order. With sort 1 they are ordered by
        // organizer.recent timestamps, newest first, with missing entries counting as 0 and ties
        // broken by ascending id. The page count is a ceiling with a minimum of 1: 25 matches give
        // (25+11)/12 = 3 pages, and 0 matches give 1. page is then clamped into 0..pages-1.
        // lastHash is also recorded before the empty-result return, so refresh still sees that
        // grid as current.
        grid.removeAllViews();count.setText("收藏 "+store.discovered()+" / "+WardrobeLedger.NAMES.length+" 款 · 僅限APP角色裝飾");List<Integer>ids=new ArrayList<>();for(int i=0;i<WardrobeLedger.NAMES.length;i++)if(matches(i))ids.add(i);if(sort==1)Collections.sort(ids,(a,b)->{int c=Long.compare(organizer.recent.getOrDefault(b,0L),organizer.recent.getOrDefault(a,0L));return c==0?Integer.compare(a,b):c;});int pages=Math.max(1,(ids.size()+PAGE_SIZE-1)/PAGE_SIZE);page=Math.max(0,Math.min(page,pages-1));pageLabel.setText((page+1)+" / "+pages+" · 共"+ids.size()+"款");previous.setEnabled(page>0);next.setEnabled(page+1<pages);lastHash=Arrays.hashCode(store.counts);if(ids.isEmpty()){add(grid,text("沒有符合條件的時裝，試試其他關鍵字或篩選。",13,MUTED),12);return;}
        // Lays out at most 12 cards starting at page*12, and starts a new row whenever column is a
        // multiple of 3. A lime border and the in-trial label mark the id held in its slot of
        // trial; the worn label also needs store.equipped to agree. Unowned costumes are dimmed to
        // 45% opacity. A click replaces that slot in trial. The scroll request is posted, so it
        // runs after the rebuild and brings the preview back into view.
        LinearLayout rowView=null;int column=0;for(int index=page*PAGE_SIZE;index<Math.min(ids.size(),(page+1)*PAGE_SIZE);index++){int id=ids.get(index);if(column%3==0){rowView=row();add(grid,rowView,7);}LinearLayout cell=column();cell.setPadding(dp(6),dp(9),dp(6),dp(8));GradientDrawable background=shape(CARD);if(trial[WardrobeLedger.SLOTS[id]]==id)background.setStroke(dp(2),LIME);cell.setBackground(background);ImageView image=new ImageView(getContext());image.setImageBitmap(art.image("costume_"+id));image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setAlpha(store.counts[id]>0?1f:.45f);image.setContentDescription(WardrobeLedger.NAMES[id]);cell.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(62)));TextView label=text((organizer.favorites.contains(id)?"★ ":"")+WardrobeLedger.NAMES[id],11,INK);label.setGravity(Gravity.CENTER);label.setMinHeight(dp(32));add(cell,label,3);boolean worn=store.equipped[WardrobeLedger.SLOTS[id]]==id;TextView state=text(trial[WardrobeLedger.SLOTS[id]]==id?(worn?"穿戴中":"試穿中"):store.counts[id]>0?"已獲得 ×"+store.counts[id]:"尚未獲得・可試穿",10,store.counts[id]>0?LIME:MUTED);state.setGravity(Gravity.CENTER);add(cell,state,2);cell.setOnClickListener(v->{selected=id;trial[WardrobeLedger.SLOTS[id]]=id;updatePreview();renderGrid();preview.post(()->preview.requestRectangleOnScreen(new Rect(0,0,preview.getWidth(),preview.getHeight()),false));});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(139),1);p.setMargins(dp(3),0,dp(3),0);rowView.addView(cell,p);column++;}
        // Pads the last row with empty weighted views so each card keeps one-third width. With 7
        // cards, column is 7, so two fillers are added before column reaches 9.
        if(rowView!=null)while(column++%3!=0)weight(rowView,new View(getContext()));lastHash=Arrays.hashCode(store.counts);}
    /**
     * Points the preview at trial and redraws it. Saving is enabled only if every non-empty slot
     * passes WardrobeLedger.wearable against current counts and store.error is empty. The
     * selection line shows store.error first, otherwise the selected costume with all three slot
     * names, otherwise a hint.
     */
    private void updatePreview(){preview.equipped=trial;preview.invalidate();boolean ok=true;for(int i=0;i<3;i++)if(trial[i]>=0&&!WardrobeLedger.wearable(trial[i],i,store.counts))ok=false;save.setEnabled(ok&&store.error.isEmpty());save.setText(ok?"儲存穿搭":"試穿中・尚未取得");if(!store.error.isEmpty())selection.setText(store.error);else if(selected>=0)selection.setText("試穿："+WardrobeLedger.NAMES[selected]+"\n頭飾："+name(trial[0])+"　背飾："+name(trial[1])+"　飾品："+name(trial[2]));else selection.setText("選擇時裝試穿，可搭配頭飾、背飾與飾品。");}
    /**
     * Item 0 saves the current trial under the typed name, or under 穿搭N when blank, where N is the
     * outfit count plus one (穿搭3 with two saved). A false result from saveOutfit shows the
     * owned-only, six-outfit message. Any other item maps to organizer index which-1. Applying
     * copies store.equipped into trial only when equipAll accepts the outfit, so a rejected outfit
     * leaves the try-on untouched.
     */
    private void outfits(){List<String>items=new ArrayList<>();items.add("＋ 儲存目前試穿");items.addAll(organizer.names);AdventureUi.dialog(getContext()).setTitle("我的穿搭套組").setItems(items.toArray(new String[0]),(d,which)->{if(which==0){EditText name=new EditText(getContext());name.setSingleLine(true);name.setHint("套組名稱，例如：登山出發");name.setTextColor(INK);name.setHintTextColor(MUTED);AdventureUi.dialog(getContext()).setTitle("儲存目前穿搭").setView(name).setPositiveButton("儲存",(x,y)->{String n=name.getText().toString().trim();boolean saved=organizer.saveOutfit(n.isEmpty()?"穿搭"+(organizer.names.size()+1):n,trial,store.counts);Toast.makeText(getContext(),saved?"已儲存穿搭套組":"僅能儲存已獲得的服飾，最多6套。",Toast.LENGTH_LONG).show();}).setNegativeButton("取消",null).show();}else{int idx=which-1;AdventureUi.dialog(getContext()).setTitle(organizer.names.get(idx)).setPositiveButton("套用",(x,y)->{if(store.equipAll(organizer.outfits.get(idx))){System.arraycopy(store.equipped,0,trial,0,3);updatePreview();renderGrid();}}).setNeutralButton("刪除",(x,y)->organizer.remove(idx)).setNegativeButton("返回",null).show();}}).setNegativeButton("返回",null).show();}
    /**
     * name turns a negative slot value into 無. refresh re-observes the counts and rebuilds the
     * grid only when their hash differs from lastHash. It always updates the preview, because save
     * enablement depends on counts and store.error.
     */
    private String name(int id){return id<0?"無":WardrobeLedger.NAMES[id];} public void refresh(){organizer.observe(store.counts);if(Arrays.hashCode(store.counts)!=lastHash)renderGrid();updatePreview();}
}
