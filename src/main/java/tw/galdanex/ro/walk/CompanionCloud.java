/*
 * Builds a JSON snapshot of wardrobe, pet, achievements, outfit organizer, nickname, jobs and
 * journey, posts it to a backup service, and fetches and restores such snapshots. Requests
 * authenticate with the paired account token, or else with a locally generated recovery token and
 * device id. Backup skips the upload when a hash of the snapshot, ignoring the journey's savedAt,
 * matches the last upload, and keeps the server's revision. Restore validates the whole payload,
 * writes it to a restoreJournal preference, then applies it store by store; while that journal
 * exists, backups are refused and retryRestore can replay it. The jobs and expedition stores are
 * included only once their setters have run.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cloud backup of the companion collection, with a separate recovery token for unpaired devices. */
public final class CompanionCloud{
/**
 * MAX caps the response body at 260,000 bytes; a larger reply throws while it is still being read.
 */
private static final int MAX=260_000;private final SharedPreferences prefs;private final WalkStore core;private final WardrobeStore wardrobe;private final PetStore pet;private final AchievementStore achievements;private final Context context;private ExpeditionStore expedition;
public void setExpedition(ExpeditionStore e){expedition=e;}
private JobStore jobs;
public void setJobs(JobStore j){jobs=j;}
/**
 * Held in memory only, so a new instance starts at 0 and due() can pass at once.
 */
private long lastAttempt;
/**
 * Runs once per install: it drops recovery credentials, revision, hash, status and backup time,
 * then sets the flag with a synchronous commit.
 */
public CompanionCloud(Context c,WalkStore core,WardrobeStore w,PetStore p,AchievementStore a){context=c;this.core=core;wardrobe=w;pet=p;achievements=a;prefs=c.getSharedPreferences("companion_cloud_v1",Context.MODE_PRIVATE);if(!prefs.getBoolean("productionEnvironmentV1",false)){SharedPreferences.Editor e=prefs.edit();for(String k:new String[]{"recoverToken","recoverDevice","recovered","revision","hash","message","lastBackup"})e.remove(k);e.putBoolean("productionEnvironmentV1",true).commit();}}
public String status(){return prefs.getString("message","尚未備份；綁定後可自動備份收藏。");}public boolean paired(){return core.preferences.getBoolean("paired",false);}public void auto(boolean b){prefs.edit().putBoolean("auto",b).apply();}public boolean auto(){return prefs.getBoolean("auto",true);}
/**
 * True only with auto on, more than an hour (3,600,000 ms) since the last attempt, a paired or
 * recovered device, and no unfinished restore.
 */
public boolean due(){return auto()&&System.currentTimeMillis()-lastAttempt>3_600_000&&(core.preferences.getBoolean("paired",false)||prefs.getBoolean("recovered",false))&&!prefs.contains("restoreJournal");}
/**
 * 32 random bytes encode to a 43-character URL-safe token, saved with a new device UUID in one
 * commit; if the commit fails it throws, so an unsaved token is never sent.
 */
private String token()throws Exception{if(!prefs.contains("recoverToken")){byte[]b=new byte[32];new SecureRandom().nextBytes(b);if(!prefs.edit().putString("recoverDevice",UUID.randomUUID().toString()).putString("recoverToken",Base64.getUrlEncoder().withoutPadding().encodeToString(b)).commit())throw new IOException("無法儲存恢復驗證資料。");}return prefs.getString("recoverToken","");}
/**
 * Adds deviceId to the caller's body. Redirects are off and the body length is fixed. Success or
 * error replies are read up to MAX and parsed as JSON, and on a non-200 status the server's error
 * code selects the message thrown.
 */
private JSONObject request(String path,JSONObject body,boolean recovery)throws Exception{boolean paired=core.preferences.getBoolean("paired",false)&&!recovery;String auth=paired?core.preferences.getString("token",""):token();body.put("deviceId",paired?core.preferences.getString("device",""):prefs.getString("recoverDevice",""));String base=SyncClient.validateBase(core.preferences.getString("endpoint","https://backup.example"));SyncClient.requireProduction(base);HttpURLConnection con=(HttpURLConnection)new URL(base+path).openConnection();try{con.setConnectTimeout(10_000);con.setReadTimeout(15_000);con.setInstanceFollowRedirects(false);con.setRequestMethod("POST");con.setDoOutput(true);con.setRequestProperty("Authorization","Bearer "+auth);con.setRequestProperty("Content-Type","application/json; charset=utf-8");con.setRequestProperty("User-Agent","GaldanexWalk/1.0 (Android; native companion sync)");byte[] b=body.toString().getBytes("UTF-8");con.setFixedLengthStreamingMode(b.length);try(OutputStream os=con.getOutputStream()){os.write(b);}int code=con.getResponseCode();try(InputStream in=code==HttpURLConnection.HTTP_OK?con.getInputStream():con.getErrorStream()){if(in==null)throw new IOException("備份服務尚未就緒。");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] tmp=new byte[8192];int n;while((n=in.read(tmp))!=-1){if(out.size()+n>MAX)throw new IOException("備份過大。");out.write(tmp,0,n);}JSONObject r=new JSONObject(out.toString("UTF-8"));if(code!=HttpURLConnection.HTTP_OK){String e=r.optString("error");throw new IOException(e.equals("BACKUP_CONFLICT")?"雲端已有較新的備份；請先查看或恢復，未覆蓋雲端資料。":e.equals("AUTH_FAILED")?"請先綁定帳號，或使用新綁定碼恢復收藏。":e.equals("PAIR_EXPIRED")?"驗證碼已過期或使用，請向教練取得新碼。":"備份服務暫時無法連線；健行與RO同步仍可使用。");}return r;}}finally{con.disconnect();}}
/**
 * Holds the jobs monitor, then the expedition monitor, the same order finishRestore uses, so the
 * two paths never lock them in opposite orders.
 */
public JSONObject snapshot()throws Exception{if(jobs!=null)synchronized(jobs){return snapshotJourneyLocked();}return snapshotJourneyLocked();}
private JSONObject snapshotJourneyLocked()throws Exception{if(expedition!=null)synchronized(expedition){return snapshotLocked().put("journey",expedition.backup());}return snapshotLocked();}
/**
 * Refuses when any store reports a read error, so a partly loaded collection is never uploaded;
 * jobs becomes JSON null when unset.
 */
private JSONObject snapshotLocked()throws Exception{if(!wardrobe.error.isEmpty()||!pet.error.isEmpty()||!achievements.error.isEmpty())throw new IOException("本機收藏暫時無法讀取，已保留原本的雲端備份。");return new JSONObject().put("version",1).put("wardrobe",wardrobe.backup()).put("pet",pet.backup()).put("achievements",AchievementStore.encode(achievements.model)).put("organizer",new JSONObject(context.getSharedPreferences("wardrobe_organizer_v1",Context.MODE_PRIVATE).getString("state","{}"))).put("appearance",new JSONObject().put("nickname",context.getSharedPreferences("daily_card_v1",Context.MODE_PRIVATE).getString("nickname","冒險家")).put("jobs",jobs==null?JSONObject.NULL:jobs.backup()));}
/**
 * lastAttempt is set first, so a failed attempt also waits an hour in due(). A deep copy with
 * journey savedAt removed is hashed, so a timestamp change alone does not upload unless force is
 * set. The hash is stored only after the server returns a revision, and any error is saved as the
 * status message and rethrown.
 */
public synchronized void backup(boolean force)throws Exception{lastAttempt=System.currentTimeMillis();try{if(pending())throw new IOException("請先重試完成恢復，再更新雲端備份。");JSONObject p=snapshot();JSONObject h=new JSONObject(p.toString());if(h.optJSONObject("journey")!=null)h.getJSONObject("journey").remove("savedAt");String hash=hash(h.toString());if(!force&&hash.equals(prefs.getString("hash","")))return;JSONObject r=request("/v3/companion/put",new JSONObject().put("payload",p).put("revision",prefs.getLong("revision",0)),false);prefs.edit().putLong("revision",r.getLong("revision")).putString("hash",hash).putLong("lastBackup",System.currentTimeMillis()).putString("message","收藏與旅程備份完成 · "+stamp(System.currentTimeMillis())).commit();}catch(Exception e){prefs.edit().putString("message",e.getMessage()).commit();throw e;}}
/**
 * A non-empty code means recovery with the recovery token and is refused when paired; after it
 * succeeds, recovered lets due() allow automatic backups.
 */
public synchronized JSONObject fetch(String code)throws Exception{JSONObject body=new JSONObject();boolean rec=code!=null&&!code.isEmpty();if(rec&&paired())throw new IOException("已綁定帳號，請直接恢復目前帳號的備份。");if(rec)body.put("code",code);JSONObject r=request(rec?"/v3/companion/recover":"/v3/companion/get",body,rec);if(rec)prefs.edit().putBoolean("recovered",true).commit();return r;}
/**
 * Every part is checked before anything is written: version 1, journey, jobs, achievements, pet,
 * and wardrobe counts no longer than the known names and never negative. Only after the journal
 * commit succeeds does applying begin.
 */
public synchronized void restore(JSONObject env)throws Exception{JSONObject p=env.getJSONObject("payload");if(p.getInt("version")!=1)throw new IOException("備份版本不支援。");if(p.has("journey"))JourneyBackup.validate(p.getJSONObject("journey"));JSONObject ap=p.optJSONObject("appearance");if(ap!=null&&ap.optJSONObject("jobs")!=null)JobModel.decode(ap.getJSONObject("jobs"));AchievementStore.decode(p.getJSONObject("achievements"));PetStore.validateBackup(p.getJSONObject("pet"));JSONArray counts=p.getJSONObject("wardrobe").getJSONArray("counts");if(counts.length()>WardrobeLedger.NAMES.length)throw new IOException("請先更新APP再恢復這份備份。");for(int i=0;i<counts.length();i++)if(counts.getLong(i)<0)throw new IOException("收藏資料格式不正確。");if(!prefs.edit().putString("restoreJournal",env.toString()).commit())throw new IOException("手機儲存空間不足。");finishRestore(env);}
/**
 * Applies wardrobe, pet, achievements, organizer (against the new wardrobe counts), jobs,
 * nickname, then journey; any false result throws with the journal kept, so a retry replays the
 * whole envelope. Clearing the hash last makes the next backup upload.
 */
private void finishRestore(JSONObject env)throws Exception{if(jobs!=null)synchronized(jobs){finishJourneyLocked(env);}else finishJourneyLocked(env);}private void finishJourneyLocked(JSONObject env)throws Exception{if(expedition!=null)synchronized(expedition){finishRestoreLocked(env);}else finishRestoreLocked(env);}private void finishRestoreLocked(JSONObject env)throws Exception{JSONObject p=env.getJSONObject("payload");if(!wardrobe.restore(p.getJSONObject("wardrobe"))||!pet.restore(p.getJSONObject("pet"),core.ledger.steps)||!achievements.restore(p.getJSONObject("achievements"),core.ledger.steps))throw new IOException("部分收藏尚未恢復，請按「重試恢復」；既有RO資料未變更。");if(!new WardrobeOrganizer(context).restore(p.optJSONObject("organizer")==null?new JSONObject():p.getJSONObject("organizer"),wardrobe.counts))throw new IOException("穿搭套組尚未恢復，請再重試。");JSONObject ap=p.optJSONObject("appearance");if(jobs!=null&&ap!=null&&!jobs.restore(ap.optJSONObject("jobs"),core.ledger.steps))throw new IOException("職業收藏尚未恢復，請重試。");if(ap!=null&&!context.getSharedPreferences("daily_card_v1",Context.MODE_PRIVATE).edit().putString("nickname",PetModel.limitName(ap.optString("nickname","冒險家"))).commit())throw new IOException("紀念卡暱稱尚未恢復，請再重試。");if(expedition!=null&&!expedition.restore(p.optJSONObject("journey"),core.ledger.steps))throw new IOException("旅程尚未恢復，請重試；雲端紀錄仍保留。");if(!prefs.edit().remove("restoreJournal").putLong("revision",env.getLong("revision")).putString("hash","").putString("message","收藏與旅程已恢復 · "+stamp(System.currentTimeMillis())).commit())throw new IOException("恢復紀錄尚未完成，請再重試。");}
/**
 * With no journal the fallback "{}" has no payload, so the retry throws instead of applying
 * anything.
 */
public boolean pending(){return prefs.contains("restoreJournal");}public synchronized void retryRestore()throws Exception{finishRestore(new JSONObject(prefs.getString("restoreJournal","{}")));}
/**
 * Times at or below 0 give a placeholder, others format as MM/dd HH:mm in Asia/Taipei; the hash is
 * 64 lowercase hex characters.
 */
public static String stamp(long t){return t<=0?"尚無紀錄":Instant.ofEpochMilli(t).atZone(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));}private static String hash(String s)throws Exception{byte[]d=MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));StringBuilder b=new StringBuilder();for(byte x:d)b.append(String.format(Locale.ROOT,"%02x",x));return b.toString();}
}
