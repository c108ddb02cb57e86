/*
 * Shows a dialog for a pending cloud-sync conflict, naming the account's saved collection next to
 * the queued operation. The user can cancel, keep the account's version, or, for put and delete
 * only, keep the local change. Either choice resolves the conflict in the store and then runs
 * retry.
 */
package com.talnotia.skazkanexus.account;

import android.app.Activity;
import android.app.AlertDialog;

import com.talnotia.skazkanexus.R;

import java.util.List;

import org.json.JSONObject;

public final class AccountConflictUi {
    private AccountConflictUi() {}
    public static void show(Activity activity, AccountCloudStore store, Runnable retry) {
        JSONObject op = store.conflictOperation(); JSONObject saved = store.savedCollection(op.optString("id"));
        JSONObject submitted = op.optJSONObject("collection");
        // An operation without a collection body is labelled by its member value, or by its op
        // name when there is no member.
        String submittedName = submitted == null ? op.optString("member", op.optString("op")) : submitted.optString("name");
        // A collection absent from the account appears under the deleted label.
        String message = activity.getString(R.string.cloud_conflict_review, saved.optString("name", activity.getString(R.string.cloud_deleted)), submittedName);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_conflict_title).setMessage(message).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.cloud_use_account, (dialog, which) -> { store.resolveConflict(false); retry.run(); });
        if (List.of("put", "delete").contains(op.optString("op")))
            builder.setPositiveButton(R.string.cloud_keep_local, (dialog, which) -> { store.resolveConflict(true); retry.run(); });
        builder.show();
    }
}
