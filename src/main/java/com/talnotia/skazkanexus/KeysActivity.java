/*
 * Screen that takes a product key and redeems it for the signed-in account, reporting progress and
 * outcome in a status line. A read through privateWork first produces a Frame: the account
 * binding, plus whether typed text still belongs to the session snapshot stored from the previous
 * read. Activation runs through activationWork under the identity "key:" plus the owner. Each
 * finished state is re-checked on validationWork before any outcome is shown. The generation
 * counter lets every asynchronous callback detect that the screen moved on and discard itself;
 * onResume starts reads and onStop retires them.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.keys.KeyActivationResult;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.util.Locale;
import java.util.Objects;

public final class KeysActivity extends BaseActivity {

    /**
     * Mirrors state.busy while an activation runs and blocks a second submission from activateKey.
     */
    private volatile boolean busy;
    private Button activate;
    private EditText input;
    private Frame frame;
    /**
     * Session snapshot from the last read; the next read compares against it to decide whether
     * typed text must be cleared.
     */
    private SteamSessionStore.Snapshot inputExpected;
    /**
     * Bumped when a frame is retired, a key is submitted or a validation is queued; callbacks
     * capture it and drop their result once it has moved.
     */
    private int generation;
    /**
     * Keeps requestFrame from starting a second read while one is in flight.
     */
    private boolean reading;
    /**
     * Switches the idle UI into retry mode, where the enabled button calls activateKey, which
     * re-requests a frame because ready() is false.
     */
    private boolean readFailed;
    private boolean resumed;
    private AppMutationWork<KeysActivity> activationWork;
    /**
     * Owner whose activation states bindActivation accepts; a mismatch with the current frame's
     * owner makes it ignore the state.
     */
    private String actionOwner = "";
    private CatalogWork<KeysActivity> validationWork;
    private NexusPrivateUiWork<KeysActivity> privateWork;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_keys);
        activationWork = new AppMutationWork<>(this);
        privateWork = new NexusPrivateUiWork<>(this);
        validationWork = new CatalogWork<>(this);
        input = findViewById(R.id.keysInput);
        activate = findViewById(R.id.keysActivate);
        findViewById(R.id.keysBack).setOnClickListener(v -> finish());
        activate.setOnClickListener(v -> activateKey());
        clearFrame();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // When availability changes, the current frame is always discarded, and a new one is read
        // only if the source is available again.
        privateWork.resume((activity, availability) -> {
            activity.retireFrame();
            if (availability) {
                activity.requestFrame();
            }
        });
        requestFrame();
    }

    @Override protected void onStop() {
        resumed = false;
        retireFrame();
        privateWork.stop();
        activationWork.detach();
        super.onStop();
    }

    @Override protected void onDestroy() {
        privateWork.close();
        validationWork.close();
        activationWork.close();
        super.onDestroy();
    }

    /**
     * True only while resumed with a frame whose binding still reports visible; actions on a stale
     * binding are refused.
     */
    private boolean ready() {
        return resumed && frame != null && frame.binding.visible();
    }

    /**
     * Incrementing generation makes any in-flight read or validation callback ignore itself, and
     * resetting reading lets requestFrame start over.
     */
    private void retireFrame() {
        generation++;
        reading = false;
        frame = null;
        busy = false;
        validationWork.cancel();
        activationWork.detach();
        clearFrame();
    }

    /**
     * Guard covers calls before the views are looked up. The button is enabled only after a failed
     * read, when it reads as retry.
     */
    private void clearFrame() {
        if (input == null) {
            return;
        }
        input.setVisibility(View.GONE);
        input.setEnabled(false);
        activate.setEnabled(readFailed);
        activate.setText(readFailed ? R.string.store_offer_retry : R.string.keys_activate);
        setStatus(readFailed ? R.string.common_sync_failed : R.string.collection_loading);
    }

    private void requestFrame() {
        if (!resumed || reading || isFinishing() || isDestroyed()) {
            return;
        }
        reading = true;
        readFailed = false;
        // Captured before submitting so the callbacks compare against the state at request time,
        // not later values.
        var expected = inputExpected;
        var current = generation;
        var submitted = privateWork.submit(binding -> {
            // With no earlier snapshot, as on the first read, the typed text is kept.
            var sameInput = expected == null || new SteamSessionStore(binding.app).isCurrent(expected);
            binding.check();
            return new Frame(binding, sameInput);
        }, (activity, value) -> {
            // Only the success path also requires resumed; the failure path checks just the
            // generation.
            if (!activity.resumed || current != activity.generation) {
                return;
            }
            activity.reading = false;
            activity.frame = value;
            // Typed text is dropped when the session changed, so a key entered for one account is
            // not submitted for another.
            if (!value.sameInput) {
                activity.input.setText("");
            }
            activity.inputExpected = value.binding.expected;
            activity.input.setVisibility(View.VISIBLE);
            // An empty owner means no signed-in account: input and button stay disabled and the
            // sign-in status is shown.
            activity.input.setEnabled(!value.binding.owner.isEmpty());
            activity.activate.setText(R.string.keys_activate);
            activity.activate.setEnabled(!value.binding.owner.isEmpty());
            activity.actionOwner = value.binding.owner;
            if (value.binding.owner.isEmpty()) {
                activity.busy = false;
                activity.setStatus(R.string.common_sign_in_required);
                return;
            }
            activity.setStatus(R.string.keys_status_idle);
            var identity = "key:" + value.binding.owner;
            // Re-attaches to activation state for this owner, since onStop and retireFrame detach
            // the observer.
            activity.activationWork.observe(identity, (owner, state) ->
                    owner.bindActivation(state));
        }, (activity, failure) -> {
            if (current != activity.generation) {
                return;
            }
            activity.reading = false;
            activity.frame = null;
            activity.readFailed = true;
            activity.clearFrame();
        });
        // A refused submission is handled like a failed read: retry mode.
        if (!submitted) {
            reading = false;
            readFailed = true;
            clearFrame();
        }
    }

    private void activateKey() {
        if (!ready()) {
            requestFrame();
            return;
        }
        if (busy) {
            return;
        }
        if (frame.binding.owner.isEmpty()) {
            setStatus(R.string.common_sign_in_required);
            return;
        }
        // Example: " abcd-12345 " becomes "ABCD-12345", 10 characters, and passes; "ab" fails the
        // 5-character minimum. The field is cleared before checking, so rejected text is also
        // removed.
        var code = input.getText().toString().trim().toUpperCase(Locale.ROOT);
        input.setText("");
        if (code.length() < 5 || code.length() > 80 || !code.matches("[A-Z0-9-]+")) {
            setStatus(R.string.keys_invalid);
            return;
        }
        busy = true;
        activate.setEnabled(false);
        setStatus(R.string.keys_activating);
        // Invalidates any pending validation callback from a previous activation.
        generation++;
        validationWork.cancel();
        // Captured so the job uses the binding seen at click time even if the frame is retired
        // meanwhile.
        var app = frame.binding.app;
        var binding = frame.binding;
        var identity = "key:" + binding.owner;
        actionOwner = binding.owner;
        activationWork.observe(identity, (activity, state) -> activity.bindActivation(state));
        if (!activationWork.start(identity, () -> ScreenAccountActions.key(app, binding.expected, code))) {
            busy = false;
            activate.setEnabled(true);
            setStatus(R.string.keys_failed);
        }
    }

    /**
     * Any exception yields displayCurrent false, which makes the caller rebuild the frame. A value
     * that is not a Result passes through state.failed. A Result counts as current only when its
     * owner matches the binding and its snapshot is still the live session.
     */
    private static Validation validate(NexusPrivateUiWork.Binding binding,
            AppMutationWork.State state) {
        try {
            binding.check();
            if (!(state.value instanceof ScreenAccountActions.Result result)) {
                return new Validation(true, true, null, state.failed);
            }
            var current = result.expected != null && binding.owner.equals(result.owner)
                    && new SteamSessionStore(binding.app).isCurrent(result.expected);
            binding.check();
            return new Validation(true, current, result, false);
        } catch (Exception error) {
            return new Validation(false, false, null, false);
        }
    }

    /**
     * Called for every activation state change; a busy state only updates the UI, and a finished
     * value or failure triggers a validation.
     */
    private void bindActivation(AppMutationWork.State state) {
        if (!ready() || !actionOwner.equals(frame.binding.owner)) {
            return;
        }
        var binding = frame.binding;
        busy = state.busy;
        activate.setEnabled(!busy);
        if (busy) {
            validationWork.cancel();
            setStatus(R.string.keys_activating);
            return;
        }
        if (state.value != null || state.failed) {
            // Pre-increment ties this validation to the current generation, so a newer event makes
            // its callback return early.
            var requested = ++generation;
            var submitted = validationWork.submit(() -> validate(binding, state),
                    (activity, result) -> {
                if (!activity.ready() || requested != activity.generation
                        || !binding.visible()) {
                    return;
                }
                if (!result.displayCurrent) {
                    // The binding failed its check, so the screen reloads from scratch.
                    activity.retireFrame();
                    activity.requestFrame();
                    return;
                }
                // The result belongs to another owner or an older session, so it is hidden and the
                // screen returns to idle.
                if (!result.resultCurrent) {
                    activity.setStatus(R.string.keys_status_idle);
                    return;
                }
                if (result.result != null) {
                    if (result.result.failed) {
                        activity.setStatus(R.string.keys_failed);
                    } else {
                        activity.showResult(result.result.key);
                    }
                } else if (result.failed) {
                    activity.setStatus(R.string.keys_failed);
                }
            });
            if (!submitted) {
                setStatus(R.string.common_sync_failed);
            }
        }
    }

    /**
     * A rejected key shows its resultCode; a success names the product unless the name is blank.
     */
    private void showResult(KeyActivationResult result) {
        if (!result.success) {
            setStatus(getString(R.string.keys_rejected_code, result.resultCode));
            return;
        }
        if (result.productName.isBlank()) {
            setStatus(R.string.keys_success);
        } else {
            setStatus(getString(R.string.keys_success_product, result.productName));
        }
    }

    private void setStatus(int text) {
        ((TextView) findViewById(R.id.keysStatus)).setText(text);
    }

    private void setStatus(String text) {
        ((TextView) findViewById(R.id.keysStatus)).setText(text);
    }

    /**
     * sameInput records whether typed text may survive this read.
     */
    private record Frame(NexusPrivateUiWork.Binding binding, boolean sameInput) {}

    /**
     * displayCurrent is false when the binding check failed; resultCurrent is false when the
     * result belongs to another owner or a stale session.
     */
    private record Validation(boolean displayCurrent, boolean resultCurrent,
            ScreenAccountActions.Result result, boolean failed) {}

}
