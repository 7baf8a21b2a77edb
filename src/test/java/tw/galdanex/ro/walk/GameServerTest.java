/*
 * Runs the app's network clients (SyncClient, SocialClient, CampClient and CompanionCloud) against
 * a GameServer on a loopback port, while a second phone is played by raw JSON POSTs carrying a
 * fixed bearer token. Pairing hands out an account, and syncs turn steps walked after pairing into
 * coins and drops. Other tests cover squad goals shared between both phones, a friend's camp visit
 * and pet loan, backup recovery with a stale-revision refusal, and an open squad sheet refreshed
 * by a sync. Each test gets a new server and fresh app state, and the server is stopped
 * afterwards.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import tw.galdanex.stub.GameServer;

/**
 * The app's own clients against the game server stand-in on a loopback port; a friend's phone is
 * played by plain requests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
    /**
     * Registered by the friend when it pairs and sent as the bearer token on each of its requests.
     */
    private static final String FRIEND_TOKEN = "friendPhoneToken_friendPhoneToken_friend-43";
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private String base;
    private WalkStore walk;

    @Before
    public void start() throws Exception {
        // The base URL uses the port read back from server.port(), so it follows whatever port the
        // server took.
        server = new GameServer(0);
        base = "http://127.0.0.1:" + server.port();
        Screens.fresh();
        walk = WalkStore.get(app);
    }

    @After
    public void stop() { server.stop(); }

    /**
     * Adds the friend's deviceId into the caller's JSONObject and posts it with the friend's
     * token. A non-200 reply is read from the error stream, since getInputStream throws on error
     * codes, so error bodies still parse as JSON.
     */
    private JSONObject phone(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + FRIEND_TOKEN);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.put("deviceId", "friend-phone").toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The friend pairs with the code on show, then walks and syncs as its own app would. */
    private JSONObject friend(String path, String action, JSONObject body) throws Exception {
        // Every friend action also carries grantCursor 0.
        return phone(path, body.put("action", action).put("grantCursor", 0));
    }

    private void friendPairs() throws Exception {
        // Pairs with whatever code the server currently shows, reporting zero steps and no days.
        phone("/v1/pair", new JSONObject().put("code", server.pairCode).put("token", FRIEND_TOKEN)
                .put("steps", 0).put("days", new JSONArray()).put("dayWindow", 0));
        // Sets the friend's profile: job 2, pet 1002, stage 1 and -1 in each of the three outfit
        // slots.
        friend("/v6/expeditions", "profile", new JSONObject().put("profile", new JSONObject().put("name", "小葵")
                .put("job", 2).put("pet", 1002).put("stage", 1).put("outfit", new JSONArray("[-1,-1,-1]"))));
    }

    private void friendWalks(long steps) throws Exception {
        // Reports the friend's step total through the sync endpoint.
        phone("/v2/sync", new JSONObject().put("steps", steps).put("days", new JSONArray()).put("dayWindow", 0));
    }

    /**
     * Pairs this phone with the current code and sets its profile (job 0, no pet), returning the
     * SocialClient the test keeps using.
     */
    private SocialClient profiled(WardrobeStore closet, PetStore pet) throws Exception {
        new SyncClient(walk).pair(base, server.pairCode);
        SocialClient social = new SocialClient(app, walk, closet, pet);
        social.action("profile", new JSONObject().put("profile", new JSONObject().put("name", "阿明")
                .put("job", 0).put("pet", -1).put("stage", 0).put("outfit", new JSONArray("[-1,-1,-1]"))));
        return social;
    }

    @Test
    public void pairThenSyncMovesTheServersConfirmedValuesIntoTheApp() throws Exception {
        walk.ledger.steps = 1_000;
        SyncClient client = new SyncClient(walk);
        // On a fresh server this phone's pairing yields account number 1.
        assertEquals("綁定完成，帳號編號 1", client.pair(base, server.pairCode));
        // Steps walked before pairing earn nothing; 5,200 later steps give 520 coins.
        walk.ledger.steps = 6_200;
        assertEquals("同步完成，可向萵苣教練領取。體幣餘額 520", client.sync());
        SharedPreferences prefs = walk.preferences;
        // Accepted steps are the whole 6,200; reward steps are the 5,200 walked after pairing.
        assertEquals(6_200, prefs.getLong("acceptedSteps", 0));
        assertEquals(5_200, prefs.getLong("rewardSteps", 0));
        assertEquals(520, prefs.getLong("walletCoins", 0));
        // 200 is what is left of 5,200 after ten 500-step drops.
        assertEquals(200, prefs.getLong("guaranteeProgress", 0));
        assertEquals(520, prefs.getLong("serverTodayCoins", 0));
        // Ten drops of 500 steps and one blessing of 5,000, all confirmed.
        long[] earned = walk.projected("confirmedEarned");
        long drops = 0;
        for (long count : earned) drops += count;
        // Summed over all items: 10 drops plus 1 blessing; the blessing is counted under the last
        // RewardItems id.
        assertEquals(11, drops);
        assertEquals(1, earned[RewardItems.IDS.length - 1]);
        // The next 2,000 steps' drops are planned ahead.
        assertEquals(2_000, walk.remainingPlan());
    }

    @Test
    public void pairingRefusesAUsedCodeAndAPublicHttpAddress() throws Exception {
        // Captured first, because friendPairs uses up the code shown now.
        String code = server.pairCode;
        SyncClient client = new SyncClient(walk);
        try {
            // A host other than loopback over plain http is refused with the HTTPS message.
            client.pair("http://walk.example:8787", code);
            fail();
        } catch (Exception expected) {
            assertEquals("公開地址必須使用HTTPS。", expected.getMessage());
        }
        friendPairs();
        try {
            // The friend has now used the same code, so this phone's attempt gets the used-code
            // error.
            client.pair(base, code);
            fail();
        } catch (Exception expected) {
            assertEquals("綁定碼已使用。", expected.getMessage());
        }
        // Neither refusal left this phone paired.
        assertFalse(walk.preferences.getBoolean("paired", false));
    }

    @Test
    public void aSquadOfTwoReachesItsGoalAndBothEarnTheReward() throws Exception {
        WardrobeStore closet = new WardrobeStore(walk);
        PetStore pet = new PetStore(app, walk.ledger.steps);
        SocialClient social = profiled(closet, pet);
        // Creates a squad in role 0; its active entry supplies the join code.
        JSONObject team = SquadPresentation.active(social.action("create", new JSONObject().put("role", 0)));
        friendPairs();
        friend("/v6/expeditions", "join", new JSONObject().put("role", 2).put("code", team.getString("code")).put("floor", 0));
        // The shared 60,000 steps are there, but only one member has walked 1,000.
        friendWalks(59_500);
        walk.ledger.steps = 900;
        new SyncClient(walk).sync();
        team = SquadPresentation.active(social.action("state", null));
        // 59,500 from the friend plus this phone's 900 gives 60,400, past the shared 60,000, yet
        // only the friend has reached 1,000, so qualified is 1.
        assertEquals(60_400, team.getLong("steps"));
        assertEquals(1, team.getInt("qualified"));
        // 100 more steps bring this phone to 1,000; after this sync the squad is no longer active
        // and shows as the latest completed one, with both members qualified.
        walk.ledger.steps = 1_000;
        new SyncClient(walk).sync();
        JSONObject state = social.action("state", null);
        assertNull(SquadPresentation.active(state));
        team = SquadPresentation.latestComplete(state);
        assertTrue(team.getBoolean("eligible"));
        assertEquals(2, team.getInt("qualified"));
        // The reward reached the closet and the pet, and the theme's crest is owned.
        assertEquals(1, closet.counts[35]);
        // The first grant's receipt must be among the pet's recorded job receipts, which shows the
        // grant reached the PetStore given to SocialClient.
        String receipt = state.getJSONArray("grants").getJSONObject(0).getString("receipt");
        assertTrue(pet.collection().jobReceipts.contains(receipt));
        // The crest id is the theme id times 3; once selected it must be the collection's
        // selection at index 0.
        int crest = ExpeditionTheme.id(team) * 3;
        assertTrue(ExpeditionTheme.owned(state.getJSONObject("collection"), crest));
        state = social.action("collection_select", new JSONObject().put("kind", "crest").put("item", crest));
        assertEquals(crest, ExpeditionTheme.selected(state.getJSONObject("collection"), 0));
    }

    @Test
    public void aFriendsCampIsVisitedGreetedAndItsPetWalksAlong() throws Exception {
        PetStore pet = new PetStore(app, walk.ledger.steps);
        SocialClient social = profiled(new WardrobeStore(walk), pet);
        // CampClient shares the same PetStore as SocialClient, so either one's grants show up in
        // one place.
        CampClient camps = new CampClient(app, walk, pet);
        friendPairs();
        // The friend's own code comes from its state reply.
        String code = friend("/v6/expeditions", "state", new JSONObject()).getString("code");
        social.action("friend_request", new JSONObject().put("code", code));
        // The friend accepts this phone's request using the code from this phone's snapshot.
        friend("/v6/expeditions", "friend_accept", new JSONObject().put("code", social.snapshot().getString("code")));
        try {
            camps.action("visit", new JSONObject().put("code", code));
            fail();
        } catch (Exception expected) {
            // Before the friend saves a camp, a visit is refused with the message CampClient.error
            // gives for CAMP_UNAVAILABLE.
            assertEquals(CampClient.error("CAMP_UNAVAILABLE"), expected.getMessage());
        }
        // The friend saves scene 2, shared and open to support, after which the visit returns its
        // profile and scene.
        friend("/v5/community", "camp_save", new JSONObject().put("scene", 2).put("shared", true)
                .put("support", true).put("badges", new JSONArray()));
        JSONObject visit = camps.action("visit", new JSONObject().put("code", code)).getJSONObject("visit");
        assertEquals("小葵", visit.getJSONObject("profile").getString("name"));
        assertEquals(2, visit.getInt("scene"));
        camps.action("greet", new JSONObject().put("code", code).put("kind", 1));
        JSONObject greeting = friend("/v5/community", "state", new JSONObject()).getJSONArray("visitors").getJSONObject(0);
        // Greeting kind 1 appears as the first visitor in the friend's state, with this phone's
        // profile name.
        assertEquals("阿明 今天也一起走走。", greeting.getString("name") + " " + greeting.getString("text"));
        // The friend's pet walks 3,000 new steps along, then both earn a treat.
        camps.action("borrow", new JSONObject().put("code", code));
        // The borrowed support is pet 1002, the one set in the friend's profile.
        assertEquals(1002, camps.support().getInt("mob"));
        walk.ledger.steps = 3_000;
        new SyncClient(walk).sync();
        JSONObject state = camps.action("state", null);
        assertEquals("complete", state.getJSONArray("loans").getJSONObject(0).getString("state"));
        // One camp point is earned, and the cursor stored in that community preferences file has
        // moved to 1.
        assertEquals(1, state.getJSONObject("camp").getLong("points"));
        assertEquals(1, app.getSharedPreferences("walk_community_v1_1", 0).getLong("cursor", 0));
        String receipt = state.getJSONArray("grants").getJSONObject(0).getString("receipt");
        assertTrue(pet.collection().jobReceipts.contains(receipt));
    }

    @Test
    public void aBackupIsRecoveredWithACodeAndAStaleRevisionIsRefused() throws Exception {
        WardrobeStore closet = new WardrobeStore(walk);
        PetStore pet = new PetStore(app, walk.ledger.steps);
        CompanionCloud cloud = new CompanionCloud(app, walk, closet, pet, new AchievementStore(app));
        // A nickname in the daily card preferences serves as the marker the restore must bring
        // back.
        SharedPreferences card = app.getSharedPreferences("daily_card_v1", 0);
        card.edit().putString("nickname", "小明").commit();
        new SyncClient(walk).pair(base, server.pairCode);
        cloud.backup(true);
        // A new phone, not paired, recovers the backup with the code the coach hands out.
        String token = walk.preferences.getString("token", ""), device = walk.preferences.getString("device", "");
        // Clearing paired and changing the nickname makes this phone play the new one; the token
        // and device kept above are the old phone's.
        walk.preferences.edit().putBoolean("paired", false).commit();
        card.edit().putString("nickname", "別人").commit();
        // The recovery code for account 1 finds that account's backup at revision 1.
        JSONObject found = cloud.fetch(server.recoveryCode(1));
        assertEquals(1, found.getLong("revision"));
        cloud.restore(found);
        assertEquals("小明", card.getString("nickname", ""));
        // The old phone backs up meanwhile, so the recovered phone's revision is stale.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v3/companion/put").openConnection();
        // The old phone puts a payload with its own token and device at revision 1, and the server
        // accepts it.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("deviceId", device).put("revision", 1)
                    .put("payload", found.getJSONObject("payload")).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try {
            // The recovered phone's next backup is refused with the newer-backup message and
            // overwrites nothing.
            cloud.backup(true);
            fail();
        } catch (Exception expected) {
            assertEquals("雲端已有較新的備份；請先查看或恢復，未覆蓋雲端資料。", expected.getMessage());
        }
    }

    @Test
    public void anOpenSquadSheetShowsTheStateASyncBrings() throws Exception {
        new SyncClient(walk).pair(base, server.pairCode);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client is read from the activity's field, so the test drives the same SocialClient
        // the screen uses.
        SocialClient social = ReflectionHelpers.getField(activity, "social");
        social.action("profile", new JSONObject().put("profile", new JSONObject().put("name", "阿明")
                .put("job", 0).put("pet", -1).put("stage", 0).put("outfit", new JSONArray("[-1,-1,-1]"))));
        String code = SquadPresentation.active(social.action("create", new JSONObject().put("role", 0))).getString("code");
        SocialPage sheet = ReflectionHelpers.getField(activity, "socialPage");
        sheet.open();
        // The sheet's own dialog, whose window is searched for the waiting message.
        Dialog dialog = ReflectionHelpers.getField(sheet, "dialog");
        // The message shown when the shared distance is met but the second member still needs
        // 1,000 steps.
        String waiting = "共同里程已達標，等候第二位隊員完成 1,000 步。";
        // The friend joins and walks the whole distance while the sheet stays open.
        friendPairs();
        friend("/v6/expeditions", "join", new JSONObject().put("role", 2).put("code", code).put("floor", 0));
        friendWalks(60_000);
        // Pumps the main looper for about half a second of wall time; the message must still be
        // absent, so the open sheet does not pick up the server's new state without a sync.
        for (int i = 0; i < 50; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertFalse(Screens.shows(dialog.getWindow().getDecorView(), waiting));
        ((View) ReflectionHelpers.getField(activity, "sync")).performClick();
        Screens.await(() -> Screens.shows(dialog.getWindow().getDecorView(), waiting));
    }
}
