/*
 * Tests the closet in two layers. WardrobeStore sits on WalkStore's ledger step count: it collects
 * a drop roll for each 20-step cycle walked after it was made, keeps the counts and the equipped
 * outfit in storage, and a new store on the same WalkStore reads them back. WardrobeOrganizer must
 * leave a saved state it could not fully read untouched. WardrobeLedger's static parts are checked
 * with a fixed seed: firstCycle maps a step count to the next cycle due, roll decides one cycle,
 * settle rolls a range into counts, and wearable and SLOTS govern where items may go.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The closet's drops and outfits through WardrobeStore, then the ledger's own rules. */
@RunWith(RobolectricTestRunner.class)
public class WardrobeLedgerTest {
    /**
     * A fixed seed makes roll and settle repeat across runs. The tests search for the cycles they
     * need instead of hard-coding them.
     */
    private static final long SEED = 85621649L;

    @Test
    public void closetCollectsDropsAsStepsGrowAndSavesOnlyOwnedOutfits() throws Exception {
        // WalkStore is a process-wide singleton: drop the one an earlier test may have built.
        ReflectionHelpers.setStaticField(WalkStore.class, "instance", null);
        WalkStore walk = WalkStore.get(RuntimeEnvironment.getApplication());
        walk.preferences.edit().putString("device", "wardrobe-test").commit();
        // With 1,000 steps when the closet is built, cycles up to 50 (due at 1,000) count as
        // already walked, so the first cycle due is 51 at step 1,020. Collecting through 1,019
        // therefore settles nothing and returns -1.
        walk.ledger.steps = 1_000;
        WardrobeStore closet = new WardrobeStore(walk);

        // Steps walked before the closet existed earn nothing.
        assertEquals(-1, closet.collectThrough(1_019));
        assertEquals(0, closet.discovered());
        int drops = 0;
        // Moving 20 steps a pass reaches one new cycle each time, cycles 51 through 2,050. Each
        // collectThrough settles at most one roll, and preview must predict it, with -1 meaning no
        // drop.
        for (long now = 1_020; now <= 41_000; now += 20) {
            int shown = closet.preview(now);
            assertEquals(shown, closet.collectThrough(now));
            if (shown >= 0) drops++;
        }
        assertTrue(drops > 0);
        // Each drop adds one to exactly one item's count, so the counts sum to the drops seen.
        assertEquals(drops, Arrays.stream(closet.counts).sum());
        // A second store on the same WalkStore must reload identical counts, which shows
        // collecting persisted them.
        WardrobeStore reopened = new WardrobeStore(walk);
        assertArrayEquals(closet.counts, reopened.counts);

        // owned is the first item with a count and unowned the first without one. The first loop
        // ends because drops > 0, and the second needs at least one item still uncollected.
        int owned = 0, unowned = 0;
        while (reopened.counts[owned] == 0) owned++;
        while (reopened.counts[unowned] > 0) unowned++;
        // Three slots where -1 means empty. wrongSlot puts the owned item one slot over: slot 2
        // wraps to 0 through (slot + 1) % 3.
        int[] outfit = {-1, -1, -1}, wrongSlot = {-1, -1, -1}, notOwned = {-1, -1, -1};
        outfit[WardrobeLedger.SLOTS[owned]] = owned;
        wrongSlot[(WardrobeLedger.SLOTS[owned] + 1) % 3] = owned;
        notOwned[WardrobeLedger.SLOTS[unowned]] = unowned;
        // A misplaced piece or an unowned piece makes equipAll refuse the whole outfit. Only the
        // valid one is accepted, and a fresh store then shows it equipped.
        assertFalse(reopened.equipAll(wrongSlot));
        assertFalse(reopened.equipAll(notOwned));
        assertTrue(reopened.equipAll(outfit));
        assertArrayEquals(outfit, new WardrobeStore(walk).equipped);
    }

    @Test
    public void anUnreadableOutfitStoreIsNeitherTrimmedNorRestoredOver() throws Exception {
        // The second saved outfit lost its pieces: the first still loads, then reading stops.
        String stored = "{\"sets\":[{\"name\":\"晨跑\",\"ids\":[-1,-1,-1]},{\"name\":\"夜行\"}]}";
        // The second set has no ids, so the organizer stops reading there and records an error.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("wardrobe_organizer_v1", Context.MODE_PRIVATE);
        prefs.edit().putString("state", stored).commit();
        WardrobeOrganizer organizer = new WardrobeOrganizer(RuntimeEnvironment.getApplication());
        // With the error set, remove and restore both refuse, and the stored string stays
        // unchanged, character for character.
        assertFalse(organizer.error.isEmpty());
        assertFalse(organizer.remove(0));
        assertFalse(organizer.restore(new JSONObject().put("favorites", new JSONArray().put(0))));
        assertEquals(stored, prefs.getString("state", ""));
    }

    @Test
    public void settleRollsTheCyclesFromNextThroughNowOnly() {
        // Finds the first cycle whose roll is a drop (>= 0), so settle has exactly one known drop
        // to find.
        long cycle = 1;
        while (WardrobeLedger.roll(SEED, cycle) < 0) cycle++;
        long[] counts = new long[WardrobeLedger.NAMES.length];
        // Cycle c comes due at step 20c; the steps of a cycle already reached never roll again.
        assertEquals(cycle, WardrobeLedger.firstCycle(cycle * 20 - 1));
        // Cycle c is due at step 20c. For example, c = 7 gives firstCycle(139) = 7 and
        // firstCycle(140) = 8.
        assertEquals(cycle + 1, WardrobeLedger.firstCycle(cycle * 20));
        // Through 20c - 1, cycle c is not yet due: next stays c, latest is -1 and counts are
        // untouched.
        WardrobeLedger.Settlement none = WardrobeLedger.settle(SEED, cycle, cycle * 20 - 1, counts);
        assertEquals(cycle, none.next);
        assertEquals(-1, none.latest);
        assertEquals(0, Arrays.stream(counts).sum());
        // Through 20c + 19, only cycle c falls due, because c + 1 needs 20c + 20. That gives one
        // drop equal to roll(c) and advances next to c + 1.
        WardrobeLedger.Settlement one = WardrobeLedger.settle(SEED, cycle, cycle * 20 + 19, counts);
        assertEquals(cycle + 1, one.next);
        assertEquals(WardrobeLedger.roll(SEED, cycle), one.latest);
        assertEquals(1, counts[one.latest]);
        assertEquals(1, Arrays.stream(counts).sum());
    }

    @Test
    public void rollsDependOnlyOnSeedAndCycleAtTwoPercent() {
        long[] first = new long[WardrobeLedger.NAMES.length];
        long[] again = new long[first.length];
        long[] otherSeed = new long[first.length];
        // 50,000 × 20 = 1,000,000 steps settles cycles 1 through 50,000. At 2% about 1,000 drops
        // are expected, with a standard deviation near 31, so 850 to 1,150 is roughly ±4.8
        // deviations.
        WardrobeLedger.settle(SEED, 1, 50_000 * 20, first);
        WardrobeLedger.settle(SEED, 1, 50_000 * 20, again);
        WardrobeLedger.settle(SEED + 1, 1, 50_000 * 20, otherSeed);
        // The same seed gives the same counts, and seed + 1 gives different ones.
        assertArrayEquals(first, again);
        assertFalse(Arrays.equals(first, otherSeed));
        long drops = Arrays.stream(first).sum();
        assertTrue("drops in 50,000 cycles: " + drops, drops > 850 && drops < 1150);
    }

    @Test
    public void wearableRejectsIdsOutsideTheCloset() {
        long[] counts = new long[WardrobeLedger.NAMES.length];
        Arrays.fill(counts, 1);
        // Both -1 and NAMES.length, one past the last item, are refused even though every count is
        // 1.
        assertFalse(WardrobeLedger.wearable(-1, 0, counts));
        assertFalse(WardrobeLedger.wearable(WardrobeLedger.NAMES.length, WardrobeLedger.SLOTS[0], counts));
    }

    @Test
    public void slotOneIsExactlyTheItemsWithoutArmedSprites() {
        Application app = RuntimeEnvironment.getApplication();
        int[] perSlot = new int[3];
        for (int item = 0; item < WardrobeLedger.NAMES.length; item++) {
            // getIdentifier returns 0 when no drawable has the name. Item 4, for example, looks up
            // wear_4_armed_attack_f00.
            boolean armed = app.getResources().getIdentifier("wear_" + item + "_armed_attack_f00",
                    "drawable", app.getPackageName()) != 0;
            // An item is in slot 1 exactly when it has no armed attack sprite.
            assertEquals("item " + item, !armed, WardrobeLedger.SLOTS[item] == 1);
            perSlot[WardrobeLedger.SLOTS[item]]++;
        }
        // Each of the three slots must hold at least one item.
        for (int count : perSlot) assertTrue(count > 0);
    }
}
