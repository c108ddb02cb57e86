/*
 * Keeps a per-account journal of free DLC claim receipts as a JSON array in private
 * SharedPreferences, keyed by the account string. One static lock guards every read-modify-write.
 * load parses and validates the stored array. Until an account is marked migrated, load also
 * merges entries from the older "free-dlc-v1" store and rewrites the journal. save and reconcile
 * each reload inside the lock, replace entries by app id and write the whole list back. Any parse,
 * validation or commit problem reaches the caller as an IOException.
 */
package com.talnotia.skazkanexus.dlc;

import android.content.Context;

import com.talnotia.skazkanexus.core.FreeDlcClaim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FreeDlcReceiptStore {
    /**
     * Static, so separate store instances in one process still take turns on the same preferences;
     * the monitor is reentrant, which lets save and reconcile call load while already holding it.
     */
    private static final Object JOURNAL_LOCK = new Object();
    private final Context app;
    public FreeDlcReceiptStore(Context context) { app = context.getApplicationContext(); }
    /**
     * Only a string of exactly 17 decimal digits passes; null, any other length or any other
     * character throws before the preferences are touched.
     */
    private static void owner(String account) throws IOException { if (account == null || !account.matches("\\d{17}")) throw new IOException("dlc_receipt_owner_invalid"); }
    public List<Receipt> load(String account) throws IOException {
        synchronized (JOURNAL_LOCK) {
        owner(account);
        // Entries go into a LinkedHashMap by appId, so a repeated id replaces the earlier value
        // but keeps its first position. One bad entry (nonpositive app or base id, negative
        // package, unknown state) fails the whole load instead of being skipped. Optional fields
        // default to 0 or empty.
        try { var out = new LinkedHashMap<Integer, Receipt>(); var array = new JSONArray(app.getSharedPreferences("free-dlc-receipts-v1", Context.MODE_PRIVATE).getString(account, "[]")); for (int i=0; i<array.length(); i++) { var object = array.getJSONObject(i); var receipt = new Receipt(object.getInt("app"), object.getInt("base"), object.optInt("package", 0), object.getString("name"), object.optString("baseName", ""), object.getString("state"), object.optString("proof", ""), object.optString("reason", ""), object.optLong("at", 0L)); if (receipt.appId() <= 0 || receipt.baseAppId() <= 0 || receipt.packageId() < 0 || !List.of("unconfirmed", "added", "owned", "unavailable").contains(receipt.state())) throw new IOException("dlc_receipt_invalid"); out.put(receipt.appId(), receipt); }
        boolean migrated = app.getSharedPreferences("free-dlc-receipts-v1", Context.MODE_PRIVATE).getBoolean(account + ":migrated", false);
        boolean legacyChanged = false;
        // Until the account is migrated, entries from the old "free-dlc-v1" store are merged in once.
        Map<String, ?> legacyValues = migrated ? Collections.emptyMap() : app.getSharedPreferences("free-dlc-v1", Context.MODE_PRIVATE).getAll();
        // Only keys equal to the account or starting with account + ":base:" are read. Non-string
        // values, text not starting with "[", and JSON that fails to parse are skipped. "adding"
        // becomes "unconfirmed", and ids already in the journal win. Example:
        // {"id":10,"base":5,"state":"owned"} becomes appId 10, base 5, package 0, name "AppID 10",
        // proof "legacy_app".
        for (var legacyEntry : legacyValues.entrySet()) { if (!legacyEntry.getKey().equals(account) && !legacyEntry.getKey().startsWith(account + ":base:")) continue; if (!(legacyEntry.getValue() instanceof String json) || !json.startsWith("[")) continue; JSONArray legacy; try { legacy = new JSONArray(json); } catch (Exception ignored) { continue; } for (int i=0;i<legacy.length();i++){ var o=legacy.getJSONObject(i); var state=o.optString("state", ""); if(state.equals("adding")) state="unconfirmed"; int id=o.optInt("id", 0), base=o.optInt("base", 0); if(id<=0||base<=0||out.containsKey(id)||!List.of("unconfirmed", "added", "owned", "unavailable").contains(state))continue; out.put(id, new Receipt(id, base, 0, o.optString("name", "AppID "+id), o.optString("baseName", ""), state, state.equals("unconfirmed") || state.equals("unavailable") ? "" : "legacy_app", state.equals("unavailable") ? "legacy_unavailable" : "", 0)); legacyChanged=true; }
        }
        // Any load before migration writes even when nothing was merged, because write also sets
        // the migrated flag that stops later legacy scans.
        if(legacyChanged||!migrated) write(account, List.copyOf(out.values()));
        return List.copyOf(out.values());
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("dlc_receipt_invalid", e); }
        }
    }
    /**
     * Uses the same JSON keys load reads and commits synchronously; a false commit becomes an
     * IOException. The method does not lock, so callers hold JOURNAL_LOCK.
     */
    private void write(String account, List<Receipt> receipts) throws IOException { try { var array=new JSONArray(); for(var receipt:receipts) array.put(new JSONObject().put("app", receipt.appId()).put("base", receipt.baseAppId()).put("package", receipt.packageId()).put("name", receipt.name()).put("baseName", receipt.baseName()).put("state", receipt.state()).put("proof", receipt.confirmedBy()).put("reason", receipt.reason()).put("at", receipt.updatedAt())); if(!app.getSharedPreferences("free-dlc-receipts-v1", Context.MODE_PRIVATE).edit().putString(account, array.toString()).putBoolean(account+":migrated", true).commit()) throw new IOException("dlc_receipt_save_failed"); } catch (JSONException e) { throw new IOException("dlc_receipt_invalid", e); } }
    /**
     * Same as the six-argument save with an empty reason.
     */
    public Receipt save(String account, FreeDlcController.Entry entry, int packageId, String state, String proof) throws IOException { return save(account, entry, packageId, state, proof, ""); }
    /**
     * Upserts by appId. A receipt already "added" or "owned" is never downgraded: for any other
     * new state the old receipt is returned and nothing is written. A packageId of 0 or less keeps
     * the old one, e.g. old 42 with new 0 stays 42, or becomes 0 with no old receipt.
     */
    public Receipt save(String account, FreeDlcController.Entry entry, int packageId, String state, String proof, String reason) throws IOException { synchronized (JOURNAL_LOCK) {
    owner(account);
    var map=new LinkedHashMap<Integer,Receipt>(); for(var r:load(account)) map.put(r.appId(), r); var old=map.get(entry.appId);
    if(old!=null&&(old.state().equals("added")||old.state().equals("owned"))&&!state.equals("added")&&!state.equals("owned")) return old;
    var receipt=new Receipt(entry.appId, entry.baseAppId, packageId>0?packageId:old==null?0:old.packageId(), entry.name, entry.baseName, state, proof, reason, System.currentTimeMillis()); map.put(entry.appId, receipt); write(account, List.copyOf(map.values())); return receipt; } }
    /**
     * One journal row; confirmedBy is stored under the JSON key "proof" and updatedAt under "at".
     */
    public record Receipt(int appId, int baseAppId, int packageId, String name, String baseName, String state, String confirmedBy, String reason, long updatedAt) {
        public FreeDlcController.Entry entry(){return new FreeDlcController.Entry(appId, baseAppId, name, baseName, state, packageId, reason);}
        /**
         * Eight-argument form with an empty reason; reconcile relies on it to clear the reason
         * when it promotes a row.
         */
        public Receipt(int appId,int baseAppId,int packageId,String name,String baseName,String state,String confirmedBy,long updatedAt){this(appId,baseAppId,packageId,name,baseName,state,confirmedBy,"",updatedAt);}
    }

    /**
     * Only unconfirmed or unavailable rows that ownership now owns move to "added", with proof
     * from ownership.proof and a fresh timestamp; added and owned rows stay as they are. The
     * journal is written only when a row changed, and rows come back in journal order.
     */
    public List<Receipt> reconcile(String account, FreeDlcClaim.Ownership ownership) throws IOException {
        synchronized (JOURNAL_LOCK) {
            var rows = load(account); var out = new ArrayList<Receipt>(); boolean changed = false;
            for (var r : rows) {
                if (ownership.owns(r.appId(), r.packageId()) && (r.state().equals("unconfirmed") || r.state().equals("unavailable"))) { r = new Receipt(r.appId(), r.baseAppId(), r.packageId(), r.name(), r.baseName(), "added", ownership.proof(r.appId(), r.packageId()), System.currentTimeMillis()); changed = true; }
                out.add(r);
            }
            if (changed) write(account, out);
            return List.copyOf(out);
        }
    }
}
