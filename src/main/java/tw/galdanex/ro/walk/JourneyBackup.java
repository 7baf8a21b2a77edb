/*
 * Packs an expedition state into a versioned JSON backup, checks a backup against format and size
 * limits, and merges a remote backup into the device state. `merge` validates first, then picks a
 * base state by total distance and combines research and style counters, grant receipts and
 * exercise sessions from both sides. Receipts are deduplicated by their key, and sessions are
 * deduplicated by id and capped at 20. Invalid input throws JSONException instead of returning a
 * partial model.
 */
package tw.galdanex.ro.walk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class JourneyBackup {
    public static JSONObject pack(ExpeditionModel model, long savedAt) throws JSONException {
        // Version 1 is the only version that `validate` accepts.
        return new JSONObject().put("version", 1).put("savedAt", savedAt)
                .put("state", model.encode());
    }

    public static ExpeditionModel validate(JSONObject backup) throws JSONException {
        if (backup.getInt("version") != 1 || backup.getLong("savedAt") < 0)
            throw new JSONException("Invalid journey backup");
        JSONObject stored = backup.getJSONObject("state");
        ExpeditionModel model = ExpeditionModel.decode(stored);
        // `origin` must be 36 hex digits or dashes, and each list has a size cap, so an oversized
        // backup fails instead of loading.
        if (!model.origin.matches("[0-9a-f-]{36}") || stored.getLong("highwater") < 0
                || model.sequence < 0 || model.completed > 1_000_000
                || model.events.size() > 40 || model.sessions.size() > 20
                || model.grants.size() > 1000)
            throw new JSONException("Invalid journey bounds");
        Set<String> sessions = new HashSet<>();
        for (ExpeditionModel.Session session : model.sessions) {
            // Session ids must be well-formed and unique within the backup, and each duration must
            // be 15, 30, 45 or 60 minutes.
            if (!session.id.matches("[0-9a-f-]{36}") || !sessions.add(session.id)
                    || session.readAt < 0 || session.minutes != 15 && session.minutes != 30
                    && session.minutes != 45 && session.minutes != 60)
                throw new JSONException("Invalid exercise record");
        }
        Set<String> grants = new HashSet<>();
        for (JSONObject grant : model.grants) {
            String receipt = grant.getString("receipt");
            // A receipt looks like "journey-<36 chars>:<1 to 7 digit number without a leading
            // zero>", and must be unique with food 1 to 5, mats 1 to 3, and a style from -1 up to
            // the last wardrobe index.
            if (!receipt.matches("journey-[0-9a-f-]{36}:[1-9][0-9]{0,6}")
                    || !grants.add(receipt) || grant.getInt("food") < 1
                    || grant.getInt("food") > 5 || grant.getInt("mats") < 1
                    || grant.getInt("mats") > 3 || grant.getInt("style") < -1
                    || grant.getInt("style") >= WardrobeLedger.NAMES.length)
                throw new JSONException("Invalid journey receipt");
        }
        return model;
    }

    private static long distance(ExpeditionModel model) {
        // Distance counts whole trips plus the current progress, so 2 completed trips and 300
        // progress gives 2 * TRIP + 300.
        return model.completed * ExpeditionModel.TRIP + model.progress;
    }

    public static ExpeditionModel merge(ExpeditionModel device, JSONObject remote, long remotePush)
            throws JSONException {
        ExpeditionModel cloud = validate(remote);
        // The device state wins while it is enabled and at least as far along as the backup.
        boolean deviceWins = device.enabled && (!cloud.enabled || distance(device) >= distance(cloud));
        // The merged state is a copy, so the edits below leave the chosen source model unchanged.
        ExpeditionModel merged = (deviceWins ? device : cloud).copy();
        // The result is never negative; when the cloud wins, the device high-water mark is dropped
        // in favor of `remotePush`.
        merged.highwater = Math.max(0L, deviceWins
                ? Math.max(device.highwater, remotePush) : remotePush);
        // Each of the three research and style counters takes the larger side's value, so progress
        // on either side is never lost.
        for (int index = 0; index < 3; index += 1) {
            merged.research[index] = Math.max(device.research[index], cloud.research[index]);
            merged.stylesGranted[index] = Math.max(device.stylesGranted[index],
                    cloud.stylesGranted[index]);
        }

        // Keys are ordered by prefix and then numerically by suffix, so ":9" sorts before ":10".
        TreeMap<String, JSONObject> receipts = new TreeMap<>((left, right) -> {
            String[] a = left.split(":");
            String[] b = right.split(":");
            int origin = a[0].compareTo(b[0]);
            return origin == 0 ? Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1]))
                    : origin;
        });
        for (JSONObject grant : cloud.grants) receipts.put(grant.getString("receipt"), grant);
        // Device grants are put last, so they replace cloud grants that share a receipt.
        for (JSONObject grant : device.grants) receipts.put(grant.getString("receipt"), grant);
        merged.grants.clear();
        merged.grants.addAll(receipts.values());

        HashMap<String, ExpeditionModel.Session> sessions = new HashMap<>();
        for (ExpeditionModel.Session remoteSession : cloud.sessions) {
            ExpeditionModel.Session kept =
                    ExpeditionModel.Session.decode(remoteSession.encode());
            // A remote session still running at backup time is closed at the backup time, capped
            // by its deadline and never before its start, and marked as reviewed and recovered.
            if (kept.running()) {
                kept.end = Math.max(kept.start, Math.min(kept.deadline, remote.getLong("savedAt")));
                kept.reviewed = true;
                kept.recovered = true;
            }
            sessions.put(kept.id, kept);
        }
        for (ExpeditionModel.Session local : device.sessions) {
            ExpeditionModel.Session current = sessions.get(local.id);
            ExpeditionModel.Session kept = ExpeditionModel.Session.decode(local.encode());
            // The device copy is kept, except that a later remote step reading replaces its step
            // count and read time.
            if (current != null && current.readAt > kept.readAt) {
                kept.exactSteps = current.exactSteps;
                kept.readAt = current.readAt;
            }
            sessions.put(kept.id, kept);
        }
        merged.sessions.clear();
        merged.sessions.addAll(sessions.values());
        // Sessions are sorted newest start first, so trimming removes the oldest ones.
        merged.sessions.sort((left, right) -> Long.compare(right.start, left.start));
        // The run to keep is the device's session when it is quiet, otherwise the chosen base's
        // session, or an empty string if there is none.
        String localRun = device.session != null && device.quiet() ? device.session.id
                : merged.session == null ? "" : merged.session.id;
        while (merged.sessions.size() > 20) {
            int trim = merged.sessions.size() - 1;
            // If the oldest entry is the run being kept, the next oldest is removed instead.
            if (merged.sessions.get(trim).id.equals(localRun)) trim -= 1;
            merged.sessions.remove(trim);
        }
        // `session` is pointed at the entry inside the list so both refer to the same object, or
        // stays null if that run was not kept.
        merged.session = null;
        for (ExpeditionModel.Session kept : merged.sessions)
            if (kept.id.equals(localRun)) merged.session = kept;
        return merged;
    }
}
