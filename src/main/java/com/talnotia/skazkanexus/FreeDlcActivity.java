/*
 * Shows the DLC entries of one base app id, or of the whole library when the id is 0, and lets the
 * user pick eligible entries to add, start a scan, retry or recheck entries, and turn a per-owner
 * notification setting on or off. requestFrame opens a view token with the controller and hands
 * prepare to the private worker, which builds an immutable Frame. The UI callback installs that
 * Frame only if the token, generation, scope and filter still match, then render pages its rows 50
 * at a time into rowsWindow. frame, selected, generation and viewRevision are shared across these
 * steps, and retireFrame advances generation and clears them so that late results are dropped.
 * onResume starts listening and reading, and onStop retires the frame and cancels work unless the
 * configuration is changing.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.core.SessionAuthPolicy;
import com.talnotia.skazkanexus.dlc.FreeDlcController;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.AccountMutationRequest;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FreeDlcActivity extends BaseActivity {
    /**
     * Intent extra with the base app id. It is read only when there is no saved state, and it
     * defaults to 0, which selects the whole library.
     */
    public static final String EXTRA_BASE_APP_ID = "base_app_id";
    private FreeDlcController controller;
    private NexusMediaClient media;
    private NexusPrivateUiWork<FreeDlcActivity> privateWork;
    private AppMutationWork<FreeDlcActivity> notificationWork;
    private Button previous;
    private CheckBox notify;
    private Button states;
    private CatalogWindow rowsWindow;
    /**
     * App ids the user has checked. render trims them to frame.eligible, and they are cleared
     * whenever a frame is retired or the displayed binding changes.
     */
    private final Set<Integer> selected = new HashSet<>();
    /**
     * Owner and epoch of the last installed frame, or of the saved instance. They decide whether a
     * restored selection still belongs to the first frame read after recreation.
     */
    private String restoredOwner = "";
    private long restoredEpoch = -1L;
    /**
     * Exclusive end of the visible page. The page covers rows [visibleLimit-50, visibleLimit), and
     * the buttons move it in steps of 50 with 50 as the floor.
     */
    private int visibleLimit = 50;
    private boolean showAll;
    private boolean resumed;
    /**
     * A single Runnable instance, so that the object passed to controller.listen is the same one
     * later passed to unlisten.
     */
    private final Runnable refresh = this::requestFrame;
    private Frame frame;
    /**
     * reading is true while a prepare call is in flight, and readAgain records requests that
     * arrive meanwhile so they become one follow-up read.
     */
    private boolean reading;
    private boolean readAgain;
    /**
     * When true, clearFrame shows the sync-failed text and enables the scan button as a retry.
     */
    private boolean readFailed;
    /**
     * Set when a scan was asked for before a ready frame existed. The read callback then starts
     * the scan once the frame is ready and idle.
     */
    private boolean scanAfterRead;
    /**
     * System.nanoTime deadline for the pending scan, taken from
     * AccountMutationRequest.admissionDeadline. 0 means none, and it is compared by subtraction so
     * nanoTime wraparound is handled.
     */
    private long scanDeadlineNanos;
    /**
     * Token from controller.beginView for the newest read. Results carrying any other token are
     * ignored.
     */
    private long viewRevision;
    /**
     * True while code sets the notify checkbox, so its listener does not treat that change as a
     * user toggle.
     */
    private boolean bindingNotify;
    private boolean notifyBusy;
    /**
     * SessionBoundary epoch taken at resume and at retire. scan only defers a scan while
     * SessionBoundary.current still accepts it.
     */
    private long displayEpoch;
    private AlertDialog confirmation;
    private int baseAppId;
    /**
     * Incremented by retireFrame. A read that finishes under an older generation is dropped or
     * repeated.
     */
    private int generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setContentView(R.layout.activity_free_dlc); media=new NexusMediaClient(this); controller=FreeDlcController.get(getApplicationContext());
        privateWork=new NexusPrivateUiWork<>(this); notificationWork=new AppMutationWork<>(this);
        if(getActionBar()!=null) getActionBar().hide();
        // Saved state wins over the intent, and Math.max turns a negative id into 0, the library
        // scope.
        baseAppId=Math.max(0,state==null?getIntent().getIntExtra(EXTRA_BASE_APP_ID,0):state.getInt("baseAppId",0));
        // Restores the selection, paging and filter, and keeps visibleLimit at 50 or more. The
        // saved owner and epoch are only remembered here; the first read decides whether the
        // selection survives.
        if(state!=null){for(int id:state.getIntArray("selected")==null?new int[0]:state.getIntArray("selected"))selected.add(id); restoredOwner=state.getString("selectionOwner",""); restoredEpoch=state.getLong("selectionEpoch",-1L); visibleLimit=Math.max(50,state.getInt("visibleLimit",50)); showAll=state.getBoolean("showAll",false);}
        findViewById(R.id.freeDlcBack).setOnClickListener(v->finish());
        // Switches to the whole library only when the frame is ready and idle. Retiring the frame
        // first means a late result for the old base id cannot be shown.
        findViewById(R.id.freeDlcLibraryScope).setOnClickListener(v->{if(ready()&&!frame.state.busy()){baseAppId=0;visibleLimit=50;selected.clear();retireFrame();requestFrame();}});
        findViewById(R.id.freeDlcScan).setOnClickListener(v->scan()); findViewById(R.id.freeDlcAdd).setOnClickListener(v->confirmSelected());
        // A pending deferred scan is dropped first. If the frame is the unbound settling one, the
        // screen goes to the retry state instead of calling cancel. Otherwise the controller
        // cancels work for the frame's expected session.
        findViewById(R.id.freeDlcCancel).setOnClickListener(v->{if(scanAfterRead){scanAfterRead=false;scanDeadlineNanos=0;if(frame!=null&&!frame.bound){readFailed=true;frame=null;selected.clear();clearFrame();return;}} if(ready())controller.cancel(frame.binding.expected);});
        // Works as a toggle: with a non-empty selection, for example 2 ids, it clears; with none
        // it selects every eligible id.
        findViewById(R.id.freeDlcSelectAll).setOnClickListener(v->{if(ready()&&!frame.state.busy()){boolean clear=!selected.isEmpty(); if(clear)selected.clear(); else selected.addAll(frame.eligible); render();}});
        // Advances a page only when rows exist beyond the current limit, e.g. 50 < 73.
        findViewById(R.id.freeDlcMore).setOnClickListener(v->{if(frame!=null&&visibleLimit<frame.rows.size()){visibleLimit+=50;render();}});
        LinearLayout content=findViewById(R.id.responsive_content);
        notify=new CheckBox(this); notify.setText(R.string.dlc_new_notifications); notify.setEnabled(false); content.addView(notify);
        notify.setOnCheckedChangeListener((b,checked)->{if(!bindingNotify)changeNotification(checked);});
        LinearLayout rows=findViewById(R.id.freeDlcRows); LinearLayout parent=(LinearLayout)rows.getParent();
        states=new Button(this); states.setAllCaps(false); states.setText(R.string.dlc_all_states); states.setMinHeight(ExperienceViews.dp(this,48));
        // Needs a new read, not just render, because prepare filters rows by showAll.
        states.setOnClickListener(v->{showAll=!showAll;visibleLimit=50;requestFrame();});
        // Both buttons are inserted at the index of rows, so the order becomes states, previous,
        // rows.
        parent.addView(states,parent.indexOfChild(rows));
        previous=new Button(this); previous.setAllCaps(false); previous.setText(R.string.dlc_previous); previous.setMinHeight(ExperienceViews.dp(this,48));
        previous.setOnClickListener(v->{if(visibleLimit>50){visibleLimit-=50;render();}});
        parent.addView(previous,parent.indexOfChild(rows));
        rowsWindow=new CatalogWindow(rows,media,160);
        // Starts in the disabled loading state until the first frame arrives.
        clearFrame();
    }

    @Override protected void onResume() {
        // Refreshing displayEpoch here lets a scan tapped after resume be deferred under the
        // current session.
        super.onResume(); resumed=true; displayEpoch=SessionBoundary.epoch();
        // When privateWork resumes, the old frame is always retired and a new read follows only if
        // reset is true. The requestFrame call after it returns early while a read is already
        // running.
        controller.listen(refresh); privateWork.resume((activity,reset)->{activity.retireFrame();if(reset)activity.requestFrame();}); requestFrame();
    }

    @Override protected void onPause() { controller.unlisten(refresh); super.onPause(); }

    @Override protected void onStop() {
        // Cancels only on a real stop. During a configuration change the running operation keeps
        // going for the recreated screen.
        resumed=false; controller.retireView(viewRevision); Set<Integer> kept=new HashSet<>(selected);
        if(frame!=null&&!isChangingConfigurations())controller.cancel(frame.binding.expected);
        controller.unlisten(refresh); retireFrame(); selected.addAll(kept); privateWork.stop(); notificationWork.detach(); super.onStop();
    }

    @Override protected void onDestroy() { dismissConfirmation(); if(privateWork!=null)privateWork.close(); if(notificationWork!=null)notificationWork.close(); if(rowsWindow!=null)rowsWindow.close(); if(media!=null)media.releaseAll(); super.onDestroy(); }

    /**
     * Saves the owner and epoch of the current or last installed frame with the selection, so the
     * next instance keeps the selection only for the same binding.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("baseAppId",baseAppId); state.putInt("visibleLimit",visibleLimit); state.putBoolean("showAll",showAll);
        state.putIntArray("selected",selected.stream().mapToInt(Integer::intValue).toArray());
        state.putString("selectionOwner",frame!=null?frame.binding.owner:restoredOwner); state.putLong("selectionEpoch",frame!=null?frame.binding.epoch:restoredEpoch);
        super.onSaveInstanceState(state);
    }

    /**
     * A frame can be acted on only while the screen is resumed and the frame is bound, signed in,
     * visible, and still in the controller's scope for this owner and baseAppId.
     */
    private boolean ready(){return resumed&&frame!=null&&frame.bound&&frame.signedIn&&frame.binding.visible()&&controller.matchesScope(frame.binding.owner,baseAppId);}
    /**
     * Checks that the binding is the same object as the current frame's. Dialog buttons and row
     * listeners use this to ignore actions begun on an older frame.
     */
    private boolean current(NexusPrivateUiWork.Binding b){return ready()&&frame.binding==b;}

    /**
     * Invalidates everything tied to the current frame. Advancing generation makes in-flight reads
     * discard themselves, and detaching notificationWork stops callbacks for an old binding.
     */
    private void retireFrame() { controller.retireView(viewRevision); generation++; scanAfterRead=false; readAgain=false; reading=false; scanDeadlineNanos=0; displayEpoch=SessionBoundary.epoch(); frame=null; selected.clear(); notifyBusy=false; notificationWork.detach(); clearFrame(); }

    /**
     * Resets every control to a disabled state. Scope text falls back to "AppID n", and the scan
     * button is enabled only as a retry after a failed read.
     */
    private void clearFrame() {
        dismissConfirmation(); if(rowsWindow!=null)rowsWindow.clear(); if(media!=null)media.releaseAll();
        for(int id:new int[]{R.id.freeDlcAdd,R.id.freeDlcSelectAll,R.id.freeDlcLibraryScope})findViewById(id).setEnabled(false);
        findViewById(R.id.freeDlcCancel).setVisibility(View.GONE); findViewById(R.id.freeDlcMore).setVisibility(View.GONE); previous.setVisibility(View.GONE); states.setEnabled(false);
        notify.setEnabled(false); bindingNotify=true; notify.setChecked(false); bindingNotify=false;
        ((TextView)findViewById(R.id.freeDlcScope)).setText(baseAppId>0?getString(R.string.dlc_scope_game,"AppID "+baseAppId):getString(R.string.dlc_scope_library));
        ((TextView)findViewById(R.id.freeDlcStatus)).setText(readFailed?R.string.common_sync_failed:R.string.collection_loading);
        ((Button)findViewById(R.id.freeDlcScan)).setText(readFailed?R.string.store_offer_retry:baseAppId>0?R.string.dlc_scan_game:R.string.free_dlc_scan); findViewById(R.id.freeDlcScan).setEnabled(readFailed);
    }

    /**
     * Only one read runs at a time, and requests during it set readAgain. Scope, generation,
     * filter and token are captured now so the callback can detect any change since.
     */
    private void requestFrame() {
        if(!resumed||isFinishing()||isDestroyed())return;
        if(reading){readAgain=true;return;}
        // stable holds the previous frame's binding, or null. It is passed to prepare as its
        // second binding, while the worker's fresh binding is passed first.
        reading=true; readAgain=false; int request=baseAppId; int read=generation; boolean all=showAll; String requestName=getIntent().getStringExtra("base_app_name"); FreeDlcController current=controller; NexusPrivateUiWork.Binding stable=frame==null?null:frame.binding; long token=current.beginView(); viewRevision=token;
        // submit returning false, or the failure callback running for the current generation and
        // token, both lead to the same outcome: retry state, no frame, empty selection.
        if(!privateWork.submit(binding->prepare(binding,stable,current,request,all,requestName,token),(activity,loaded)->{
            // A superseded or controller-retired token is ignored. reading is cleared only if this
            // token is still the newest.
            if(activity.viewRevision!=token||!current.currentView(token)){if(activity.viewRevision==token)activity.reading=false;return;}
            // If the screen paused, was retired, or its scope or filter changed during the read,
            // the result is thrown away and read again.
            if(!activity.resumed||read!=activity.generation||request!=activity.baseAppId||all!=activity.showAll){activity.reading=false;activity.requestFrame();return;}
            // A frame not on the same display means the previous binding failed its check, so
            // dialogs, deferred scans and the selection are dropped. A first frame after restore
            // keeps the selection only when owner and epoch match the saved ones.
            activity.reading=false; activity.readFailed=false; if(!loaded.sameDisplay){activity.dismissConfirmation();activity.scanAfterRead=false;activity.scanDeadlineNanos=0;} if(!loaded.sameDisplay||(activity.frame==null&&(!activity.restoredOwner.equals(loaded.binding.owner)||activity.restoredEpoch!=loaded.binding.epoch)))activity.selected.clear(); activity.restoredOwner=loaded.binding.owner; activity.restoredEpoch=loaded.binding.epoch; activity.frame=loaded;
            // An unbound busy frame is the settling placeholder. It is shown only while a deferred
            // scan waits within its deadline; otherwise the read counts as failed.
            if(!loaded.bound&&loaded.state.busy()){if(activity.scanAfterRead&&loaded.sameDisplay&&activity.scanDeadlineNanos>0&&activity.scanDeadlineNanos-System.nanoTime()>0){activity.applyPalette(loaded.palette);activity.render();}else{activity.scanAfterRead=false;activity.scanDeadlineNanos=0;activity.readFailed=true;activity.selected.clear();activity.clearFrame();} if(activity.readAgain){activity.readAgain=false;activity.requestFrame();}return;}
            activity.applyPalette(loaded.palette); activity.render();
            // Starts the deferred scan once the frame is ready and idle, and returns before any
            // pending readAgain.
            if(activity.scanAfterRead&&activity.ready()&&!loaded.state.busy()){activity.scanAfterRead=false;activity.startScan();return;} if(activity.readAgain){activity.readAgain=false;activity.requestFrame();}
        },(activity,ignored)->{if(read!=activity.generation||activity.viewRevision!=token)return;activity.scanAfterRead=false;activity.readAgain=false;activity.reading=false;activity.scanDeadlineNanos=0;activity.readFailed=true;activity.frame=null;activity.selected.clear();activity.clearFrame();})){current.retireView(token); scanAfterRead=false; readAgain=false; reading=false; scanDeadlineNanos=0; readFailed=true; frame=null; selected.clear(); clearFrame();}
    }

    // Runs on the private worker and builds an immutable frame for the UI thread.
    private static Frame prepare(NexusPrivateUiWork.Binding stable,NexusPrivateUiWork.Binding live,FreeDlcController controller,int baseAppId,boolean showAll,String requestedName,long token) throws Exception {
        // If the worker binding fails check, an exception ends the read. With no previous frame
        // the result counts as the same display.
        stable.check(); boolean sameDisplay=live==null; NexusPrivateUiWork.Binding binding=live==null?stable:live;
        // If the previous frame's binding no longer passes check, the worker's binding is used and
        // sameDisplay becomes false.
        try{if(live!=null){live.check();sameDisplay=true;}}catch(Exception ignored){binding=stable;sameDisplay=false;}
        // Signed in requires saved tokens plus SessionAuthPolicy's approval of the stored session
        // state.
        Context app=binding.app; boolean signedIn=binding.expected.tokens!=null&&SessionAuthPolicy.canUseSavedSession(binding.expected.tokens.isUsable(),new SessionStateStore(app).state());
        ThemePalette palette=ThemePreferences.palette(app); String country=SteamRegionPreferences.resolvedCountry(app); FreeDlcController.ScopedSnapshot bound=null;
        // Only the "dlc_view_busy" IOException becomes a placeholder frame: signed in, unbound,
        // busy, message "settling", no rows. Any other exception reaches the failure callback.
        if(signedIn)try{bound=controller.bindForView(binding.owner,baseAppId,binding.expected,binding.epoch,token);}catch(IOException e){if(!"dlc_view_busy".equals(e.getMessage()))throw e;binding.check();return new Frame(binding,true,false,sameDisplay,palette,country,requestedName==null?"":requestedName,false,new FreeDlcController.ViewSnapshot(Collections.emptyList(),true,false,"settling",0,0,0,0,0L),Collections.emptyList(),Collections.emptySet(),Collections.emptyMap(),Collections.emptySet(),0,0,0,0);}
        // The snapshot is accepted only if its owner and base id match the request; otherwise an
        // idle empty snapshot is shown.
        boolean boundScope=bound!=null&&bound.owner().equals(binding.owner)&&bound.baseAppId()==baseAppId;
        FreeDlcController.ViewSnapshot state=boundScope?bound.data():new FreeDlcController.ViewSnapshot(Collections.emptyList(),false,false,"idle",0,0,0,0,0L); List<FreeDlcController.Entry> rows=new ArrayList<>(); Set<Integer> eligible=new HashSet<>(); Map<Integer,Integer> groups=new HashMap<>(); int added=0,owned=0,pending=0,unavailable=0;
        // Counts cover every entry in scope, hidden ones included. Without showAll only
        // selectable, unconfirmed and unavailable rows are kept, so an owned entry adds to owned
        // but is not listed.
        for(FreeDlcController.Entry e:state.entries()){if(baseAppId>0&&e.baseAppId!=baseAppId)continue;if(e.state.equals("added"))added++;if(e.state.equals("owned"))owned++;if(e.state.equals("unconfirmed"))pending++;if(e.state.equals("unavailable"))unavailable++;if(!showAll&&!e.selectable()&&!e.state.equals("unconfirmed")&&!e.state.equals("unavailable"))continue;rows.add(e);groups.merge(e.baseAppId,1,Integer::sum);if(e.selectable())eligible.add(e.appId);}
        // Rows sort by base id, then name ignoring case, then app id. The first app id of each
        // base run is marked as a header; for bases 10,10,20 that is the first 10 row and the 20
        // row.
        rows.sort(Comparator.comparingInt((FreeDlcController.Entry e)->e.baseAppId).thenComparing(e->e.name,String.CASE_INSENSITIVE_ORDER).thenComparingInt(e->e.appId)); Set<Integer> groupHeaders=new HashSet<>(); int previousBase=-1; for(FreeDlcController.Entry e:rows){if(e.baseAppId!=previousBase)groupHeaders.add(e.appId); previousBase=e.baseAppId;}
        // The library's game name wins over the intent name, which wins over "AppID n".
        String name=requestedName==null||requestedName.isBlank()?"AppID "+baseAppId:requestedName; if(signedIn&&baseAppId>0){LibraryGame owningGame=new LibraryStore(app).gamesById(binding.owner).get(baseAppId); if(owningGame!=null&&!owningGame.name.isBlank())name=owningGame.name;}
        // Per-owner flag in "collection-alerts". saveNotification writes the same key.
        boolean notifications=signedIn&&app.getSharedPreferences("collection-alerts",MODE_PRIVATE).getBoolean("dlc:"+binding.owner,false);
        // The final check rejects a frame built across a session change. The copies make the
        // frame's collections immutable.
        binding.check(); return new Frame(binding,signedIn,boundScope,sameDisplay,palette,country,name,notifications,state,List.copyOf(rows),Set.copyOf(eligible),Map.copyOf(groups),Set.copyOf(groupHeaders),added,owned,pending,unavailable);
    }

    /**
     * Status-bar icons turn dark when the background luminance is above 0.5.
     */
    private void applyPalette(ThemePalette palette){NexusDesignSystem.polishButton(this,findViewById(R.id.freeDlcAdd),palette,true);NexusDesignSystem.styleHero(this,findViewById(R.id.freeDlcHero),palette);NexusDesignSystem.polishButton(this,states,palette,false);NexusDesignSystem.polishButton(this,previous,palette,false);WindowInsetsController controller=getWindow().getInsetsController();if(controller!=null){int appearance=Color.luminance(palette.background)>0.5?WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS:0;controller.setSystemBarsAppearance(appearance,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);}}

    private void scan() {
        // Without a ready frame, a deferred scan is armed once under the same session. Repeated
        // taps keep the first deadline and only ask for a read.
        if(!ready()){if(resumed&&SessionBoundary.current(displayEpoch)){if(!scanAfterRead){scanAfterRead=true;scanDeadlineNanos=AccountMutationRequest.admissionDeadline();}requestFrame();}return;}
        // On a ready frame each tap gets a fresh deadline, and taps are ignored while the
        // controller is busy.
        if(frame.state.busy())return; scanDeadlineNanos=AccountMutationRequest.admissionDeadline(); startScan();
    }

    /**
     * Gives up with a toast once the deadline has passed. The selection is cleared because the
     * scan replaces the entries.
     */
    private void startScan(){long deadline=scanDeadlineNanos;scanAfterRead=false;scanDeadlineNanos=0;if(System.nanoTime()-deadline>=0){Toast.makeText(this,R.string.common_sync_failed,Toast.LENGTH_SHORT).show();return;}NexusPrivateUiWork.Binding binding=frame.binding;selected.clear();controller.scan(frame.country,baseAppId,binding.expected,deadline);requestFrame();}

    /**
     * The field is cleared before dismiss, so the dismiss listener's identity check leaves it
     * null.
     */
    private void dismissConfirmation(){AlertDialog current=confirmation;confirmation=null;if(current!=null)current.dismiss();}
    /**
     * Shows nothing for a stale binding. A newer dialog replaces an open one, and the listener
     * clears the field only if it still holds this dialog.
     */
    private void showConfirmation(AlertDialog dialog,NexusPrivateUiWork.Binding binding){if(!current(binding))return;dismissConfirmation();confirmation=dialog;dialog.setOnDismissListener(ignored->{if(confirmation==dialog)confirmation=null;});dialog.show();}
    /**
     * ids is a copy taken when the dialog opens, so later checkbox changes do not alter what is
     * added. OK checks the binding again before adding.
     */
    private void confirmSelected(){if(!ready()||frame.state.busy()||selected.isEmpty())return;NexusPrivateUiWork.Binding binding=frame.binding;Set<Integer> ids=Set.copyOf(selected);showConfirmation(new AlertDialog.Builder(this).setMessage(getString(R.string.dlc_selected_confirm,ids.size())).setPositiveButton(android.R.string.ok,(d,w)->{if(!current(binding))return;controller.addSelected(ids,binding.expected);selected.clear();requestFrame();}).setNegativeButton(android.R.string.cancel,null).create(),binding);}
    private void checkOwnership(NexusPrivateUiWork.Binding binding){if(current(binding)&&!frame.state.busy()){controller.recheck(binding.expected);requestFrame();}}
    private void confirmRetry(FreeDlcController.Entry entry,NexusPrivateUiWork.Binding binding){if(!current(binding)||frame.state.busy())return;showConfirmation(new AlertDialog.Builder(this).setMessage(entry.state.equals("unavailable")?R.string.dlc_retry_unavailable_confirm:R.string.dlc_retry_confirm).setPositiveButton(android.R.string.ok,(d,w)->{if(current(binding)){controller.retry(entry.appId,binding.expected);requestFrame();}}).setNegativeButton(android.R.string.cancel,null).create(),binding);}
    /**
     * When not ready or already saving, the checkbox returns to the frame's value. The observer
     * waits for a finished non-busy state, toasts on failure or a non-true result, and always
     * re-reads. If start is refused, the checkbox is restored and re-enabled.
     */
    private void changeNotification(boolean enabled){if(!ready()||notifyBusy){bindingNotify=true;notify.setChecked(frame!=null&&frame.notifications);bindingNotify=false;return;}NexusPrivateUiWork.Binding binding=frame.binding;notifyBusy=true;notify.setEnabled(false);String key="dlc-notify:"+binding.owner+":"+binding.epoch;notificationWork.observe(key,(a,s)->{if(!a.current(binding)||s.busy||(s.value==null&&!s.failed))return;a.notifyBusy=false;if(s.failed||!Boolean.TRUE.equals(s.value))Toast.makeText(a,R.string.common_sync_failed,Toast.LENGTH_SHORT).show();a.requestFrame();});if(!notificationWork.start(key,()->saveNotification(binding,enabled))){notifyBusy=false;bindingNotify=true;notify.setChecked(frame.notifications);bindingNotify=false;notify.setEnabled(true);Toast.makeText(this,R.string.common_sync_failed,Toast.LENGTH_SHORT).show();return;}if(enabled)PriceWatchScheduler.requestNotificationPermission(this);}
    /**
     * Login is checked and the preference committed synchronously inside the
     * SessionBoundary.EFFECTS lock. A failed commit returns false, and login is checked again
     * before syncing.
     */
    private static boolean saveNotification(NexusPrivateUiWork.Binding binding,boolean enabled) throws Exception{synchronized(SessionBoundary.EFFECTS){binding.checkLogin();if(!binding.app.getSharedPreferences("collection-alerts",MODE_PRIVATE).edit().putBoolean("dlc:"+binding.owner,enabled).commit())return false;}binding.checkLogin();PriceWatchScheduler.sync(binding.app);return true;}

    private void render() {
        Frame frame=this.frame;
        // Removes selections that are not eligible in this frame, such as entries added since the
        // last read.
        if(frame==null||!resumed||!frame.binding.visible())return; boolean current=ready()&&!frame.state.busy(); selected.retainAll(frame.eligible);
        // A deferred scan waiting on the settling placeholder shows the loading text and the
        // Cancel button.
        boolean localSettling=frame.signedIn&&!frame.bound&&scanAfterRead&&"settling".equals(frame.state.message());
        ((TextView)findViewById(R.id.freeDlcScope)).setText(baseAppId>0?getString(R.string.dlc_scope_game,frame.baseName):getString(R.string.dlc_scope_library));
        findViewById(R.id.freeDlcLibraryScope).setVisibility(baseAppId>0?View.VISIBLE:View.GONE); findViewById(R.id.freeDlcLibraryScope).setEnabled(current);
        ((Button)findViewById(R.id.freeDlcScan)).setText(frame.bound?baseAppId>0?R.string.dlc_scan_game:R.string.free_dlc_scan:R.string.store_offer_retry); findViewById(R.id.freeDlcScan).setEnabled(frame.signedIn&&!frame.state.busy());
        findViewById(R.id.freeDlcSelectAll).setEnabled(current);
        // && binds tighter than ||, so Cancel shows for a bound busy frame or during local
        // settling.
        boolean cancelable=frame.bound&&frame.state.busy()||localSettling;
        findViewById(R.id.freeDlcCancel).setVisibility(cancelable?View.VISIBLE:View.GONE); findViewById(R.id.freeDlcCancel).setEnabled(cancelable);
        states.setEnabled(frame.signedIn); states.setText(showAll?R.string.dlc_available:R.string.dlc_all_states);
        Button add=findViewById(R.id.freeDlcAdd); add.setText(getString(R.string.free_dlc_add,selected.size())); add.setEnabled(current&&!selected.isEmpty());
        ((Button)findViewById(R.id.freeDlcSelectAll)).setText(selected.isEmpty()?R.string.free_dlc_select_all:R.string.free_dlc_clear);
        bindingNotify=true; notify.setChecked(frame.notifications); bindingNotify=false; notify.setEnabled(ready()&&!notifyBusy);
        // Sign-in comes first, then the controller status for bound or settling frames, otherwise
        // sync-failed.
        String status=!frame.signedIn?getString(R.string.common_sign_in_required):frame.bound||localSettling?status(frame):getString(R.string.common_sync_failed);
        if(frame.bound)status+="\n"+(frame.state.checkedAt()<=0?getString(R.string.collection_never_checked):getString(R.string.collection_checked,frame.state.checkedGames(),frame.state.libraryGames())); ((TextView)findViewById(R.id.freeDlcStatus)).setText(status);
        // Clamps the limit to the last page's ceiling. With 120 rows the ceiling is 150, so a
        // limit of 200 becomes 150 and shows rows 100 to 119.
        if(frame.rows.isEmpty())visibleLimit=50; else visibleLimit=Math.min(visibleLimit,((frame.rows.size()-1)/50+1)*50);
        int start=Math.max(0,visibleLimit-50),end=Math.min(visibleLimit,frame.rows.size()); List<FreeDlcController.Entry> page=frame.rows.subList(Math.min(start,end),end); boolean currentRows=current;
        // The window key mixes epoch, session identity, readiness, selection and page start so
        // that any of them forces a rebuild. The first row of a page always draws a group header,
        // even in the middle of a group.
        rowsWindow.submit(page,false,false,frame.binding.epoch+":"+System.identityHashCode(frame.binding.expected)+":"+current+":"+selected.toString()+":"+start,e->Integer.toString(e.appId),e->e.name+":"+e.state+":"+e.reason,e->rowView(frame,e,currentRows,e==page.get(0)||frame.groupStarts.contains(e.appId)));
        previous.setVisibility(start>0?View.VISIBLE:View.GONE); findViewById(R.id.freeDlcMore).setVisibility(frame.rows.size()>end?View.VISIBLE:View.GONE);
    }

    /**
     * A header row adds the base art and the base's listed count from groups above the entry's
     * checkbox.
     */
    private View rowView(Frame f,FreeDlcController.Entry e,boolean current,boolean groupHeader) {
        LinearLayout cell=new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        // The header image is loaded by base app id with a fixed request size.
        if(groupHeader){LinearLayout base=new LinearLayout(this);base.setGravity(Gravity.CENTER_VERTICAL);cell.addView(base);ImageView art=new ImageView(this);art.setScaleType(ImageView.ScaleType.CENTER_CROP);base.addView(art,new LinearLayout.LayoutParams(ExperienceViews.dp(this,84),ExperienceViews.dp(this,46)));base.addView(ExperienceViews.text(this,(e.baseName.isBlank()?"AppID "+e.baseAppId:e.baseName)+" · "+f.groups.get(e.baseAppId),18,f.palette),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));if(media!=null)media.loadPreview(art,"https://cdn.akamai.steamstatic.com/steam/apps/"+e.baseAppId+"/header.jpg","dlc-base:"+e.baseAppId,460,215);}
        CheckBox row=new CheckBox(this); String base=e.baseName.isBlank()?Integer.toString(e.baseAppId):e.baseName; row.setText(e.name+"\n"+base+" · "+stateText(e)); row.setTextColor(f.palette.onSurface); row.setButtonTintList(ColorStateList.valueOf(f.palette.primary)); row.setPadding(0,ExperienceViews.dp(this,12),0,ExperienceViews.dp(this,12)); row.setMinHeight(ExperienceViews.dp(this,64)); row.setChecked(selected.contains(e.appId));
        // Toggling updates the add and select-all buttons directly without a full render. Toggles
        // from a stale binding or on non-selectable entries are ignored.
        row.setEnabled(current&&e.selectable()); row.setOnCheckedChangeListener((b,checked)->{if(!current(f.binding)||!e.selectable())return;if(checked)selected.add(e.appId);else selected.remove(e.appId);Button add=findViewById(R.id.freeDlcAdd);add.setText(getString(R.string.free_dlc_add,selected.size()));add.setEnabled(!controller.busy&&!selected.isEmpty());((Button)findViewById(R.id.freeDlcSelectAll)).setText(selected.isEmpty()?R.string.free_dlc_select_all:R.string.free_dlc_clear);});cell.addView(row,new LinearLayout.LayoutParams(-1,-2));
        // Only unconfirmed and unavailable entries get ownership-check and retry buttons.
        if(e.state.equals("unconfirmed")||e.state.equals("unavailable")){Button check=ExperienceViews.button(this,getString(R.string.dlc_check_ownership),()->checkOwnership(f.binding),false,f.palette);check.setEnabled(current);cell.addView(check);Button retry=ExperienceViews.button(this,getString(R.string.dlc_retry),()->confirmRetry(e,f.binding),false,f.palette);retry.setEnabled(current);cell.addView(retry);}
        return cell;
    }

    /**
     * Maps the controller message to text. "done" uses the frame's counts, "ready" adds a
     * pending-catalog note, and unknown messages show idle.
     */
    private String status(Frame f){switch(f.state.message()){case "settling":return getString(R.string.collection_loading);case "scanning":return getString(R.string.free_dlc_scanning,f.state.progress(),f.state.total());case "checking":return getString(R.string.dlc_checking);case "adding":return getString(R.string.free_dlc_adding,f.state.progress(),f.state.total());case "done":return getString(R.string.dlc_result_counts,f.added,f.owned,f.pending,f.unavailable);case "ready":return(f.rows.isEmpty()?getString(f.state.catalogPending()?R.string.dlc_empty_pending:R.string.dlc_none):getString(R.string.free_dlc_found,f.rows.size()))+(f.state.catalogPending()?"\n"+getString(R.string.free_dlc_catalog_pending):"");case "catalog_update":return getString(R.string.free_dlc_catalog_update);case "failed":return getString(R.string.free_dlc_failed);case "base_not_owned":return getString(R.string.dlc_base_not_owned);case "incomplete":return getString(R.string.dlc_check_incomplete);case "cancelled":return getString(R.string.free_dlc_cancelled);default:return getString(R.string.free_dlc_idle);}}
    /**
     * For unavailable entries the reason picks the text before the state does; reasons starting
     * "dlc_data_" share one message.
     */
    private String stateText(FreeDlcController.Entry e){if(e.state.equals("unavailable"))return getString(e.reason.equals("dlc_offer_revalidated")?R.string.dlc_offer_revalidated:e.reason.equals("dlc_free_license_unavailable")?R.string.dlc_package_unverified:e.reason.startsWith("dlc_data_")?R.string.dlc_metadata_unavailable:R.string.free_dlc_state_unavailable);switch(e.state){case "owned":return getString(R.string.free_dlc_state_owned);case "added":return getString(R.string.free_dlc_state_added);case "queued":return getString(R.string.free_dlc_state_queued);case "adding":return getString(R.string.free_dlc_state_adding);case "unconfirmed":return getString(R.string.free_dlc_state_unconfirmed);default:return getString(R.string.free_dlc_state_available);}}


    /**
     * Immutable result of prepare. bound is true only when the controller snapshot matched this
     * owner and scope, and groupStarts holds the first app id of each base group.
     */
    private record Frame(NexusPrivateUiWork.Binding binding,boolean signedIn,boolean bound,boolean sameDisplay,ThemePalette palette,String country,String baseName,boolean notifications,FreeDlcController.ViewSnapshot state,List<FreeDlcController.Entry> rows,Set<Integer> eligible,Map<Integer,Integer> groups,Set<Integer> groupStarts,int added,int owned,int pending,int unavailable){}
}
