/*
 * Builds the settings screen: farm toggles and watchdog minutes are read from FarmSettingsStore
 * into widgets, switch changes are written back at once, and the typed watchdog value is stored
 * only when save runs. Language and theme choices go through their preference helpers, then the
 * activity is recreated so every label is rebuilt. An update observer is created in onCreate,
 * resumed in onResume, cancelled in onStop and closed in onDestroy, and it relabels the update
 * channel when a refresh finishes. A focus guard stops the watchdog field from taking focus and
 * raising the keyboard unless the user actually touched it.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.service.NotificationLocaleRefresh;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.update.DynamicUpdateEngine;
import com.talnotia.skazkanexus.update.DynamicUpdateObserver;
import com.talnotia.skazkanexus.update.RuntimeControl;

public final class SettingsActivity extends BaseActivity {
    private FarmSettingsStore settings;
    private RuntimeControl runtime;
    private DynamicUpdateObserver<SettingsActivity> updateObserver;
    private TextView updateChannel;
    private EditText watchdog;
    private Button language;
    private Button theme;
    /**
     * Set on a touch-down in the watchdog field and cleared when the field loses focus or on save;
     * the focus listener uses it to tell a user tap from focus the system gives the field on its
     * own.
     */
    private boolean watchdogTouchedByUser;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.settingsAccount).setOnClickListener(v ->
                startActivity(new Intent(this, AccountActivity.class)));
        settings = new FarmSettingsStore(this);
        runtime = new RuntimeControl(this);
        updateChannel = findViewById(R.id.settingsUpdateChannel);
        Switch autoStrategy = findViewById(R.id.autoStrategy);
        Switch autoStart = findViewById(R.id.autoStartFarm);
        Switch keepScreenOn = findViewById(R.id.keepScreenOn);
        watchdog = findViewById(R.id.watchdogMinutes);
        language = findViewById(R.id.settingsLanguage);
        // Must run after watchdog is looked up, because it attaches listeners to that field.
        installWatchdogFocusGuard();
        theme = findViewById(R.id.settingsTheme);
        // Checked states are loaded before any listener is attached, so showing the stored values
        // does not write them back or call applyScreenAwake.
        autoStrategy.setChecked(settings.autoStrategy());
        autoStart.setChecked(settings.autoStart());
        keepScreenOn.setChecked(settings.keepScreenOn());
        watchdog.setText(Integer.toString(settings.watchdogMinutes()));
        autoStrategy.setOnCheckedChangeListener((b, checked) ->
                settings.setAutoStrategy(checked));
        autoStart.setOnCheckedChangeListener((b, checked) ->
                settings.setAutoStart(checked));
        keepScreenOn.setOnCheckedChangeListener((b, checked) -> {
            settings.setKeepScreenOn(checked);
            // Called right after storing the flag so the new keep-screen-on choice takes effect on
            // this screen too.
            applyScreenAwake();
        });
        language.setOnClickListener(v -> toggleLanguage());
        theme.setOnClickListener(v -> showThemePicker());
        bindLanguage();
        bindTheme();
        bindInstalledVersion();
        ((TextView) findViewById(R.id.settingsNodeId)).setText(
                getString(R.string.settings_node_id_value,
                        NodeIdentityCore.nodeRef(this)));
        // bindUpdateChannel shows the channel assigned now; refreshUpdateChannel then starts a
        // refresh whose result relabels it.
        bindUpdateChannel();
        refreshUpdateChannel();
        findViewById(R.id.settingsOpenUpdate).setOnClickListener(v ->
                startActivity(new Intent(this, UpdateActivity.class)));
        findViewById(R.id.settingsOpenDiagnostics).setOnClickListener(v ->
                startActivity(new Intent(this, DataDiagnosticsActivity.class)));
        findViewById(R.id.saveFarmSettings).setOnClickListener(v -> save());
        findViewById(R.id.settingsSupport).setOnClickListener(v -> {
            Uri support = Uri.parse("https://helpdesk.example/support/")
                    .buildUpon()
                    .appendQueryParameter("product", "skazka-nexus")
                    .appendQueryParameter("version", "0.8.85")
                    .appendQueryParameter("code", Integer.toString(95))
                    .appendQueryParameter("screen", "settings")
                    .build();
            // Opening the page can throw; any RuntimeException becomes a long toast instead of
            // escaping the click handler.
            try {
                SkazkaWebSurface.openHttps(
                        this,
                        support,
                        ThemePreferences.palette(this).primaryStrong,
                        ThemePreferences.palette(this).background);
            } catch (RuntimeException ignored) {
                android.widget.Toast.makeText(
                        this,
                        R.string.common_sync_failed,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The version is read again on every resume, so an install done while this screen was
        // hidden shows on return.
        if (findViewById(R.id.settingsVersion) != null) bindInstalledVersion();
        if (updateObserver != null) updateObserver.resume();
    }

    /**
     * Built-in name and code are used when the snapshot name is blank or its code is zero or
     * negative; a snapshot with code 0 shows 95.
     */
    private void bindInstalledVersion() {
        InstalledVersion.Snapshot installed = InstalledVersion.read(this);
        String name = installed.name.isBlank()
                ? "0.8.85" : installed.name;
        int code = installed.code > 0
                ? installed.code : 95;
        ((TextView) findViewById(R.id.settingsVersion)).setText(
                getString(R.string.settings_version_value, name, code));
    }

    /**
     * Gives the content root focus first so the EditText is not the view focused when the screen
     * opens.
     */
    private void installWatchdogFocusGuard() {
        View content = findViewById(R.id.responsive_content);
        if (content != null) {
            content.setFocusable(true);
            content.setFocusableInTouchMode(true);
            content.requestFocus();
        }
        // Returns false so the touch still reaches the field as usual; it only records that a
        // finger went down.
        watchdog.setOnTouchListener((view, event) -> {
            if (event != null && event.getActionMasked()
                    == android.view.MotionEvent.ACTION_DOWN) {
                watchdogTouchedByUser = true;
            }
            return false;
        });
        watchdog.setOnFocusChangeListener((view, hasFocus) -> {
            // Focus gained without a preceding touch is handed back to the content root and the
            // keyboard is hidden.
            if (hasFocus && !watchdogTouchedByUser) {
                watchdog.clearFocus();
                if (content != null) content.requestFocus();
                hideKeyboard(watchdog);
            } else if (!hasFocus) {
                watchdogTouchedByUser = false;
            }
        });
        // Posted so it runs after the first layout pass, catching focus the field got before the
        // listener could react.
        watchdog.post(() -> {
            if (watchdog.hasFocus() && !watchdogTouchedByUser) {
                watchdog.clearFocus();
                if (content != null) content.requestFocus();
                hideKeyboard(watchdog);
            }
        });
    }

    private void hideKeyboard(View field) {
        android.view.inputmethod.InputMethodManager input =
                getSystemService(
                        android.view.inputmethod.InputMethodManager.class);
        // With no window token, as for a detached view, there is no window to hide the keyboard
        // from, so the call is skipped.
        if (input != null && field != null && field.getWindowToken() != null) {
            input.hideSoftInputFromWindow(
                    field.getWindowToken(), 0);
        }
    }

    private void bindLanguage() {
        // Any stored value other than "en" is labelled as Russian.
        boolean english = "en".equals(LanguagePreferences.language(this));
        language.setText(getString(R.string.settings_language_value,
                getString(english
                        ? R.string.language_en : R.string.language_ru)));
    }

    private void toggleLanguage() {
        // Only "ru" switches to "en"; every other value, English included, switches to "ru".
        String next = "ru".equals(LanguagePreferences.language(this))
                ? "en" : "ru";
        LanguagePreferences.setLanguage(this, next);
        // Asks for notification text to be rebuilt in the new language before this screen
        // restarts.
        NotificationLocaleRefresh.request(getApplicationContext());
        recreate();
    }

    private void bindTheme() {
        theme.setText(getString(
                R.string.settings_theme_value,
                getString(ThemePreferences.labelRes(
                        ThemePreferences.mode(this)))));
    }

    private void showThemePicker() {
        String[] modes = {
                "system", "light",
                "dark", "oled"
        };
        String[] labels = {
                getString(R.string.theme_system),
                getString(R.string.theme_light),
                getString(R.string.theme_dark),
                getString(R.string.theme_oled)
        };
        String current = ThemePreferences.mode(this);
        // Stays at index 0, system, when the stored mode matches none of the four; modes and
        // labels must keep the same order because one index links them.
        int checked = 0;
        for (int index = 0; index < modes.length; index++) {
            if (modes[index].equals(current)) checked = index;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.theme_dialog_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // which indexes labels, and modes shares that order, so picking the third
                    // label stores "dark".
                    ThemePreferences.setMode(this, modes[which]);
                    dialog.dismiss();
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void bindUpdateChannel() {
        // Returns early if called before onCreate has set the view and runtime.
        if (updateChannel == null || runtime == null) return;
        String channel = runtime.assignedUpdateChannel();
        int label;
        switch (channel) {
            case "stable":
                label = R.string.nexus_update_channel_stable;
                break;
            case "preview":
                label = R.string.nexus_update_channel_preview;
                break;
            case "private-test":
                label = R.string.nexus_update_channel_private;
                break;
            // Any channel other than the three known ones shows the unknown label.
            default:
                label = R.string.update_unknown;
                break;
        }
        updateChannel.setText(getString(
                R.string.settings_update_channel_value,
                getString(label)));
    }

    private void refreshUpdateChannel() {
        // The observer is created only once; later calls reuse it.
        if (updateObserver == null) {
            updateObserver = new DynamicUpdateObserver<>(
                    this,
                    SettingsActivity::onUpdateRefresh);
        }
        updateObserver.refresh(false);
    }

    private void onUpdateRefresh(DynamicUpdateEngine.Snapshot snapshot) {
        // Relabels only once the snapshot reports no refresh running, so the channel shown is the
        // one assigned after the refresh.
        if (!snapshot.running) bindUpdateChannel();
    }

    @Override
    protected void onStop() {
        // Cancelled before the superclass stops, so no refresh result is handled while the screen
        // is stopped; onResume resumes it.
        if (updateObserver != null) updateObserver.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // close ends the observer for good, unlike the cancel in onStop.
        if (updateObserver != null) updateObserver.close();
        super.onDestroy();
    }

    /**
     * Parses the trimmed text, then always shows whatever the store holds afterwards: " 15 " is
     * stored as 15 and shown as "15", while "abc" leaves the previous value in place.
     */
    private void save() {
        try {
            settings.setWatchdogMinutes(
                    Integer.parseInt(watchdog.getText().toString().trim()));
        } catch (Exception ignored) {
            // Malformed input is ignored; the stored value is shown below.
        }
        watchdog.setText(Integer.toString(settings.watchdogMinutes()));
        // Resets the touch flag so the next focus that arrives without a tap is pushed away again.
        watchdogTouchedByUser = false;
        watchdog.clearFocus();
        View content = findViewById(R.id.responsive_content);
        if (content != null) content.requestFocus();
        hideKeyboard(watchdog);
    }
}
