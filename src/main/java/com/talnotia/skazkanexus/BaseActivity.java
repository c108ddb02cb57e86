/*
 * Every screen extends this base activity, which applies a common look and behaviour. In onCreate
 * it records the theme and language, so onResume can recreate the activity when either one
 * changes. setContentView then runs a fixed pipeline over the inflated layout: it gives the root
 * ScrollView an id, adds the bottom bar or sidebar, styles views from the palette, sizes the
 * responsive column, installs inset padding, sets the first scroll position and watches for
 * explicit input. Three shared flags (pendingFreshTop, pendingScrollRestore,
 * suppressAutomaticImeUntilTouch) control delayed scroll-to-top, scroll restore and keyboard
 * hiding, and the first touch, key or accessibility action clears all three. Instance state keeps
 * the scroll offset, the scroll range and the text of retainable fields.
 */
package com.talnotia.skazkanexus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazka.android.awake.ScreenAwakeState;
import com.talnotia.skazka.android.awake.ScreenAwakeStateMachine;
import com.talnotia.skazka.android.awake.system.WindowScreenAwakeController;
import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.core.UiGeometry;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.ThemePreferences;

/**
 * Base activity that applies theme and language, the primary navigation, system-bar insets,
 * screen-awake state and scroll/input state handling.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Created in onCreate and read by applyScreenAwake; while it is null the awake mode falls back
     * to READY.
     */
    private FarmSettingsStore screenSettings;
    /**
     * Created on the first applyScreenAwake call, switched off in onPause and closed in onDestroy.
     */
    private WindowScreenAwakeController windowScreenAwake;
    /**
     * Captured in onCreate before the theme is applied, so onResume compares against the mode this
     * instance was actually built with.
     */
    private String appliedThemeMode;
    private String appliedLanguage;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes every resource lookup from onCreate onward use the
        // chosen language.
        super.attachBaseContext(LanguagePreferences.wrap(base));
    }

    /**
     * Stays null on screens that are not primary destinations, so applyPrimaryNavigationSafeArea
     * returns at once for them.
     */
    private LinearLayout primaryNavigation;
    /**
     * True for the start-edge sidebar. It decides which side insets go into the padding and
     * whether the bar height and the content margin are recomputed.
     */
    private boolean primaryNavigationTablet;
    /**
     * First child of the content frame, recorded by applySystemBarInsets so onWindowFocusChanged
     * can pad it again.
     */
    private View insetRoot;
    private View primaryContentRoot;
    /**
     * Bottom margin from the layout before the bar was added. Every later margin is this value
     * plus an addition, so repeated inset passes never stack up.
     */
    private int primaryContentBaseBottomMargin;
    /**
     * The insetBase fields hold the layout's own padding and the insetNav/insetStatus fields hold
     * the latest insets; padding is always base plus inset, so reapplying it gives the same
     * result.
     */
    private int insetBaseBottom;
    private int insetNavBottom;
    /**
     * 64dp in pixels on phones, MATCH_PARENT for the sidebar; on phones the bar height becomes
     * this plus the bottom system overlap.
     */
    private int primaryNavBaseHeight;
    /**
     * Last bottom overlap computed by applyPrimaryNavigationSafeArea.
     */
    private int primaryNavSystemOverlap;
    /**
     * Bar padding captured right after styling, so the safe-area padding is added on top of it
     * rather than on top of an earlier result.
     */
    private int primaryNavBasePadLeft;
    private int primaryNavBasePadTop;
    private int primaryNavBasePadRight;
    private int primaryNavBasePadBottom;
    /**
     * Keys in the saved-state bundle; STATE_INPUTS holds a nested bundle keyed by view id.
     */
    private static final String STATE_SCROLL_Y = "skazka.ui.scroll_y";
    private static final String STATE_SCROLL_RANGE = "skazka.ui.scroll_range";
    private static final String STATE_INPUTS = "skazka.ui.inputs";
    private int insetBaseLeft;
    private int insetBaseTop;
    private int insetBaseRight;
    private int insetNavLeft;
    private int insetNavRight;
    private int insetStatusTop;
    /**
     * Top padding from the last applyInsetPadding pass, reported by recordUiState.
     */
    private int lastTopBarClearance;
    /**
     * True only for a fresh creation with no saved state. Explicit input clears it, and so does
     * the final delayed top lock.
     */
    private boolean pendingFreshTop;
    /**
     * True when a saved offset above zero is waiting to be applied. The final restore attempt or
     * explicit input clears it.
     */
    private boolean pendingScrollRestore;
    /**
     * Chooses in applyInitialScrollPosition between restoring the saved offset and locking the
     * screen to the top.
     */
    private boolean restoreUiState;
    /**
     * While true, the inset listener hides any keyboard that appears; the first explicit input
     * clears it.
     */
    private boolean suppressAutomaticImeUntilTouch;
    /**
     * -1 means no value was saved.
     */
    private int pendingRestoredScrollY = -1;
    private int pendingRestoredScrollRange = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before setTheme, so these values match the theme and language this instance was
        // actually built with.
        appliedThemeMode = ThemePreferences.mode(this);
        appliedLanguage = LanguagePreferences.language(this);
        // The theme has to be set before super.onCreate and before any inflation, otherwise views
        // are built with the manifest theme.
        setTheme(ThemePreferences.themeRes(this));
        super.onCreate(savedInstanceState);
        NodeIdentityCore.initialize(this);
        // A saved bundle means recreation, so the two flags are always opposite: restore the old
        // state, or start at the top.
        restoreUiState = savedInstanceState != null;
        pendingFreshTop = savedInstanceState == null;
        pendingRestoredScrollY = savedInstanceState == null
                ? -1
                : savedInstanceState.getInt(STATE_SCROLL_Y, -1);
        pendingRestoredScrollRange = savedInstanceState == null
                ? -1
                : savedInstanceState.getInt(STATE_SCROLL_RANGE, -1);
        // An offset of 0 is already the top, so only a positive offset (for example 480) starts a
        // restore.
        pendingScrollRestore = pendingRestoredScrollY > 0;
        // Only fresh screens suppress a keyboard that opens on its own; restored screens leave it
        // as it was.
        suppressAutomaticImeUntilTouch = savedInstanceState == null;
        // Resize keeps the bottom navigation above the keyboard. A freshly opened screen keeps the
        // keyboard hidden; a restored one leaves the keyboard state unchanged.
        getWindow().setSoftInputMode((pendingFreshTop
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Created after super.onCreate; onResume always runs later, so applyScreenAwake sees the
        // store.
        screenSettings = new FarmSettingsStore(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved only when the first child of the content frame is a ScrollView. The range is saved
        // with the offset so the restore can scale the offset when the content height differs.
        ScrollView scrollRoot = rootScrollView();
        if (scrollRoot != null) {
            outState.putInt(STATE_SCROLL_Y, scrollRoot.getScrollY());
            outState.putInt(STATE_SCROLL_RANGE, scrollRange(scrollRoot));
        }
        // Field text goes into its own bundle keyed by the decimal view id, collected from the
        // whole content frame.
        Bundle inputs = new Bundle();
        saveInputState(findViewById(android.R.id.content), inputs);
        outState.putBundle(STATE_INPUTS, inputs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Depth-first walk. Fields without an id or that fail shouldRetainInput are skipped, and if
     * two fields share an id, the one visited later overwrites the earlier one.
     */
    private void saveInputState(View view, Bundle out) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            if (shouldRetainInput(edit)) {
                out.putString(Integer.toString(view.getId()), edit.getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                saveInputState(group.getChildAt(index), out);
            }
        }
    }

    private boolean shouldRetainInput(EditText edit) {
        // Passwords, guard codes, keys and other password-type fields are never retained.
        if (!edit.isSaveEnabled() || edit.getId() == View.NO_ID) {
            return false;
        }
        int fieldId = edit.getId();
        // These three fields are excluded by id, whatever their input type.
        if (fieldId == R.id.homeSteamPassword
                || fieldId == R.id.homeSteamGuardCode
                || fieldId == R.id.keysInput) {
            return false;
        }
        // Catches fields masked with a password transformation even when their input type is not a
        // password type.
        if (edit.getTransformationMethod() instanceof PasswordTransformationMethod) {
            return false;
        }
        // The class and the variation are masked out separately, because a password variation only
        // means something within its own class.
        int inputType = edit.getInputType();
        int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (inputClass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
            return false;
        }
        // The last exclusion is the numeric password. For example, TYPE_CLASS_NUMBER with
        // TYPE_NUMBER_VARIATION_PASSWORD returns false, while a plain number field returns true.
        return inputClass != InputType.TYPE_CLASS_NUMBER
                || variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onStart, so views inflated during onCreate can be found by their saved
        // ids.
        super.onRestoreInstanceState(savedInstanceState);
        Bundle inputs = savedInstanceState.getBundle(STATE_INPUTS);
        if (inputs == null) {
            return;
        }
        for (String key : inputs.keySet()) {
            try {
                View view = findViewById(Integer.parseInt(key));
                if (view instanceof EditText) {
                    EditText edit = (EditText) view;
                    // Checked again because the field's type may have changed since the state was
                    // saved.
                    if (!shouldRetainInput(edit)) {
                        continue;
                    }
                    String saved = inputs.getString(key, "");
                    // Text is only set when it differs, so a field that already holds the saved
                    // text keeps its contents and text watchers are not fired.
                    if (!edit.getText().toString().equals(saved)) {
                        edit.setText(saved);
                    }
                    // The caret is moved to the end of the restored text.
                    edit.setSelection(edit.length());
                }
            } catch (NumberFormatException ignored) {
                // Keys that are not view ids are skipped.
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this overload runs the pipeline. The steps run in order: the ScrollView id before
        // anything else, the navigation before the inset setup (so the content root stays child
        // 0), and input handling last so it wraps any accessibility delegate set during styling.
        super.setContentView(layoutResID);
        ensureRootViewStateIdentity();
        installPrimaryNavigation();
        applyVisualPolish();
        applyResponsiveContent();
        applySystemBarInsets();
        applyInitialScrollPosition();
        installExplicitInputHandling(
                findViewById(android.R.id.content));
    }

    /**
     * Runs first so the root ScrollView has an id before any of its state is saved or restored.
     */
    private void ensureRootViewStateIdentity() {
        ScrollView scrollRoot = rootScrollView();
        if (scrollRoot != null && scrollRoot.getId() == View.NO_ID) {
            // Android restores view state only for views that have ids.
            scrollRoot.setId(R.id.responsiveScrollRoot);
        }
    }

    /**
     * Returns a ScrollView only when it is the first child of the content frame; a ScrollView
     * nested deeper is not found.
     */
    private ScrollView rootScrollView() {
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor == null || decor.getChildCount() == 0) {
            return null;
        }
        View root = decor.getChildAt(0);
        return root instanceof ScrollView ? (ScrollView) root : null;
    }

    /**
     * Maximum scroll is the child height minus the viewport height, never below 0. For example, a
     * child of 2400px in a viewport of 1600px gives 800. Before layout both heights are 0, which
     * also gives 0.
     */
    private int scrollRange(ScrollView scrollRoot) {
        if (scrollRoot == null || scrollRoot.getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, scrollRoot.getChildAt(0).getHeight() - scrollRoot.getHeight());
    }

    private void installPrimaryNavigation() {
        // Only the activity types listed in isPrimaryDestination get the bar.
        if (!isPrimaryDestination()) {
            return;
        }
        ViewGroup decor = findViewById(android.R.id.content);
        if (!(decor instanceof FrameLayout) || decor.getChildCount() == 0) {
            return;
        }
        FrameLayout frame = (FrameLayout) decor;
        View contentRoot = frame.getChildAt(0);
        // The content root and its original bottom margin are recorded before anything changes,
        // for later margin recalculation.
        primaryContentRoot = contentRoot;
        ViewGroup.LayoutParams contentParams = contentRoot.getLayoutParams();
        if (contentParams instanceof FrameLayout.LayoutParams) {
            primaryContentBaseBottomMargin = ((FrameLayout.LayoutParams) contentParams).bottomMargin;
        }

        // smallestScreenWidthDp does not change with rotation, so a device gets the same bar style
        // in both orientations.
        boolean compactPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        LinearLayout nav = new LinearLayout(this);
        nav.setId(R.id.primaryNavigation);
        nav.setOrientation(compactPhone ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        nav.setGravity(compactPhone ? Gravity.CENTER : Gravity.TOP);
        nav.setPadding(
                dp(compactPhone ? 6 : 8),
                dp(compactPhone ? 4 : 12),
                dp(compactPhone ? 6 : 8),
                dp(compactPhone ? 4 : 12));
        nav.setElevation(dp(5));
        NexusDesignSystem.styleNavigationContainer(
                this,
                nav,
                ThemePreferences.palette(this),
                !compactPhone);
        primaryNavigation = nav;
        primaryNavigationTablet = !compactPhone;
        primaryNavBasePadLeft = nav.getPaddingLeft();
        primaryNavBasePadTop = nav.getPaddingTop();
        primaryNavBasePadRight = nav.getPaddingRight();
        primaryNavBasePadBottom = nav.getPaddingBottom();

        // Buttons are added in display order. Each gets its id, label and target screen, which
        // mark it selected when this activity is an instance of that target.
        addPrimaryNavButton(nav, R.id.navHome, R.string.nav_home, NexusHomeActivity.class, compactPhone);
        addPrimaryNavButton(nav, R.id.navLibrary, R.string.nav_library, LibraryActivity.class, compactPhone);
        addPrimaryNavButton(nav, R.id.navStore, R.string.module_store, StoreActivity.class, compactPhone);
        addPrimaryNavButton(nav, R.id.navCards, R.string.nav_cards, MainActivity.class, compactPhone);
        addPrimaryNavButton(nav, R.id.navSettings, R.string.module_profile, ProfileActivity.class, compactPhone);

        if (!compactPhone) {
            // Tablets get a sidebar at the start edge.
            int navWidth = dp(156);
            primaryNavBaseHeight = FrameLayout.LayoutParams.MATCH_PARENT;
            frame.addView(nav, new FrameLayout.LayoutParams(
                    navWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.START));
            FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            contentLp.leftMargin = navWidth;
            contentRoot.setLayoutParams(contentLp);
        } else {
            // On phones the content keeps its existing frame params and its bottom margin grows by
            // the bar height. For example, at density 2.625 the bar is 168px, so a base margin of
            // 0 becomes 168.
            int navHeight = dp(64);
            primaryNavBaseHeight = navHeight;
            frame.addView(nav, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    navHeight,
                    Gravity.BOTTOM));
            ViewGroup.LayoutParams raw = contentRoot.getLayoutParams();
            FrameLayout.LayoutParams contentLp = raw instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) raw
                    : new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            contentLp.bottomMargin = primaryContentBaseBottomMargin + navHeight;
            contentRoot.setLayoutParams(contentLp);
        }
    }

    private boolean isPrimaryDestination() {
        return this instanceof NexusHomeActivity
                || this instanceof LibraryActivity
                || this instanceof MainActivity
                || this instanceof SettingsActivity
                || this instanceof StoreActivity
                || this instanceof ProfileActivity;
    }

    private void addPrimaryNavButton(
            LinearLayout nav,
            int id,
            int textResId,
            Class<? extends Activity> target,
            boolean compactPhone) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(textResId);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, compactPhone ? 11.0f : 13.0f);
        button.setMaxLines(compactPhone ? 1 : 2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // Text shrinks in 1sp steps, from 11sp down to 9sp on phones and from 13sp down to 10sp on
        // tablets, so longer labels still fit.
        button.setAutoSizeTextTypeUniformWithConfiguration(
                compactPhone ? 9 : 10,
                compactPhone ? 11 : 13,
                1,
                TypedValue.COMPLEX_UNIT_SP);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablePadding(dp(2));
        int iconRes = navigationIcon(id);
        if (iconRes != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        }
        // isInstance also matches subclasses of the target, so a subclass screen marks its
        // parent's button as selected.
        boolean selected = target.isInstance(this);
        button.setEnabled(true);
        styleNavigationButton(button, selected);
        // Tapping the current destination's button scrolls to the top instead of starting an
        // activity.
        button.setOnClickListener(v -> {
            if (selected) {
                scrollPrimaryDestinationToTop();
            } else {
                navigatePrimary(target);
            }
        });
        // Phone buttons share the width equally by weight; sidebar buttons are full-width rows
        // 50dp high.
        LinearLayout.LayoutParams lp = compactPhone
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        // The 3dp gap goes only between buttons, never before the first one.
        if (compactPhone && nav.getChildCount() > 0) lp.leftMargin = dp(3);
        if (!compactPhone) lp.bottomMargin = dp(6);
        nav.addView(button, lp);
    }

    private void styleNavigationButton(Button button, boolean selected) {
        NexusDesignSystem.styleNavigationButton(this, button, ThemePreferences.palette(this), selected);
    }

    private void scrollPrimaryDestinationToTop() {
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor == null || decor.getChildCount() == 0) return;
        View root = decor.getChildAt(0);
        // Only a ScrollView root is scrolled; other roots are left alone.
        if (root instanceof ScrollView) {
            ((ScrollView) root).smoothScrollTo(0, 0);
        }
    }

    private void applyVisualPolish() {
        ThemePalette p = ThemePreferences.palette(this);
        int surface = p.surface;
        int background = p.background;
        int primary = p.primary;
        int outline = p.outline;
        int surfaceVariant = p.surfaceVariant;
        int onPrimary = p.onPrimary;
        int primaryStrong = p.primaryStrong;
        // A layout that lacks one of these ids gets null from findViewById. styleMetricCard and
        // styleInfoSurface return early on null; the other helpers pass it on to
        // NexusDesignSystem.
        styleHeroCard(R.id.automationCard, surface, outline, primary);
        styleCard(R.id.progressCard, surface, outline, 16);
        styleCard(R.id.authCompactCard, surface, outline, 14);
        styleHeroCard(R.id.homeHeroCard, surface, outline, primary);
        styleCard(R.id.homeOverviewCard, surface, outline, 16);
        styleInfoSurface(R.id.achievementDetailSummary, surface, outline);
        styleHeroCard(R.id.gameHeroCard, surface, outline, primary);
        styleSectionCard(R.id.gameActionCard, surfaceVariant, outline);
        styleSectionCard(R.id.gameDataCard, surfaceVariant, outline);
        styleSectionCard(R.id.libraryControlCard, surface, outline);
        styleHeroCard(R.id.achievementSummaryCard, surface, outline, primary);
        styleHeroCard(R.id.dataSummaryCard, surface, outline, primary);
        styleHeroCard(R.id.badgeHeroCard, surface, outline, primary);
        styleSectionCard(R.id.badgeProgressCard, surfaceVariant, outline);
        styleSectionCard(R.id.badgeActionsCard, surfaceVariant, outline);
        styleHeroCard(R.id.pricesControlCard, surface, outline, primary);
        styleSectionCard(R.id.updateSummaryCard, surface, outline);
        styleSectionCard(R.id.updateAutomationCard, surface, outline);
        styleSectionCard(R.id.settingsAutomationCard, surface, outline);
        styleSectionCard(R.id.settingsDisplayCard, surface, outline);
        styleSectionCard(R.id.settingsWatchdogCard, surface, outline);
        styleSectionCard(R.id.settingsAppCard, surface, outline);
        styleHeroCard(R.id.profileHeroCard, surface, outline, primary);
        styleSectionCard(R.id.profileRecentCard, surface, outline);
        styleHeroCard(R.id.statsSummaryCard, surface, outline, primary);
        styleSectionCard(R.id.statsLibraryCard, surface, outline);
        styleSectionCard(R.id.statsSteamCard, surface, outline);
        styleSectionCard(R.id.statsFarmCard, surface, outline);
        styleSectionCard(R.id.statsTopCard, surface, outline);
        styleMetricCard(R.id.profileMetricBadges, surfaceVariant, outline, R.color.nexus_accent_violet);
        styleMetricCard(R.id.profileMetricGames, surfaceVariant, outline, R.color.nexus_accent_blue);
        styleMetricCard(R.id.profileMetricFarm, surfaceVariant, outline, R.color.nexus_accent_green);
        styleMetricCard(R.id.profileMetricErrors, surfaceVariant, outline, R.color.nexus_accent_teal);
        styleSectionCard(R.id.diagnosticsEssentialCard, surface, outline);
        styleSectionCard(R.id.diagnosticsExtendedCard, surface, outline);
        styleMetricCard(R.id.diagnosticsQueueCard, surfaceVariant, outline, R.color.nexus_accent_orange);
        styleMetricCard(R.id.diagnosticsReceiveCard, surfaceVariant, outline, R.color.nexus_accent_green);
        styleSectionCard(R.id.keysCard, surface, outline);
        styleSectionCard(R.id.queueSummaryCard, surface, outline);
        styleSectionCard(R.id.queueManualPanel, surface, outline);
        styleSectionCard(R.id.historySummaryCard, surface, outline);
        styleSectionCard(R.id.historyListCard, surface, outline);
        styleSectionCard(R.id.moduleCard, surface, outline);
        styleMetricCard(R.id.homeMetricGames, surfaceVariant, outline, R.color.nexus_accent_blue);
        styleMetricCard(R.id.homeMetricCards, surfaceVariant, outline, R.color.nexus_accent_violet);
        styleMetricCard(R.id.homeMetricPrice, surfaceVariant, outline, R.color.nexus_accent_orange);
        styleMetricCard(R.id.homeMetricHealth, surfaceVariant, outline, R.color.nexus_accent_green);
        styleMetricCard(R.id.gameMetricPlaytime, surfaceVariant, outline, R.color.nexus_accent_blue);
        styleMetricCard(R.id.gameMetricPrice, surfaceVariant, outline, R.color.nexus_accent_orange);
        styleMetricCard(R.id.gameMetricCards, surfaceVariant, outline, R.color.nexus_accent_violet);
        styleMetricCard(R.id.gameMetricAchievements, surfaceVariant, outline, R.color.nexus_accent_cyan);
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor != null && decor.getChildCount() > 0) {
            // The walk starts at the content root, child 0. The navigation bar is a later sibling,
            // so it is not visited.
            styleControlsRecursive(decor.getChildAt(0), surfaceVariant, primary, primaryStrong, onPrimary);
        }
        // These buttons were already styled as secondary by the walk above. Styling them here as
        // primary comes after it, so these calls decide their final look.
        int[] actionIds = {
                R.id.farmPrimaryAction,
                R.id.automationRetry,
                R.id.openSteamAuth,
                R.id.homeStartSteamLogin,
                R.id.saveFarmSettings,
                R.id.updateCheck,
                R.id.homeHeroPrimary,
                R.id.libraryRefresh,
                R.id.achievementDetailRefresh,
                R.id.dataRefresh,
                R.id.detailRefresh,
                R.id.pricesRefresh,
                R.id.pricesSyncWishlist,
                R.id.keysActivate,
                R.id.gameDetailRefreshData,
                R.id.gameDetailWatchPrice,
                R.id.gameDetailAddQueue,
                R.id.badgeDetailRefresh
        };
        for (int viewId : actionIds) {
            View actionView = findViewById(viewId);
            if (actionView instanceof Button) {
                stylePrimaryButton((Button) actionView, primary, primaryStrong, onPrimary, surfaceVariant);
            }
        }
        styleHomeDesignSystem(p);
        // This walk starts at the content frame itself and tolerates null; bars get the primary
        // tint and tracks get the surface-variant tint.
        styleProgressRecursive(decor, primary, surfaceVariant);
        if (decor != null) {
            // Background is painted on the content frame, behind the content root and the
            // navigation bar.
            decor.setBackgroundColor(background);
        }
    }

    private void styleCard(int viewId, int fill, int stroke, int radiusDp) {
        // Only the view and the corner radius in dp are passed on; the colours come from the
        // palette fetched here.
        NexusDesignSystem.styleSurface(this, findViewById(viewId), ThemePreferences.palette(this), radiusDp);
    }

    private void styleHeroCard(int viewId, int fill, int stroke, int accent) {
        NexusDesignSystem.styleHero(this, findViewById(viewId), ThemePreferences.palette(this));
    }

    private void styleSectionCard(int viewId, int fill, int stroke) {
        // Section cards always use an 18dp radius.
        NexusDesignSystem.styleSurface(this, findViewById(viewId), ThemePreferences.palette(this), 18);
    }

    private void styleMetricCard(int viewId, int fill, int stroke, int accentRes) {
        View view = findViewById(viewId);
        if (view == null) return;
        // The accent is resolved from a colour resource, so it does not change with the palette.
        NexusDesignSystem.styleMetric(this, view, ThemePreferences.palette(this), getColor(accentRes));
    }

    private void styleInfoSurface(int viewId, int fill, int stroke) {
        View view = findViewById(viewId);
        if (view == null) return;
        // Styled as a 14dp surface, then given 12dp horizontal and 10dp vertical padding that
        // replaces the layout's padding.
        styleCard(viewId, fill, stroke, 14);
        int h = dp(12);
        int v = dp(10);
        view.setPadding(h, v, h, v);
    }

    private void styleControlsRecursive(View view, int fill, int stroke, int ink, int fallback) {
        // The five navigation ids are skipped because addPrimaryNavButton styles them itself.
        // Every other button gets the secondary variant, up to two lines and text that shrinks
        // from 15sp to 11sp.
        if (view instanceof Button) {
            Button button = (Button) view;
            if (!isNavigationButton(button.getId())) {
                SkazkaButton.apply(button, ThemePreferences.palette(this), SkazkaButton.Variant.SECONDARY);
                button.setAllCaps(false);
                button.setMaxLines(2);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
                NexusDesignSystem.polishButton(this, button, ThemePreferences.palette(this), false);
            }
        }
        // Every EditText in the tree gets the input style; EditText is not a ViewGroup, so the
        // walk stops there.
        if (view instanceof EditText) {
            NexusDesignSystem.styleInput(this, (EditText) view, ThemePreferences.palette(this));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleControlsRecursive(group.getChildAt(i), fill, stroke, ink, fallback);
            }
        }
    }

    /** Styles a view created after setContentView() as a game card. */
    protected final void polishDynamicSurface(View view) {
        if (view == null) return;
        // Tokens come from the current palette, and their signalBlue is the card accent.
        NexusDesignSystem.Tokens tokens = NexusDesignSystem.tokens(this, ThemePreferences.palette(this));
        NexusDesignSystem.styleGameCard(this, view, ThemePreferences.palette(this), tokens.signalBlue);
    }

    protected final void polishDynamicSurface(View view, ThemePalette palette) {
        if (view == null) return;
        // Same as the overload above, but with the caller's palette instead of the stored one,
        // both for the card and for the token lookup.
        NexusDesignSystem.styleGameCard(
                this,
                view,
                palette,
                NexusDesignSystem.tokens(this, palette).signalBlue);
    }

    protected final void polishDynamicButton(Button button) {
        if (button == null) return;
        // Goes through the same walk as layout buttons, so dynamic buttons match them; a button
        // with one of the navigation ids would be left unstyled.
        styleControlsRecursive(
                button,
                paletteColor(R.color.scf_light_surface_variant, R.color.scf_dark_surface_variant, R.color.scf_oled_surface_variant),
                resolveThemeColor(android.R.attr.colorAccent),
                paletteColor(R.color.scf_light_primary_pressed, R.color.scf_dark_primary_pressed, R.color.scf_oled_primary_pressed),
                paletteColor(R.color.scf_light_on_primary, R.color.scf_dark_on_primary, R.color.scf_oled_on_primary));
    }

    private void stylePrimaryButton(Button button, int fill, int stroke, int ink, int fallback) {
        // The primary variant is applied first, then NexusDesignSystem.polishButton with its
        // primary flag set.
        SkazkaButton.apply(button, ThemePreferences.palette(this), SkazkaButton.Variant.PRIMARY);
        NexusDesignSystem.polishButton(this, button, ThemePreferences.palette(this), true);
    }

    private void styleHomeDesignSystem(ThemePalette p) {
        View status = findViewById(R.id.homeStatusChip);
        if (status instanceof TextView) {
            NexusDesignSystem.styleChip(this, (TextView) status, p);
        }
        NexusDesignSystem.styleAvatar(this, findViewById(R.id.homeAvatarFrame), p);

        View grid = findViewById(R.id.homeModulesGrid);
        if (!(grid instanceof ViewGroup)) return;
        ViewGroup modules = (ViewGroup) grid;
        // Module buttons cycle through four accents by position. For example, the fifth button
        // (index 4) gets the first accent again, because 4 % 4 = 0.
        int[] accents = {
                getColor(R.color.nexus_accent_violet),
                getColor(R.color.nexus_accent_blue),
                getColor(R.color.nexus_accent_cyan),
                getColor(R.color.nexus_accent_green)
        };
        for (int index = 0; index < modules.getChildCount(); index++) {
            View child = modules.getChildAt(index);
            if (child instanceof Button) {
                NexusDesignSystem.styleModuleButton(
                        this,
                        (Button) child,
                        p,
                        accents[index % accents.length]);
            }
        }
    }

    private void styleProgressRecursive(View view, int progressColor, int trackColor) {
        if (view == null) return;
        if (view instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) view;
            progress.setProgressTintList(ColorStateList.valueOf(progressColor));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleProgressRecursive(group.getChildAt(i), progressColor, trackColor);
            }
        }
    }

    /**
     * Only the light resource id is compared. For example, scf_light_surface_variant returns
     * p.surfaceVariant; an id not listed here resolves the light colour itself, whatever the
     * active theme.
     */
    private int paletteColor(int light, int dark, int oled) {
        ThemePalette p = ThemePreferences.palette(this);
        if (light == R.color.scf_light_outline) return p.outline;
        if (light == R.color.scf_light_surface_variant) return p.surfaceVariant;
        if (light == R.color.scf_light_on_primary) return p.onPrimary;
        if (light == R.color.scf_light_primary_pressed) return p.primaryStrong;
        return getColor(light);
    }

    private boolean isDarkColor(int color) {
        // Channel values are weighted as they are, without linearising, and alpha is ignored. For
        // example, pure red scores 0.2126 and counts as dark, while pure green scores 0.7152 and
        // does not.
        double r = Color.red(color) / 255d;
        double g = Color.green(color) / 255d;
        double b = Color.blue(color) / 255d;
        return (0.2126d * r) + (0.7152d * g) + (0.0722d * b) < 0.5d;
    }

    private int blend(int first, int second, float ratio) {
        // The ratio is clamped to 0..1 and the result is always opaque. For example, mixing black
        // into white at 0.25 gives a channel of 255 × 0.25 = 63.75, which rounds to 64.
        float safe = Math.max(0f, Math.min(1f, ratio));
        return Color.rgb(
                Math.round(Color.red(first) * (1f - safe) + Color.red(second) * safe),
                Math.round(Color.green(first) * (1f - safe) + Color.green(second) * safe),
                Math.round(Color.blue(first) * (1f - safe) + Color.blue(second) * safe));
    }

    private void navigatePrimary(Class<? extends Activity> target) {
        if (target.isInstance(this)) return;
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new copy on top.
        startActivity(new Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, at density 2.625, 6dp is 15.75, which rounds
        // to 16px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int resolveThemeColor(int attr) {
        TypedValue value = new TypedValue();
        // An attribute that does not resolve falls back to onSurfaceSecondary.
        if (!getTheme().resolveAttribute(attr, value, true)) {
            return ThemePreferences.palette(this).onSurfaceSecondary;
        }
        // A resource reference is loaded as a colour; otherwise the attribute's inline data is the
        // colour itself.
        return value.resourceId != 0 ? getColor(value.resourceId) : value.data;
    }

    private boolean isNavigationButton(int viewId) {
        return viewId == R.id.navHome
                || viewId == R.id.navLibrary
                || viewId == R.id.navStore
                || viewId == R.id.navCards
                || viewId == R.id.navSettings;
    }

    private int navigationIcon(int viewId) {
        // Returning 0 means no icon, and addPrimaryNavButton then adds no drawable.
        if (viewId == R.id.navHome) return R.drawable.ic_nav_home;
        if (viewId == R.id.navLibrary) return R.drawable.ic_nav_library;
        if (viewId == R.id.navStore) return R.drawable.ic_nav_store;
        if (viewId == R.id.navCards) return R.drawable.ic_nav_cards;
        if (viewId == R.id.navSettings) return R.drawable.ic_nav_profile;
        return 0;
    }

    private void applyResponsiveContent() {
        // Layouts without responsive_content keep their own widths.
        View content = findViewById(R.id.responsive_content);
        if (content == null) return;
        Configuration cfg = getResources().getConfiguration();
        boolean tablet = cfg.smallestScreenWidthDp >= 600;
        boolean landscape = cfg.screenWidthDp > cfg.screenHeightDp;
        // Phones in portrait fill the width. Phones in landscape are capped at 680dp, tablets at
        // 720dp in portrait and 840dp in landscape.
        int maxWidthDp = tablet ? (landscape ? 840 : 720) : (landscape ? 680 : 0);
        int horizontalPaddingDp = tablet ? 68 * 3 : 32;
        // The space left after the side padding (204dp on tablets, 32dp on phones) never counts as
        // less than 320dp. For example, a 1280dp-wide tablet in landscape has 1076dp available, so
        // it gets 840dp. A 480dp-wide phone in landscape has 448dp available, so it gets 448dp.
        int availableDp = Math.max(320, cfg.screenWidthDp - horizontalPaddingDp);
        ViewGroup.LayoutParams raw = content.getLayoutParams();
        if (maxWidthDp == 0) {
            raw.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            raw.width = Math.round(Math.max(320, Math.min(maxWidthDp, availableDp))
                    * getResources().getDisplayMetrics().density);
        }
        // In a FrameLayout parent the capped column is centred horizontally and pinned to the top.
        if (raw instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) raw).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }
        content.setLayoutParams(raw);
    }


    private void applyInitialScrollPosition() {
        // Restored screens only schedule restore attempts; they never lock to the top.
        if (restoreUiState) {
            scheduleRestoredScrollPosition();
            return;
        }
        // Locks to the top once now and once after the next frame; the delayed locks come later
        // from onWindowFocusChanged.
        forceFreshTop(false);
        recordUiState("open");
    }

    /** Reapplies a pending saved scroll position after a later layout pass and ends the restore. */
    protected final void restoreResponsiveScrollPositionIfPending() {
        ScrollView scrollRoot = rootScrollView();
        // Posts a final attempt. If the range is still 0 when it runs, the attempt returns early
        // and the restore stays pending.
        if (scrollRoot != null && pendingScrollRestore) {
            scrollRoot.post(() -> applyRestoredScrollPosition(scrollRoot, true));
        }
    }

    private void scheduleRestoredScrollPosition() {
        ScrollView scrollRoot = rootScrollView();
        if (scrollRoot == null || !pendingScrollRestore) {
            return;
        }
        // Each attempt measures the range again when it runs, so content that grows after loading
        // still gets a proportional offset. The attempts run at 350, 1500, 4000 and 7000ms, and
        // any of them stops once explicit input clears the flag.
        scrollRoot.postDelayed(() -> applyRestoredScrollPosition(scrollRoot, false), 350L);
        scrollRoot.postDelayed(() -> applyRestoredScrollPosition(scrollRoot, false), 1500L);
        scrollRoot.postDelayed(() -> applyRestoredScrollPosition(scrollRoot, false), 4000L);
        // The last attempt is final and ends the pending restore.
        scrollRoot.postDelayed(() -> applyRestoredScrollPosition(scrollRoot, true), 7000L);
    }

    private void applyRestoredScrollPosition(ScrollView scrollRoot, boolean finalAttempt) {
        if (!pendingScrollRestore || scrollRoot == null) {
            return;
        }
        int range = scrollRange(scrollRoot);
        // A range of 0 means nothing is laid out yet or the content fits; the attempt is skipped,
        // and on the final attempt the flag stays set.
        if (range <= 0) {
            return;
        }
        int savedY = pendingRestoredScrollY;
        int savedRange = pendingRestoredScrollRange;
        int targetY = savedY;
        // The saved offset is scaled by the change in range. For example, 600 of a saved range of
        // 1200 is a ratio of 0.5; with a current range of 2000 the target is 1000. Without a saved
        // range the raw offset is used, clamped to 0..range.
        if (savedRange > 0) {
            float ratio = Math.max(0f, Math.min(1f, savedY / (float) savedRange));
            targetY = Math.round(range * ratio);
        }
        scrollRoot.scrollTo(0, Math.max(0, Math.min(targetY, range)));
        recordUiState(finalAttempt ? "scroll_restore_final" : "scroll_restore_retry");
        if (finalAttempt) {
            pendingScrollRestore = false;
        }
    }

    private void forceFreshTop(boolean allowDelayedReapply) {
        if (!pendingFreshTop) {
            return;
        }
        // responsive_content serves as a focus sink, so no field keeps focus (which would scroll
        // to the field or bring up the keyboard).
        View focusGuard = findViewById(R.id.responsive_content);
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor == null || decor.getChildCount() == 0) {
            return;
        }
        View scrollRoot = decor.getChildAt(0);
        if (!(scrollRoot instanceof ScrollView)) {
            return;
        }
        ScrollView ownedScrollRoot = (ScrollView) scrollRoot;

        View current = getCurrentFocus();
        // Focus is cleared from anything else before the guard takes it.
        if (current != null && current != focusGuard) {
            current.clearFocus();
        }
        // FOCUS_BEFORE_DESCENDANTS lets the container take focus itself rather than pass it on to
        // a child field.
        if (focusGuard instanceof ViewGroup) {
            ((ViewGroup) focusGuard).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        if (focusGuard != null) {
            focusGuard.setFocusableInTouchMode(true);
            focusGuard.requestFocus();
        }
        hideFreshIme(scrollRoot);
        ownedScrollRoot.scrollTo(0, 0);
        // Repeated after the next frame, because layout or restored focus can move the scroll
        // after this call. Every delayed step checks pendingFreshTop first, so a touch in between
        // cancels the steps still queued.
        ownedScrollRoot.post(() -> {
            if (!pendingFreshTop) return;
            if (focusGuard != null) focusGuard.requestFocus();
            hideFreshIme(scrollRoot);
            ownedScrollRoot.scrollTo(0, 0);
            recordUiState("top_lock_post");
        });
        // The 120ms and 600ms locks repeat the work; the 900ms lock is the last and clears
        // pendingFreshTop. Without delayed reapply the flag stays true until window focus or
        // explicit input.
        if (allowDelayedReapply) {
            ownedScrollRoot.postDelayed(() -> {
                if (!pendingFreshTop) return;
                if (focusGuard != null) focusGuard.requestFocus();
                hideFreshIme(scrollRoot);
                ownedScrollRoot.scrollTo(0, 0);
                recordUiState("top_lock_120ms");
            }, 120L);
            ownedScrollRoot.postDelayed(() -> {
                if (!pendingFreshTop) return;
                if (focusGuard != null) focusGuard.requestFocus();
                hideFreshIme(scrollRoot);
                ownedScrollRoot.scrollTo(0, 0);
                recordUiState("top_lock_600ms");
            }, 600L);
            ownedScrollRoot.postDelayed(() -> {
                if (!pendingFreshTop) return;
                if (focusGuard != null) focusGuard.requestFocus();
                hideFreshIme(scrollRoot);
                ownedScrollRoot.scrollTo(0, 0);
                pendingFreshTop = false;
                recordUiState("top_lock_final");
            }, 900L);
        }
    }

    private void hideFreshIme(View anchor) {
        if (anchor == null) return;
        // Two routes are used: the insets controller, and InputMethodManager, which needs a window
        // token and so is skipped before the view is attached.
        WindowInsetsController controller = anchor.getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.ime());
        }
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null && anchor.getWindowToken() != null) {
            manager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
    }

    /**
     * Called from the key, touch and accessibility paths. Once the three flags are cleared, every
     * queued lock, restore attempt and keyboard hide returns early when it runs.
     */
    private void acceptExplicitInput() {
        // After explicit user input every automatic scroll/focus reset path stays disabled.
        pendingFreshTop = false;
        pendingScrollRestore = false;
        suppressAutomaticImeUntilTouch = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count. Printing keys, Tab, Enter, Space and D-pad keys count as
        // input; Back, volume and other keys do not.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (event.isPrintingKey()
                    || code == KeyEvent.KEYCODE_TAB
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || code == KeyEvent.KEYCODE_SPACE
                    || code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_DPAD_UP
                    || code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                acceptExplicitInput();
            }
        }
        // The event is always passed on, whether or not it counted.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any finger-down anywhere counts as input, including on the navigation bar.
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            acceptExplicitInput();
        }
        return super.dispatchTouchEvent(event);
    }

    private void installExplicitInputHandling(View view) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // Accessibility actions on input fields count as explicit user input; everything else
            // is forwarded to the field's previous delegate.
            View.AccessibilityDelegate existingDelegate = edit.getAccessibilityDelegate();
            // A field without a delegate gets a plain View.AccessibilityDelegate, so the wrapper
            // always has something to forward to.
            View.AccessibilityDelegate delegate = existingDelegate != null
                    ? existingDelegate
                    : new View.AccessibilityDelegate();
            // Every delegate method forwards to the previous delegate, so earlier accessibility
            // behaviour is kept; only performAccessibilityAction also records input. Fields added
            // after setContentView are not wrapped.
            edit.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // Click, focus, accessibility focus and set-text actions count as explicit
                    // input before the action is passed on.
                    if (action == AccessibilityNodeInfo.ACTION_CLICK
                            || action == AccessibilityNodeInfo.ACTION_FOCUS
                            || action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                            || action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                        acceptExplicitInput();
                    }
                    return delegate.performAccessibilityAction(host, action, args);
                }

                @Override
                public void sendAccessibilityEvent(View host, int eventType) {
                    delegate.sendAccessibilityEvent(host, eventType);
                }

                @Override
                public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
                    delegate.sendAccessibilityEventUnchecked(host, event);
                }

                @Override
                public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    return delegate.dispatchPopulateAccessibilityEvent(host, event);
                }

                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    delegate.onPopulateAccessibilityEvent(host, event);
                }

                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    delegate.onInitializeAccessibilityEvent(host, event);
                }

                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    delegate.onInitializeAccessibilityNodeInfo(host, info);
                }

                @Override
                public boolean onRequestSendAccessibilityEvent(
                        ViewGroup host,
                        View child,
                        AccessibilityEvent event) {
                    return delegate.onRequestSendAccessibilityEvent(host, child, event);
                }

                @Override
                public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
                    return delegate.getAccessibilityNodeProvider(host);
                }

                @Override
                public void addExtraDataToAccessibilityNodeInfo(
                        View host,
                        AccessibilityNodeInfo info,
                        String extraDataKey,
                        Bundle arguments) {
                    delegate.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                // Covers every EditText under the content frame at the time setContentView runs.
                installExplicitInputHandling(group.getChildAt(index));
            }
        }
    }

    private void recordUiState(String phase) {
        ViewGroup decor = findViewById(android.R.id.content);
        View scrollRoot = decor != null && decor.getChildCount() > 0 ? decor.getChildAt(0) : null;
        // The scroll offset is 0 when the root is not a ScrollView.
        int scrollY = scrollRoot instanceof ScrollView ? scrollRoot.getScrollY() : 0;
        String focus = "none";
        View current = getCurrentFocus();
        if (current != null) {
            int id = current.getId();
            if (id != View.NO_ID) {
                try {
                    // getResourceEntryName throws for ids that are not resources (for example ids
                    // generated in code), so the class name is used instead.
                    focus = getResources().getResourceEntryName(id);
                } catch (Exception ignored) {
                    focus = current.getClass().getSimpleName();
                }
            } else {
                focus = current.getClass().getSimpleName();
            }
        }
        WindowInsets windowInsets = scrollRoot == null
                ? null
                : scrollRoot.getRootWindowInsets();
        // The keyboard counts as visible only when the root has insets and they report the
        // keyboard shown.
        boolean imeVisible = windowInsets != null
                && windowInsets.isVisible(WindowInsets.Type.ime());
        // The phase label says which step produced this state, along with the scroll, focus and
        // bar positions.
        Observability.uiScreenState(
                this,
                getClass().getSimpleName(),
                phase,
                scrollY,
                focus,
                imeVisible,
                pendingFreshTop,
                contentTopY(),
                actionBarBottomY(),
                lastTopBarClearance);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Work is done only when the window gains focus.
        if (hasFocus) {
            if (insetRoot != null) {
                // Reapply root padding and navigation safe area once the window has focus.
                applyInsetPadding(insetRoot);
                // Insets may have changed while the window was unfocused, so padding and bar
                // spacing are applied again from the current root insets.
                WindowInsets insets = insetRoot.getRootWindowInsets();
                if (insets != null) {
                    applyPrimaryNavigationSafeArea(insets);
                }
            }
            recordUiState("window_focus");
            // A fresh screen gets its full top-lock sequence here, including the delayed steps.
            if (pendingFreshTop) {
                forceFreshTop(true);
            }
        }
    }

    /**
     * Pads the content root for the status bar, navigation bars and display cutouts and keeps the
     * primary navigation clear of them.
     */
    private void applySystemBarInsets() {
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor == null || decor.getChildCount() == 0) {
            return;
        }
        View root = decor.getChildAt(0);
        insetRoot = root;
        // Base padding is captured once; the listener always adds insets to these values.
        insetBaseLeft = root.getPaddingLeft();
        insetBaseTop = root.getPaddingTop();
        insetBaseRight = root.getPaddingRight();
        insetBaseBottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Sides and bottom clear the navigation bars and cutouts; the top clears the status
            // bar and cutouts.
            Insets system = insets.getInsets(
                    WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            Insets status = insets.getInsets(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
            insetNavLeft = system.left;
            insetNavRight = system.right;
            insetNavBottom = system.bottom;
            insetStatusTop = status.top;
            if (suppressAutomaticImeUntilTouch
                    && insets.isVisible(WindowInsets.Type.ime())) {
                // The keyboard appeared before any user input: move focus to the content and hide it.
                view.post(() -> {
                    if (!suppressAutomaticImeUntilTouch) return;
                    View content = findViewById(R.id.responsive_content);
                    View current = getCurrentFocus();
                    if (current != null && current != content) {
                        current.clearFocus();
                    }
                    if (content != null) {
                        content.requestFocus();
                    }
                    hideFreshIme(view);
                });
            }
            // Applied now and again after the next frame, because window positions and the action
            // bar height may only settle after layout.
            applyInsetPadding(view);
            applyPrimaryNavigationSafeArea(insets);
            view.post(() -> {
                applyInsetPadding(view);
                applyPrimaryNavigationSafeArea(insets);
            });
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requests an inset dispatch, and posts one padding pass for the case where the listener
        // has not run yet (all inset fields are still 0 then).
        root.requestApplyInsets();
        root.post(() -> applyInsetPadding(root));
    }

    /**
     * Pads the primary navigation for navigation bars and cutouts; retries with the same insets
     * once the navigation has been laid out.
     */
    private void applyPrimaryNavigationSafeArea(WindowInsets insets) {
        if (primaryNavigation == null || insets == null) return;
        // Phone navigation is hidden while the keyboard is visible; the tablet sidebar stays.
        boolean hideForEditor = !primaryNavigationTablet
                && insets.isVisible(WindowInsets.Type.ime());
        // Phone bar visibility follows the keyboard each time new insets arrive.
        primaryNavigation.setVisibility(hideForEditor ? View.GONE : View.VISIBLE);
        Insets safe = insets.getInsets(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        View window = getWindow().getDecorView();
        // Retries on the next frame until the window has a height and, unless the bar is hidden
        // for the keyboard, the bar has one too; the same insets object is reused.
        if (window.getHeight() <= 0 || (!hideForEditor && primaryNavigation.getHeight() <= 0)) {
            primaryNavigation.post(() -> applyPrimaryNavigationSafeArea(insets));
            return;
        }
        int[] location = new int[2];
        primaryNavigation.getLocationInWindow(location);
        // The bar's bottom edge in window coordinates, the window height and the bottom inset are
        // passed to UiGeometry.bottomSystemOverlap to get the padding the bar needs.
        int bottomOverlap = UiGeometry.bottomSystemOverlap(
                location[1] + primaryNavigation.getHeight(),
                window.getHeight(),
                safe.bottom);
        primaryNavSystemOverlap = bottomOverlap;
        // The sidebar takes the left inset; the phone bar takes the right inset; both grow their
        // bottom padding by the overlap.
        primaryNavigation.setPadding(
                primaryNavBasePadLeft + (primaryNavigationTablet ? safe.left : 0),
                primaryNavBasePadTop,
                primaryNavBasePadRight + (primaryNavigationTablet ? 0 : safe.right),
                primaryNavBasePadBottom + bottomOverlap);
        if (!primaryNavigationTablet) {
            // For example, a 168px bar with a 63px overlap becomes 231px high.
            int height = primaryNavBaseHeight + bottomOverlap;
            ViewGroup.LayoutParams raw = primaryNavigation.getLayoutParams();
            if (raw != null && raw.height != height) {
                raw.height = height;
                primaryNavigation.setLayoutParams(raw);
            }
            if (primaryContentRoot != null) {
                ViewGroup.LayoutParams contentRaw = primaryContentRoot.getLayoutParams();
                if (contentRaw instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams contentParams =
                            (FrameLayout.LayoutParams) contentRaw;
                    int desiredMargin = hideForEditor
                            // With the keyboard up, the content only clears the keyboard.
                            ? primaryContentBaseBottomMargin + imeContentOverlap(insets)
                            : primaryContentBaseBottomMargin + height;
                    // Layout params are set only when the margin changes, so repeated inset passes
                    // do not request layout each time.
                    if (contentParams.bottomMargin != desiredMargin) {
                        contentParams.bottomMargin = desiredMargin;
                        primaryContentRoot.setLayoutParams(contentParams);
                    }
                }
            }
        }
    }

    private void applyInsetPadding(View root) {
        int[] location = new int[2];
        root.getLocationInWindow(location);
        // Only the part of the status inset above the root's top counts. A root at y 0 under an
        // 84px status bar gets 84; a root already at y 84 or lower gets 0.
        int insetOverlap = Math.max(0, insetStatusTop - location[1]);
        int windowInsetTop = Math.min(insetStatusTop, insetOverlap);
        // Top padding clears the status bar/cutout or a visible native action bar, whichever is larger.
        int actionBarGap = actionBarOverlap(root);
        // For example, an action bar overlap of 147 and a status overlap of 84 give 147.
        int topInset = Math.max(actionBarGap, windowInsetTop);
        lastTopBarClearance = topInset;
        // Base plus current insets, so calling this again never adds padding twice.
        root.setPadding(
                insetBaseLeft + insetNavLeft,
                insetBaseTop + topInset,
                insetBaseRight + insetNavRight,
                insetBaseBottom + (primaryNavigation != null && !primaryNavigationTablet
                        ? 0
                        : insetNavBottom));
        WindowInsets current = root.getRootWindowInsets();
        View focused = getCurrentFocus();
        if (current != null
                && current.isVisible(WindowInsets.Type.ime())
                && focused instanceof EditText) {
            // Keep the focused field visible above the keyboard.
            focused.post(() -> {
                // The field may lose focus before the post runs, so focus is checked again.
                if (focused.hasFocus()) {
                    Rect area = new Rect(
                            0,
                            0,
                            focused.getWidth(),
                            focused.getHeight());
                    focused.requestRectangleOnScreen(area, false);
                }
            });
        }
    }

    private int imeContentOverlap(WindowInsets insets) {
        int windowHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
        // The keyboard's top edge is the window height minus the keyboard inset. For example, 2400
        // − 900 = 1500; a content frame ending at 2400 then overlaps by 900.
        int keyboardTop = windowHeight
                - insets.getInsets(WindowInsets.Type.ime()).bottom;
        View content = findViewById(android.R.id.content);
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return Math.max(0, location[1] + content.getHeight() - keyboardTop);
    }

    /** Returns how far a visible native action bar overlaps the given root. */
    private int actionBarOverlap(View root) {
        // The framework action bar id is looked up by name at runtime; 0 means this platform has
        // no such id.
        int id = getResources().getIdentifier("action_bar_container", "id", "android");
        if (id == 0) return 0;
        View actionBar = findViewById(id);
        // A hidden or not-yet-measured action bar, or a root with no height, counts as no overlap.
        if (actionBar == null || actionBar.getVisibility() != View.VISIBLE
                || actionBar.getHeight() <= 0
                || root.getHeight() <= 0) {
            return 0;
        }
        int[] rootLocation = new int[2];
        int[] actionLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        actionBar.getLocationInWindow(actionLocation);
        int actionBottom = actionLocation[1] + actionBar.getHeight();
        // For example, an action bar ending at y 231 over a root starting at y 84 overlaps by 147;
        // a root starting below the action bar gives 0.
        return Math.max(0, actionBottom - rootLocation[1]);
    }

    private int actionBarBottomY() {
        // Unlike actionBarOverlap, this does not require a measured height; the value is only
        // reported by recordUiState.
        int id = getResources().getIdentifier("action_bar_container", "id", "android");
        if (id == 0) return 0;
        View actionBar = findViewById(id);
        if (actionBar == null || actionBar.getVisibility() != View.VISIBLE) return 0;
        int[] location = new int[2];
        actionBar.getLocationInWindow(location);
        return location[1] + actionBar.getHeight();
    }

    private int contentTopY() {
        View content = findViewById(R.id.responsive_content);
        // Layouts without responsive_content report 0.
        if (content == null) return 0;
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return location[1];
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreate when the theme or language changed since this activity was created.
        String currentTheme = ThemePreferences.mode(this);
        String currentLanguage = LanguagePreferences.language(this);
        // A null value means onCreate never recorded it; then no comparison is made for that
        // value.
        if ((appliedThemeMode != null && !appliedThemeMode.equals(currentTheme))
                || (appliedLanguage != null && !appliedLanguage.equals(currentLanguage))) {
            // recreate rebuilds the activity, and the new instance applies the current theme and
            // language; screen-awake is skipped for this instance.
            recreate();
            return;
        }
        // Reapplied on each resume, so a change to the keep-screen-on setting takes effect when
        // the user returns.
        applyScreenAwake();
    }

    @Override
    protected void onPause() {
        if (windowScreenAwake != null) {
            // The screen is released while the activity is not in the foreground; onResume applies
            // the setting again.
            windowScreenAwake.setAwake(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (windowScreenAwake != null) {
            // Closed only if onResume ever created it.
            windowScreenAwake.close();
        }
        super.onDestroy();
    }

    protected final void applyScreenAwake() {
        // The setting is read on every call; with no store, or the setting off, the mode is READY,
        // otherwise ON_INFINITE.
        ScreenAwakeState mode = screenSettings == null || !screenSettings.keepScreenOn()
                ? ScreenAwakeState.READY
                : ScreenAwakeState.ON_INFINITE;
        if (windowScreenAwake == null) {
            // Created once per activity and bound to this activity's window.
            windowScreenAwake = new WindowScreenAwakeController(getWindow());
        }
        // Whether ScreenAwakeStateMachine counts the mode as running decides if the window stays
        // awake.
        windowScreenAwake.setAwake(ScreenAwakeStateMachine.isRunning(mode));
    }
}
