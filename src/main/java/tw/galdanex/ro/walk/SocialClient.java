/*
 * Sends squad actions to the server and keeps the latest squad reply on the phone, separately for
 * each bound account. Each action is posted as JSON, with the device id, action name and stored
 * bearer token, to the expeditions path of the configured endpoint. A version 1 success reply is
 * saved as the snapshot, its registered flag becomes the enabled flag, and its grants are then
 * paid out through the pet and wardrobe stores. Every result or failure is also written to the
 * volatile message field, and server error codes are turned into user-facing text.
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocialClient {
    private final Context context; private final WalkStore core; private final WardrobeStore wardrobe; private final PetStore pet;
    public volatile String message="尚未連線";
    public SocialClient(Context context, WalkStore core, WardrobeStore wardrobe, PetStore pet){this.context=context;this.core=core;this.wardrobe=wardrobe;this.pet=pet;}
    /**
     * The file name includes accountId, so each bound account keeps its own squad state; with no
     * account the id reads as 0.
     */
    private SharedPreferences prefs(){return context.getSharedPreferences("walk_social_v1_"+core.preferences.getLong("accountId",0),Context.MODE_PRIVATE);}
    public boolean paired(){return core.preferences.getBoolean("paired",false);}
    public boolean enabled(){return paired()&&prefs().getBoolean("enabled",false);}
    /**
     * A missing or unparsable saved state yields an empty object instead of an exception.
     */
    public JSONObject snapshot(){try{return new JSONObject(prefs().getString("state","{}"));}catch(Exception e){return new JSONObject();}}
    public long updated(){return prefs().getLong("updated",0);}
    /**
     * Synchronized, so only one action runs at a time on this instance; the caller's data object
     * is changed in place.
     */
    public synchronized JSONObject action(String op,JSONObject data)throws Exception{
        if(!paired())throw new IOException("請先在帳號頁綁定 RO 帳號，再加入小隊。");
        if(data==null)data=new JSONObject();data.put("deviceId",core.preferences.getString("device","")).put("action",op);
        // Create and join also send the current step count as floor, read while holding the core
        // lock.
        if(op.equals("create")||op.equals("join"))synchronized(core){data.put("floor",core.ledger.steps);}
        HttpURLConnection con=(HttpURLConnection)new URL(SyncClient.validateBase(core.preferences.getString("endpoint","https://service.example"))+"/v6/expeditions").openConnection();
        // Redirects are not followed.
        try{con.setConnectTimeout(8000);con.setReadTimeout(15000);con.setInstanceFollowRedirects(false);con.setRequestMethod("POST");con.setDoOutput(true);
            con.setRequestProperty("Content-Type","application/json; charset=utf-8");con.setRequestProperty("Authorization","Bearer "+core.preferences.getString("token",""));con.setRequestProperty("User-Agent","GaldanexWalk/1.5.0 (Android; social)");
            byte[] body=data.toString().getBytes("UTF-8");con.setFixedLengthStreamingMode(body.length);try(OutputStream out=con.getOutputStream()){out.write(body);}
            // A 404 reply is treated as the squad service not being open yet.
            int code=con.getResponseCode();if(code==HttpURLConnection.HTTP_NOT_FOUND)throw new IOException("小隊服務尚未開放；個人冒險與原本同步可繼續使用。");
            // Bodies of replies other than 200 come from the error stream, which may be null.
            InputStream in=code==HttpURLConnection.HTTP_OK?con.getInputStream():con.getErrorStream();
            if(in==null)throw new IOException("小隊服務暫時無法連線。");ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] b=new byte[4096];
            // The size is checked before each chunk is added, so a body over 524,288 bytes (512
            // KiB) fails before it is fully buffered.
            try(InputStream src=in){for(int n;(n=src.read(b))!=-1;){if(bytes.size()+n>512*1024)throw new IOException("小隊資料過大，請更新 APP。");bytes.write(b,0,n);}}
            JSONObject response=new JSONObject(bytes.toString("UTF-8"));
            if(code==HttpURLConnection.HTTP_OK){if(response.optInt("version")!=1)throw new IOException("小隊服務版本尚未相容。");
                // commit() writes at once and returns false on failure, and the state is saved
                // before any grant is applied.
                if(!prefs().edit().putString("state",response.toString()).putLong("updated",System.currentTimeMillis()).putBoolean("enabled",response.optBoolean("registered")).commit())
                    throw new IOException("小隊成果已保留於伺服器；手機儲存空間不足，請稍後重試。");
                settle(response);message="小隊成果已更新";return response;}
            // The error code of a failed JSON reply is turned into a message through error().
            throw new IOException(error(response.optString("error")));
        }catch(Exception e){message=e.getMessage()==null?"小隊連線暫時中斷，已保留上次成果。":e.getMessage();throw e;}finally{con.disconnect();}
    }
    // Only grants with a well-formed receipt and the fixed reward amounts are applied.
    public synchronized void settle(JSONObject response)throws Exception{JSONArray arr=response.optJSONArray("grants");if(arr==null||pet==null)return;
        // Each grant must match the receipt pattern and give exactly 5 food, 3 mats and 35 style;
        // the first bad grant throws, leaving the grants before it applied and the rest skipped.
        for(int i=0;i<arr.length();i++){JSONObject g=arr.getJSONObject(i);String r=g.getString("receipt");if(!r.matches("squad-[0-9a-f]{24}-[0-9]+")||g.getInt("food")!=5||g.getInt("mats")!=3||g.getInt("style")!=35)throw new IOException("小隊獎勵格式不符，已保留收據。");
            // Both stores get the same receipt, and a false return from either one throws.
            if(!pet.applyExpedition(r,5,3)||!wardrobe.applyJob(r,-1,35))throw new IOException("小隊獎勵已保留，稍後重新整理即可入袋。");}}
    /**
     * Unknown or empty codes fall through to the general message.
     */
    public static String error(String e){switch(e){case"COLLECTION_LOCKED":return"還沒解鎖這件收藏，繼續完成主題遠征就能取得。";case"AUTH_FAILED":return"帳號驗證失敗，請確認綁定並先同步成果。";case"TEAM_FULL":return"這支小隊已滿四人。";case"TEAM_ACTIVE":return"你已在遠征中，先完成或離開目前小隊。";case"TEAM_CLOSED":return"這趟遠征已結束，或你曾離開這支小隊。";case"INVITE_UNAVAILABLE":return"邀請碼無法使用，請確認代碼或邀請狀態。";case"FRIEND_LIMIT":return"好友與邀請已達 50 位，請先整理名單。";case"NEEDS_UPDATE":return"這支隊伍使用新版主題，請先更新 APP。";case"RATE_LIMIT":return"今天操作次數較多，請明天再試。";case"NOT_MEMBER":return"目前沒有可操作的小隊。";default:return"小隊服務暫時無法處理，原有成果仍保留。";}}
}
