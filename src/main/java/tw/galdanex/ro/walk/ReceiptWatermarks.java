/*
 * Removes duplicate receipts using per-prefix watermarks. An id with a colon-separated prefix,
 * base and optional count is seen once a stored id with the same prefix has a higher base, or the
 * same base and an equal or higher count. Recording keeps only the newest id for each prefix.
 */
package tw.galdanex.ro.walk;

import java.util.Collection;
import java.util.Set;

public final class ReceiptWatermarks {
    private static String[] parts(String receiptId) { return receiptId.split(":"); }

    // Ids shaped prefix:base[:count] are seen once a stored id with the same prefix is at or past them.
    public static boolean seen(Set<String> receipts, String receiptId) {
        String[] next = parts(receiptId);
        // An id without a colon is matched only by exact equality.
        if (next.length < 2) return receipts.contains(receiptId);
        // A base or count that is not numeric throws NumberFormatException.
        long nextBase = Long.parseLong(next[1]);
        long nextCount = next.length > 2 ? Long.parseLong(next[2]) : 0L;
        for (String old : receipts) {
            String[] id = parts(old);
            if (id.length < 2 || !id[0].equals(next[0])) continue;
            long base = Long.parseLong(id[1]);
            long count = id.length > 2 ? Long.parseLong(id[2]) : 0L;
            // With "job:5:3" stored, "job:5:2" and "job:4:9" count as seen, but "job:6" does not.
            if (base > nextBase || base == nextBase && count >= nextCount) return true;
        }
        return false;
    }

    public static void record(Set<String> receipts, String receiptId) {
        if (seen(receipts, receiptId)) return;
        String[] next = parts(receiptId);
        // Drops the older ids with the same prefix, since the new one already covers them.
        if (next.length >= 2) receipts.removeIf(id -> { String[] p = parts(id); return p.length >= 2 && p[0].equals(next[0]); });
        receipts.add(receiptId);
    }

    public static void union(Set<String> receipts, Collection<String> imported) {
        // Imported ids are recorded one at a time, so only the newest per prefix is kept.
        for (String receipt : imported) record(receipts, receipt);
    }
}
