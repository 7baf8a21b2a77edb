/*
 * Keeps walking-job progress in SharedPreferences and hands its rewards to a wardrobe store and a
 * pet store through a two-step journal. Every public change works on a copy of the model and
 * commits it. Changes that grant rewards first write the new state together with a journal entry.
 * deliver() then applies the journal's events to both stores and saves again with the journal
 * removed. While a journal is pending or an error text is set, most actions are refused, and a
 * leftover journal is retried on construction or on the next observe().
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobStore {
    /**
     * SharedPreferences file that holds the "state" and "journal" keys.
     */
    public static final String FILE="walking_jobs_v1";
    /**
     * Written only by publishVisual after a load or a successful commit; volatile so other threads
     * read current values without taking this object's lock.
     */
    public static volatile int visualJob,visualCosmetic;
    /**
     * Replaced by a freshly filled array instead of being changed in place, so a reader holding
     * the old reference never sees a half-written array.
     */
    public static volatile int[] visualLevels=new int[33];
    private final SharedPreferences prefs;private final PetStore pet;private final WardrobeStore wardrobe;
    /**
     * journal is non-null only between a save that staged rewards and the delivery that clears it;
     * once error is non-empty it blocks most actions for the life of this instance.
     */
    public JobModel model;public String error="";private JSONObject journal;
    /**
     * Loads the stored state, or on first run builds a model from the given counts with a random
     * seed and a new UUID origin and saves it at once. A stored journal means an earlier delivery
     * never finished, so it is delivered again here. If anything throws, error is set, and when no
     * model was loaded a seed-1 model is used without being saved.
     */
    public JobStore(Context c,long steps,long lifetime,Map<String,Long> dayMarks,PetStore p,WardrobeStore w){
        prefs=c.getApplicationContext().getSharedPreferences(FILE,Context.MODE_PRIVATE);pet=p;wardrobe=w;
        try{
            if(prefs.contains("state"))model=JobModel.decode(new JSONObject(prefs.getString("state","")));
            else{
                p.observeSteps(steps);model=new JobModel(steps,lifetime,new SecureRandom().nextLong(),UUID.randomUUID().toString(),dayMarks);save(model,null);
            }
            if(prefs.contains("journal"))journal=new JSONObject(prefs.getString("journal",""));
            publishVisual(model);if(journal!=null)deliver();
        }catch(Exception e){
            error="\u8077\u696d\u8cc7\u6599\u66ab\u6642\u7121\u6cd5\u6574\u7406\uff0c\u8acb\u4fdd\u7559APP\u8cc7\u6599\u4e26\u91cd\u65b0\u958b\u555f\u3002RO\u540c\u6b65\u4ecd\u53ef\u4f7f\u7528\u3002";
            if(model==null)model=new JobModel(steps,lifetime,1,UUID.randomUUID().toString(),dayMarks);
        }
    }
    private static void publishVisual(JobModel m){
        // Builds the array locally and publishes it in one assignment at the end; JobModel.COUNT
        // above 33 would make the loop throw.
        visualJob=m.visual();visualCosmetic=m.cosmetic(m.active);final int[] levels=new int[33];
        // Locked jobs report level 0; slots 31 and 32 mirror slots 12 and 24.
        for(int i=7;i<JobModel.COUNT;i++)levels[i]=m.unlocked[i]?m.cosmetic(i):0;levels[31]=levels[12];levels[32]=levels[24];visualLevels=levels;
    }
    public synchronized int activeJob(){return model.visual();}
    /**
     * Adds the active job's cosmetic level to the model's rank for s.
     */
    public synchronized int rank(int s){return model.rank(s)+model.cosmetic(model.active);}
    public synchronized long settledSteps(){return model.highwater;}
    public synchronized JobModel snapshot(){return model.copy();}
    /**
     * State and journal go through one editor commit, so they change together; a null nextJournal
     * deletes any stored journal. Memory, journal and visuals are updated only after commit
     * returns true, so on failure the previous model stays in force and error is set.
     */
    private boolean save(JobModel next,JSONObject nextJournal){
        try{
            SharedPreferences.Editor e=prefs.edit().putString("state",next.encode().toString());
            if(nextJournal==null)e.remove("journal");else e.putString("journal",nextJournal.toString());
            if(!e.commit())throw new IllegalStateException();
            model=next;journal=nextJournal;publishVisual(next);return true;
        }catch(Exception e){error="\u8077\u696d\u9032\u5ea6\u7121\u6cd5\u5132\u5b58\uff0c\u8acb\u91cd\u65b0\u958b\u555fAPP\u91cd\u8a66\uff1bRO\u540c\u6b65\u4ecd\u53ef\u4f7f\u7528\u3002";return false;}
    }
    /**
     * The id is origin plus the incremented txSerial: origin "abc" with txSerial 4 gives "abc:5".
     * Because the increment lands on m before m is saved, the stored state keeps the serial it
     * used. The selected pet and its route entry (-1 when nothing is selected) are fixed now, so
     * delivery uses them even if the selection changes later.
     */
    private JSONObject transaction(JobModel m,JSONArray events,int consume)throws Exception{
        PetCollection pc=pet.collection();
        return new JSONObject().put("id",m.origin+":"+(++m.txSerial)).put("events",events)
            .put("consume",consume).put("root",pc.selected)
            .put("branch",pc.selected>=0?pc.route[pc.selected]:-1);
    }
    // Persist the state together with a journal first, then hand the rewards out.
    private boolean stage(JobModel next,JSONArray events,int consume)throws Exception{
        return save(next,transaction(next,events,consume))&&deliver();
    }
    /**
     * For each event, the wardrobe is called with key "id:index" when the event has a style of 0
     * or more or, for the first event only, a consume value of 0 or more. The pet store then gets
     * the whole event list. A retry of the same journal produces the same keys. Only after both
     * succeed is the journal dropped by resaving the unchanged model; any false return or
     * exception sets error and keeps the journal.
     */
    private boolean deliver(){
        if(journal==null)return true;
        try{
            String id=journal.getString("id");JSONArray a=journal.getJSONArray("events");
            for(int i=0;i<a.length();i++){
                JSONObject e=a.getJSONObject(i);int s=e.optInt("style",-1),c=i==0?journal.optInt("consume",-1):-1;
                if(s>=0||c>=0){
                    if(!wardrobe.applyJob(id+":"+i,c,s))throw new IllegalStateException();
                }
            }
            if(!pet.applyJobTimeline(id,a,journal.getInt("root"),journal.getInt("branch")))throw new IllegalStateException();
            return save(model,null);
        }catch(Exception e){error="\u8077\u696d\u6210\u679c\u5df2\u4fdd\u7559\uff0c\u90e8\u5206\u7269\u8cc7\u5f85\u88dc\u5165\uff1b\u8acb\u91cd\u65b0\u958b\u555fAPP\u91cd\u8a66\u3002RO\u540c\u6b65\u4ecd\u53ef\u4f7f\u7528\u3002";return false;}
    }
    public synchronized boolean observe(long total,long lifetime,Map<String,Long> dayMarks,String day){
        // A pending journal is delivered first; if that fails, this step report is dropped.
        if(!error.isEmpty()||journal!=null&&!deliver())return false;
        try{
            // Lifetime never decreases. It takes the largest of the stored value, lifetime and total.
            JobModel m=model.copy();m.lifetime=Math.max(m.lifetime,lifetime);m.lifetime=Math.max(m.lifetime,total);
            PetCollection pc=pet.collection();
            // The flag is true only when a pet in slots 0–8 is selected and its route entry is 0
            // or more.
            JSONArray events=m.advance(total,dayMarks,day,pc.selected>=0&&pc.selected<9&&pc.route[pc.selected]>=0);
            // With events the state is staged with a journal. Without events it is saved only if
            // lifetime or dayMarks changed; otherwise true is returned and nothing is written.
            return events.length()>0?stage(m,events,-1):m.lifetime==model.lifetime&&m.dayMarks.equals(model.dayMarks)||save(m,null);
        }catch(Exception e){error="\u8077\u696d\u6b65\u6578\u66ab\u6642\u7121\u6cd5\u7d50\u7b97\uff0c\u8acb\u91cd\u65b0\u958b\u555fAPP\u3002RO\u540c\u6b65\u4ecd\u53ef\u4f7f\u7528\u3002";return false;}
    }
    /**
     * Like the setters below, refuses while error or a journal is pending and commits the copy
     * only if the model accepts the change.
     */
    public synchronized boolean challenge(int tier){
        if(!error.isEmpty()||journal!=null)return false;JobModel m=model.copy();return m.chooseChallenge(tier)&&save(m,null);
    }
    public synchronized boolean promote(int branch){
        if(!error.isEmpty()||journal!=null)return false;
        JobModel m=model.copy();return m.promote(branch)&&save(m,null);
    }
    public synchronized boolean switchJob(int id){
        if(!error.isEmpty()||journal!=null)return false;
        JobModel m=model.copy();return m.switchJob(id)&&save(m,null);
    }
    public synchronized boolean thiefTarget(int target){
        if(!error.isEmpty()||journal!=null)return false;
        JobModel m=model.copy();return m.setThiefTarget(target)&&save(m,null);
    }
    /**
     * Saves even when the flag already has this value.
     */
    public synchronized boolean dancer(boolean on){
        if(!error.isEmpty()||journal!=null)return false;
        JobModel m=model.copy();m.dancer=on;return save(m,null);
    }
    /**
     * Stamps the event with the current model's highwater, archer chance and trace mode; kind and
     * bonus are always 0. A style or egg of -1 means none, which deliver() skips through its
     * style>=0 test.
     */
    private JSONObject event(int food,int mats,int style,int egg)throws Exception{
        return new JSONObject().put("at",model.highwater).put("chance",model.archerChance())
            .put("kind",0).put("food",food).put("mats",mats).put("style",style).put("egg",egg)
            .put("bonus",0).put("traceMode",model.traceMode());
    }
    /**
     * Returns the granted style index, -2 when a choice list was staged instead, or -1. slot needs
     * at least two copies and is sent as the consume value; candidates are styles of the given
     * material (0–2) with a count of 0.
     */
    public synchronized int forge(int slot,int material){
        if(!error.isEmpty()||journal!=null||material<0||material>2||model.forgeAvailable()<1||model.forgeChoice!=null)return -1;
        // Holding the wardrobe's monitor keeps other code that locks the same object from changing
        // counts between this check and staging.
        synchronized(wardrobe){
            if(slot<0||slot>=wardrobe.counts.length||wardrobe.counts[slot]<2)return -1;
            ArrayList<Integer> locked=new ArrayList<>();
            for(int i=0;i<wardrobe.counts.length;i++)if(WardrobeLedger.SLOTS[i]==material&&wardrobe.counts[i]==0)locked.add(i);
            if(locked.isEmpty())return -1;
            try{
                // The pick is reproducible from seed 919191+forgeSpent; with 5 candidates and a
                // random value of 12 it takes index 2. Raising forgeSpent gives the next forge a
                // new seed.
                JobModel m=model.copy();int picked=locked.get((int)((m.random(919191+m.forgeSpent))%locked.size()));m.forgeSpent++;
                // For a branch-3 active job the draw is not granted. Instead n distinct options
                // are kept (3 at tier 3, otherwise 2, capped by the candidate count) and the
                // material is consumed now with no style.
                if(JobModel.branch(m.active)==3){
                    JSONArray options=new JSONArray();int n=Math.min(locked.size(),JobModel.tier(m.active)==3?3:2);
                    // The int cast selects remove(int index), so each draw takes a candidate out
                    // and later draws cannot repeat it.
                    for(int i=0;i<n;i++)options.put(locked.remove((int)(m.random(m.forgeSpent*101+i)%locked.size())));
                    m.forgeChoice=new JSONObject().put("id",m.origin+":forge:"+m.forgeSpent).put("options",options).put("material",slot);
                    m.note("\u934a\u6210\u5019\u9078\u5df2\u56fa\u5b9a","\u8acb\u9078\u64c7\u4e00\u6b3e\u6642\u88dd\uff1b\u95dc\u9589\u5f8c\u9078\u9805\u6703\u4fdd\u7559",m.highwater,m.active,0);
                    return stage(m,new JSONArray().put(event(0,0,-1,-1)),slot)?-2:-1;
                }
                m.tally(AchievementStore.today(),0,0,1,0,0,0,0);m.note("\u5e7b\u88dd\u934a\u6210\u5b8c\u6210",WardrobeLedger.NAMES[picked],m.highwater,2,picked+1);
                return stage(m,new JSONArray().put(event(0,0,picked,-1)),slot)?picked:-1;
            }catch(Exception e){error="\u934a\u6210\u5c1a\u672a\u5b8c\u6210\uff0c\u6750\u6599\u4ea4\u6613\u5df2\u4fdd\u7559\uff0c\u8acb\u91cd\u65b0\u958b\u555fAPP\u3002";return -1;}
        }
    }
    /**
     * option indexes the stored options. The choice id goes into forgeClaimed and consume is -1
     * because forge() already consumed the material. Exceptions return -1 without setting error.
     */
    public synchronized int chooseForge(int option){
        if(!error.isEmpty()||journal!=null||model.forgeChoice==null)return -1;
        try{
            JobModel m=model.copy();JSONArray a=m.forgeChoice.getJSONArray("options");
            if(option<0||option>=a.length())return -1;int picked=a.getInt(option);
            m.forgeClaimed.add(m.forgeChoice.getString("id"));m.forgeChoice=null;
            m.tally(AchievementStore.today(),0,0,1,0,0,0,0);m.note("\u5e7b\u88dd\u934a\u6210\u5b8c\u6210",WardrobeLedger.NAMES[picked],m.highwater,m.active,picked+1);
            return stage(m,new JSONArray().put(event(0,0,picked,-1)),-1)?picked:-1;
        }catch(Exception e){return -1;}
    }
    /**
     * Choice 0 or 1 takes egg "a" or "b", 2 gives 10 dust, 3 gives 6 materials and 4 the offer's
     * style; the upper bound comes from traceMax. The event carries traceId and traceChoice beside
     * the style.
     */
    public synchronized boolean chooseTrace(String offerId,int choice){
        if(!error.isEmpty()||journal!=null)return false;
        try{
            JSONObject offer=null;for(JSONObject o:pet.collection().eggChoices)if(o.optString("id").equals(offerId))offer=o;
            if(offer==null||choice<0||choice>PetCollection.traceMax(offer))return false;
            int egg=choice<2?offer.getInt(choice==0?"a":"b"):-1,style=choice==4?offer.getInt("style"):-1;
            int dust=choice==2?10:0,mats=choice==3?6:0;
            JobModel m=model.copy();m.tally(AchievementStore.today(),dust,mats,style>=0?1:0,egg>=0?1:0,0,0,0);
            m.note("\u8ffd\u8e64\u7dda\u7d22\u5df2\u9078\u64c7",egg>=0?PetCatalog.NAMES[egg]+"\u7684\u86cb":(style>=0?WardrobeLedger.NAMES[style]:(dust>0?"\u9ede\u5fc3 \u00d710":"\u73a9\u5177\u7d20\u6750 \u00d76")),m.highwater,model.active,style+1);
            return stage(m,new JSONArray().put(event(0,0,style,-1).put("traceId",offerId).put("traceChoice",choice)),-1);
        }catch(Exception e){return false;}
    }
    /**
     * Targets the currently selected pet.
     */
    public synchronized boolean chooseOffer(String offerId,int petSlot){
        return chooseOffer(offerId,petSlot,pet.collection().selected);
    }
    /**
     * takeOffer removes the offer from the copy only. Types 0 and 4 feed food, 1 materials, 2 a
     * style, 3 an egg; type=1, v=3 gives food 0, mats 3, style -1, egg -1. Type 4 also needs
     * target 0–9 to hold a pet and sends v as affection.
     */
    public synchronized boolean chooseOffer(String offerId,int petSlot,int target){
        if(!error.isEmpty()||journal!=null)return false;
        try{
            JobModel m=model.copy();JSONObject offer=m.takeOffer(offerId,petSlot);if(offer==null)return false;
            int type=offer.getInt("type"),v=offer.getInt("value");
            if(type==4&&(target<0||target>=10||pet.collection().pets[target]==null))return false;
            m.tally(AchievementStore.today(),(type==0||type==4)?v:0,type==1?v:0,type==2?1:0,type==3?1:0,0,0,0);
            m.note("\u5546\u968a\u5546\u54c1\u5df2\u9818\u53d6",goods(offer),m.highwater,6,type==2?v+1:0);
            return stage(m,new JSONArray().put(event((type==0||type==4)?v:0,type==1?v:0,type==2?v:-1,type==3?v:-1).put("petTarget",target).put("affection",type==4?v:0)),-1);
        }catch(Exception e){return false;}
    }
    /**
     * Any type other than 0–3 falls to the last label; types 2 and 3 use value as an index into a
     * name array.
     */
    public static String goods(JSONObject offer){
        int v=offer.optInt("value"),t=offer.optInt("type");return t==0?"\u5bf5\u7269\u9ede\u5fc3 \u00d7"+v:t==1?"\u73a9\u5177\u7d20\u6750 \u00d7"+v:t==2?WardrobeLedger.NAMES[v]:t==3?PetCatalog.NAMES[v]+"\u7684\u86cb":"\u89aa\u5bc6\u57f9\u990a\u5305 \u00b7 \u89aa\u5bc6 +"+v+"\uff0f\u9ede\u5fc3 \u00d7"+v;
    }
    /**
     * Sums unused forges, an open forge choice, waiting offers and the pet store's trace count.
     */
    public synchronized long pendingCount(){return model.forgeAvailable()+(model.forgeChoice==null?0:1)+model.offers.size()+pet.traceCount();}
    public synchronized String report(String day){
        // A day with no record reads as arrays of seven zeros; only jobs with steps above 0 are
        // listed.
        long[] jobs=model.dayJobs.getOrDefault(day,new long[7]),g=model.dayGains.getOrDefault(day,new long[7]);
        StringBuilder s=new StringBuilder("\u672c\u65e5\u8077\u696d\u6210\u679c\n");
        for(int i=0;i<7;i++)if(jobs[i]>0)s.append(JobModel.NAMES[i]).append("\u540c\u884c ").append(jobs[i]).append(" \u6b65\u3000");
        s.append("\n\u9ede\u5fc3 ").append(g[0]).append(" \u00b7 \u73a9\u5177\u7d20\u6750 ").append(g[1]).append("\nAPP\u6642\u88dd ").append(g[2]).append(" \u00b7 \u5bf5\u7269\u86cb ").append(g[3])
            .append("\n\u934a\u6210\u6a5f\u6703 ").append(g[4]).append(" \u00b7 \u5546\u968a ").append(g[5]).append("\n\u5bf5\u7269\u984d\u5916\u57f9\u990a\u9032\u5ea6 ").append(g[6])
            .append("\n\u5f85\u9078\u5546\u968a ").append(model.offers.size()).append(" \u00b7 \u5f85\u9078\u86cb\u7dda\u7d22 ").append(pet.traceCount())
            .append("\n\u53ef\u7528\u934a\u6210\u6a5f\u6703 ").append(model.forgeAvailable());return s.toString();
    }
    public synchronized JSONObject backup()throws Exception{
        // Refuses while error or a journal is pending; otherwise returns the encoded model.
        if(!error.isEmpty()||journal!=null)throw new IllegalStateException("\u8077\u696d\u6210\u679c\u4ecd\u5f85\u88dc\u5165\uff0c\u66ab\u4e0d\u8986\u84cb\u5099\u4efd\u3002");
        return model.encode();
    }
    public synchronized boolean restore(JSONObject old,long wallet){
        // A null backup counts as nothing to restore and succeeds. The merge runs on a copy with a
        // floor of max(highwater, wallet). Decode or merge failures return false without setting
        // error.
        if(old==null)return true;if(!error.isEmpty()||journal!=null)return false;
        try{JobModel restored=JobModel.decode(old);JobModel m=model.copy();m.merge(restored,Math.max(model.highwater,wallet));return save(m,null);}
        catch(Exception e){return false;}
    }
    public synchronized JSONObject sceneExtra(long visibleSteps){
        long now=System.currentTimeMillis();
        for(JSONObject e:model.history){
            long at=e.optLong("at");
            // Matches the active job, one of two titles, a step stamp rounded up to a multiple of
            // 20 (41→60, 40→40) equal to visibleSteps, and a time within the last 600000 ms; the
            // first match wins.
            if(e.optInt("job")==model.active&&(e.optString("title").equals("\u7834\u9663")||e.optString("title").equals("\u5077\u53d6\u5bf6\u7269"))
                    &&((at+19)/20)*20==visibleSteps&&now-e.optLong("time")<600000)return e;
        }
        return null;
    }
    public synchronized int sceneSkill(long visibleSteps){
        // 0 when no entry matches.
        JSONObject e=sceneExtra(visibleSteps);return e==null?0:JobModel.root(e.optInt("job"));
    }
    /**
     * Sorted by day string. Negative step counts are clamped to 0, and the today and yesterday
     * keys replace a day's value only when larger; an empty day key is skipped. A parse error
     * returns whatever was read before it.
     */
    public static TreeMap<String,Long> healthDays(SharedPreferences p){
        TreeMap<String,Long> out=new TreeMap<>();
        try{JSONArray a=new JSONArray(p.getString("healthMonthDays","[]"));
            for(int i=0;i<a.length();i++){JSONObject d=a.getJSONObject(i);out.put(d.getString("day"),Math.max(0,d.getLong("steps")));}
            for(String k:new String[]{"healthToday","healthYesterday"}){
                String day=p.getString(k+"Day","");if(day.isEmpty())continue;out.put(day,Math.max(out.getOrDefault(day,0L),p.getLong(k,0)));
            }
        }catch(Exception ignore){}
        return out;
    }
}
