/*
 * Lists Steam giveaways, or free-weekend offers when the intent extra "temporary" is true, and
 * lets a signed-in user claim a giveaway or toggle giveaway notifications. Each load bumps a
 * generation counter, reads the account, region, language and locale scope off the main thread,
 * and then fetches offers for that scope through an OffersFetch task. Claims and notification
 * changes run as AppMutationWork keyed by account-based strings, so a restarted screen can
 * re-observe them. The generation value, ReadFrame identity and checkFrame, which recompares a
 * frame with the live scope, let late callbacks from an old scope drop out.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.skazkanexus.core.FreeDlcClaim;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.store.ScreenCatalogRefresh;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class FreeOffersActivity extends BaseActivity {
    /**
     * App ids confirmed claimed or already owned on this screen; showCatalog skips them, and they
     * are cleared whenever the scope or the frame is dropped.
     */
    private final Set<Integer> owned=new HashSet<>();
    /**
     * The fetch currently in flight; applyReadResult only accepts a delivery whose fetch is this
     * exact object.
     */
    private OffersFetch offersFetch;
    /**
     * Last accepted result for the scope in owner, catalogCountry and catalogLanguage; an empty
     * incomplete reload falls back to it.
     */
    private ScreenCatalogRefresh.OffersResult catalog;
    /**
     * Scope of what is on screen; null until startOffers runs and again after clearReadFrame or
     * onStop.
     */
    private ReadFrame readFrame;
    private CatalogWork<FreeOffersActivity> offersWork;
    private NexusPrivateUiWork<FreeOffersActivity> readWork;
    private AppMutationWork<FreeOffersActivity> claimWork;
    private AppMutationWork<FreeOffersActivity> notifyWork;
    /**
     * Last notification state handled, compared by identity so a repeated delivery does not show
     * the failure toast twice.
     */
    private AppMutationWork.State lastNotifyState;
    private CheckBox notify;
    private Button refresh;
    private LinearLayout list;
    private TextView status;
    private boolean temporary;
    private boolean resumed;
    private boolean closed;
    private boolean loading;
    private boolean busy;
    /**
     * True while code sets the check box, so the listener does not treat that as a user change.
     */
    private boolean bindingNotify;
    private boolean notificationBusy;
    private boolean notificationValue;
    private boolean resumeNeeded;
    private String notifyKey="";
    private String catalogLanguage="";
    private String claimOwner="";
    private WeakReference<Button> claimTarget=new WeakReference<>(null);
    private String catalogCountry="";
    private String owner="";
    /**
     * Incremented by every load and by onDestroy; callbacks holding an older value are ignored.
     */
    private volatile int generation;

    @Override protected void onCreate(final Bundle state){
        super.onCreate(state);
        offersWork=new CatalogWork<>(this);
        readWork=new NexusPrivateUiWork<>(this);
        notifyWork=new AppMutationWork<>(this);
        claimWork=new AppMutationWork<>(this);
        // The extra is read once here and decides the title, the notes and whether cards get a
        // claim button.
        final LinearLayout l=ExperienceViews.page(this,(temporary=getIntent().getBooleanExtra("temporary",false))?R.string.browse_weekends:R.string.browse_free);
        l.addView(ExperienceViews.text(this,getString(temporary?R.string.weekend_note:R.string.giveaway_catalog_note),14));
        // The DLC link and notification box exist only in giveaway mode; notify stays null
        // otherwise, so every use of it is null-checked.
        if(!temporary){
            ExperienceViews.action(this,l,R.string.browse_free_dlc,()->startActivity(new Intent(this,FreeDlcActivity.class)),false);
            notify=new CheckBox(this);
            notify.setText(R.string.giveaway_new_notifications);
            // Stays disabled until bindNotificationValue sees a ready frame with an account.
            notify.setEnabled(false);
            notify.setOnCheckedChangeListener((b,v)->changeNotifications(v));
            l.addView(notify);
        }
        status=ExperienceViews.text(this,"",14);
        l.addView(status);
        // load itself refuses while a load or claim is running, so repeated taps are harmless.
        refresh=ExperienceViews.action(this,l,R.string.collection_refresh,this::load,true);
        list=ExperienceViews.column(this);
        l.addView(list);
    }

    @Override protected void onResume(){
        super.onResume();
        // Set before load because load returns at once when the screen is not resumed.
        resumed=true;
        load();
    }

    @Override protected void onStop(){
        resumed=false;
        // Captured before cancelOffers, which resets loading to false.
        resumeNeeded=loading;
        cancelOffers();
        readWork.stop();
        notifyWork.detach();
        readFrame=null;
        // Frame and rows are dropped while stopped so no stale scope stays visible; onResume loads
        // again.
        list.removeAllViews();
        cancelClaim();
        if(notify!=null){
            // Guarded so clearing the box does not start a mutation that writes false.
            bindingNotify=true;
            notify.setChecked(false);
            bindingNotify=false;
            notify.setEnabled(false);
        }
        super.onStop();
    }

    @Override protected void onDestroy(){
        // Both flags make every pending callback fail its closed or generation check.
        closed=true;
        generation++;
        cancelOffers();
        cancelClaim();
        if(readWork!=null)readWork.close();
        if(offersWork!=null)offersWork.close();
        if(claimWork!=null)claimWork.close();
        if(notifyWork!=null)notifyWork.close();
        super.onDestroy();
    }

    /**
     * Most callbacks gate on this: resumed, not destroyed, a frame bound and its binding still
     * visible.
     */
    private boolean readReady(){
        return resumed&&!closed&&readFrame!=null&&readFrame.binding().visible();
    }

    /**
     * Combines a generation match, readReady and an owner match against the bound frame's binding
     * owner.
     */
    private boolean valid(final int mine,final String expected){
        return generation==mine&&readReady()&&expected.equals(readFrame.binding().owner);
    }

    /**
     * Drops all scope-bound state; the check box is reset under bindingNotify so no write is
     * triggered.
     */
    private void clearReadFrame(){
        readFrame=null;
        catalog=null;
        owned.clear();
        list.removeAllViews();
        busy=false;
        cancelClaim();
        notifyWork.detach();
        if(notify!=null){
            bindingNotify=true;
            notify.setChecked(false);
            bindingNotify=false;
            notify.setEnabled(false);
        }
    }

    /**
     * The field is cleared before cancel so a delivery racing in fails the identity check in
     * applyReadResult; loading is reset so load can run again.
     */
    private void cancelOffers(){
        final OffersFetch fetch=offersFetch;
        offersFetch=null;
        if(fetch!=null)fetch.cancel();
        if(offersWork!=null)offersWork.cancel();
        loading=false;
    }

    /**
     * Skipped while a claim is busy so the list is not rebuilt under a pending claim button.
     */
    private void load(){
        if(!resumed||closed||loading||busy)return;
        // The old frame is reused only if still ready; otherwise the read uses the binding handed
        // to it.
        final ReadFrame previous=readReady()?readFrame:null;
        cancelOffers();
        // Every callback below carries this value; a later load or onDestroy makes it stale.
        final int mine=++generation;
        resumeNeeded=false;
        loading=true;
        // One deadline is shared by the scope read and the offers fetch. If submit refuses the
        // read, readFailed runs at once.
        final long deadline=ScreenNetworkRequest.publicFactsDeadline();
        refresh.setEnabled(false);
        status.setText(R.string.collection_loading);
        // When the read work resumes, everything is dropped, and a new load starts when its flag
        // is true.
        readWork.resume((activity,read)->{
            activity.cancelOffers();
            activity.clearReadFrame();
            if(read)activity.load();
        });
        // Reads the account, region and language scope off the main thread and rechecks it before use.
        if(!readWork.submit(binding->{
            // Reusing the previous binding requires checkFrame to confirm that account, country,
            // language and locale are unchanged.
            final NexusPrivateUiWork.Binding current=previous!=null?previous.binding():binding;
            if(previous!=null)checkFrame(previous);
            current.check();
            // Throwing routes to the error callback and so to readFailed.
            if(System.nanoTime()>=deadline)throw new IOException("offers_deadline");
            final String country=SteamRegionPreferences.resolvedCountry(current.app);
            final String language=LanguagePreferences.language(current.app);
            final String account=AccountContext.id(current.app);
            // Without an account notifications read as off; the key is the same one
            // changeNotifications writes.
            final boolean notifications=!account.isBlank()&&
                    current.app.getSharedPreferences("collection-alerts",MODE_PRIVATE).getBoolean("giveaways:"+account,false);
            // The binding is checked again after the reads, and checkFrame compares the values
            // just read with live ones, so a change mid-read fails the read.
            current.check();
            final ReadFrame frame=new ReadFrame(current,account,country,language,Locale.getDefault().toLanguageTag(),notifications);
            checkFrame(frame);
            return frame;
        },(activity,frame)->activity.startOffers(mine,frame,deadline),
                (activity,error)->activity.readFailed(mine)))readFailed(mine);
    }

    /**
     * Ignores results of an older load; otherwise clears the scope and re-enables refresh.
     */
    private void readFailed(final int mine){
        if(closed||!resumed||mine!=generation)return;
        cancelOffers();
        clearReadFrame();
        refresh.setEnabled(true);
        status.setText(R.string.giveaway_not_received);
    }

    private void startOffers(final int mine,final ReadFrame frame,final long deadline){
        if(closed||!resumed||mine!=generation||!frame.binding().visible())return;
        // Any change of account, country or language, such as a language switch on the same
        // account, wipes the cached catalog and owned ids.
        if(!owner.equals(frame.account())||!catalogCountry.equals(frame.country())||!catalogLanguage.equals(frame.language())) {
            list.removeAllViews();
            owned.clear();
            catalog=null;
        }
        readFrame=frame;
        owner=frame.account();
        catalogCountry=frame.country();
        catalogLanguage=frame.language();
        // Notification and claim state are bound before the fetch so they show while offers load.
        bindNotificationFrame(frame);
        observeClaim();
        final ScreenCatalogRefresh.OffersResult cached=catalog;
        // A cached catalog is shown at once with claim buttons disabled until fresh data arrives.
        if(cached!=null)showCatalog(cached,false);
        final OffersFetch fetch=new OffersFetch(frame,temporary,deadline);
        offersFetch=fetch;
        // If submit is refused, the fetch is retired and the status tells whether a previous
        // catalog is still shown.
        if(!offersWork.submit(fetch,(activity,delivery)->activity.applyReadResult(delivery))){
            fetch.cancel();
            offersFetch=null;
            loading=false;
            refresh.setEnabled(true);
            status.setText(catalog==null?R.string.giveaway_not_received:R.string.giveaway_previous);
        }
    }

    private void bindNotificationValue(){
        if(notify==null)return;
        bindingNotify=true;
        notify.setChecked(notificationValue);
        bindingNotify=false;
        // Enabled only with a ready frame, a non-blank account and no notification change running.
        notify.setEnabled(readReady()&&!readFrame.account().isBlank()&&!notificationBusy);
    }

    private void bindNotificationFrame(final ReadFrame frame){
        if(notify==null)return;
        // The key holds account and binding epoch; a new key forgets the last handled state.
        final String next="promotion-notify:"+frame.account()+":"+frame.binding().epoch;
        if(!next.equals(notifyKey)){
            notifyKey=next;
            lastNotifyState=null;
        }
        // If a change for this key is still running, busy is kept and the stored preference does
        // not overwrite the pending value.
        notificationBusy=AppMutationWork.running(next);
        if(!notificationBusy)notificationValue=frame.notifyEnabled();
        bindNotificationValue();
        notifyWork.observe(next,(activity,state)->activity.bindNotificationState(frame,state));
    }

    private void bindNotificationState(final ReadFrame frame,final AppMutationWork.State state){
        // States for a frame that is no longer current are dropped.
        if(!readReady()||readFrame!=frame)return;
        notificationBusy=state.busy;
        // A value is taken only from a finished state and only if it is a Boolean.
        if(!state.busy&&state.value instanceof Boolean)notificationValue=(Boolean)state.value;
        bindNotificationValue();
        if(state==lastNotifyState)return;
        lastNotifyState=state;
        // A failed change reloads, which re-reads the stored preference into the box.
        if(state.failed){
            Toast.makeText(this,R.string.common_sync_failed,Toast.LENGTH_SHORT).show();
            load();
        }
    }

    private void changeNotifications(final boolean value){
        // Ignores programmatic changes, missing scope, a blank account and changes while one is
        // running.
        if(bindingNotify||!readReady()||readFrame.account().isBlank()||notificationBusy)return;
        final ReadFrame frame=readFrame;
        // Same key as bindNotificationFrame so both observe the same mutation.
        final String stable="promotion-notify:"+frame.account()+":"+frame.binding().epoch;
        notificationBusy=true;
        notify.setEnabled(false);
        lastNotifyState=null;
        notifyWork.observe(stable,(activity,state)->activity.bindNotificationState(frame,state));
        if(!notifyWork.start(stable,()->{
            // checkFrame runs before the write, so a changed scope aborts without touching
            // preferences.
            synchronized(SessionBoundary.EFFECTS){
                checkFrame(frame);
                final Context applicationContext=frame.binding().app;
                applicationContext.getSharedPreferences("collection-alerts",MODE_PRIVATE).edit()
                        .putBoolean("giveaways:"+frame.account(),value).apply();
                frame.binding().checkLogin();
                PriceWatchScheduler.sync(applicationContext);
                // The returned value becomes state.value, which bindNotificationState copies into
                // the box.
                return value;
            }
        })){
            // A refused start restores the box from notificationValue.
            notificationBusy=false;
            bindNotificationValue();
            Toast.makeText(this,R.string.common_sync_failed,Toast.LENGTH_SHORT).show();
            return;
        }
        // Permission is requested only when enabling, and only after the change was accepted.
        if(value)PriceWatchScheduler.requestNotificationPermission(this);
    }

    private void applyReadResult(final OffersDelivery delivery){
        // Deliveries from retired fetches or for a replaced frame are dropped.
        if(offersFetch!=delivery.fetch()||!readReady()||readFrame!=delivery.fetch().frame)return;
        offersFetch=null;
        loading=false;
        // Stays disabled while a claim runs.
        refresh.setEnabled(!busy);
        // Not authorized means checkFrame failed after the fetch, so the whole scope is cleared.
        if(!delivery.authorized()){
            clearReadFrame();
            refresh.setEnabled(true);
            status.setText(R.string.giveaway_not_received);
        }
        else if(delivery.result()==null){
            status.setText(catalog==null?R.string.giveaway_not_received:R.string.giveaway_previous);
        }
        else applyOffers(delivery.result());
    }

    /**
     * preliminary is passed to add, where it enables claim buttons.
     */
    private void showCatalog(final ScreenCatalogRefresh.OffersResult result,final boolean preliminary){
        list.removeAllViews();
        for(final ScreenCatalogRefresh.Offer offer:result.items())if(!owned.contains(offer.appId()))add(offer,owner,preliminary);
    }

    private void applyOffers(final ScreenCatalogRefresh.OffersResult result){
        if(!readReady())return;
        loading=false;
        refresh.setEnabled(!busy);
        // An empty, incomplete answer keeps the previously shown catalog.
        if((result.failed()||result.partial()||result.unavailable())&&result.items().isEmpty()&&catalog!=null){
            showCatalog(catalog,false);
            status.setText(R.string.giveaway_previous);
            return;
        }
        // A failure with items, or with no cached catalog, only changes the status.
        if(result.failed()){
            status.setText(R.string.giveaway_not_received);
            return;
        }
        catalog=result;
        // Claim buttons are enabled only for a result that is not stale.
        showCatalog(result,!result.stale());
        // Builds a multi-line status: a stale, partial result for a signed-out user gives the
        // source line, then sign-in, stale and partial lines.
        status.setText((result.checkedAt().isBlank()?getString(R.string.giveaway_not_received):getString(R.string.giveaway_source,result.checkedAt()))+
                    (owner.isBlank()?"\n"+getString(R.string.common_sign_in_required):"")+
                    (result.ownershipUnknown()?"\n"+getString(R.string.giveaway_ownership_unknown):"")+
                    (result.stale()?"\n"+getString(R.string.giveaway_stale):"")+
                    (result.partial()?"\n"+getString(R.string.giveaway_partial):"")+
                    (result.items().isEmpty()&&!result.partial()&&!result.unavailable()?"\n"+getString(R.string.collection_none):""));
    }

    private void add(final ScreenCatalogRefresh.Offer offer,final String account,final boolean preliminary){
        final int app=offer.appId(),pkg=offer.packageId();
        // The card keeps the frame it was built under; clicks check it against the current one.
        final ReadFrame frame=readFrame;
        final LinearLayout c=ExperienceViews.card(this,list);
        c.addView(ExperienceViews.text(this,offer.name(),19));
        c.addView(ExperienceViews.text(this,getString(temporary?R.string.weekend_until:R.string.giveaway_until,offer.deadline()),14));
        ExperienceViews.action(this,c,R.string.browse_overview,
                ()->startActivity(new Intent(this,StoreProductActivity.class).putExtra("app_id",app)),false);
        // Weekend cards get only the overview and store links.
        if(temporary){
            ExperienceViews.action(this,c,R.string.weekend_open,
                    ()->SkazkaWebSurface.openHttps(this,"https://store.steampowered.com/app/"+app+"/"),false);
            return;
        }
        ExperienceViews.action(this,c,R.string.weekend_open,
                ()->SkazkaWebSurface.openHttps(this,"https://store.steampowered.com/app/"+app+"/"),false);
        // Created with a no-op action, which is replaced by the listener below once the button
        // exists.
        final Button button=ExperienceViews.button(this,getString(R.string.giveaway_add),()->{},true);
        // Enabled only for fresh results and a signed-in account.
        button.setEnabled(preliminary&&!account.isBlank());
        c.addView(button);
        button.setOnClickListener(v->{
            // Ignored while a claim runs, or if the frame or its account changed since the card
            // was built.
            if(busy||!readReady()||readFrame!=frame||!account.equals(frame.account()))return;
            new AlertDialog.Builder(this).setMessage(R.string.giveaway_confirm).setNegativeButton(android.R.string.cancel,null)
                    .setPositiveButton(R.string.giveaway_add,(d,w)->{
                        // Checked again because the frame may be replaced while the dialog is
                        // open.
                        if(readReady()&&readFrame==frame)claim(app,pkg,account,button);
                    }).show();
        });
    }

    /**
     * busy is reset here; observeClaim restores it from AppMutationWork.running for the next
     * frame.
     */
    private void cancelClaim(){
        if(claimWork!=null)claimWork.detach();
        claimTarget.clear();
        busy=false;
    }

    private void observeClaim(){
        if(claimWork==null||!readReady())return;
        claimOwner=readFrame.account();
        // Claims are keyed by account alone, so a claim started before a stop is found again here.
        final String stable="promotion:"+claimOwner;
        busy=AppMutationWork.running(stable);
        claimWork.observe(stable,(activity,state)->activity.bindClaimState(state));
    }

    private void claim(final int app,final int pkg,final String account,final Button button){
        final String stable="promotion:"+account;
        final ReadFrame frame=readFrame;
        // At most one claim per account runs, and only for the account the card was built for.
        if(busy||AppMutationWork.running(stable)||!readReady()||frame.account().isBlank()||!account.equals(frame.account()))return;
        // Apps already claimed here are marked at once without a request.
        if(owned.contains(app)){button.setText(R.string.giveaway_already);button.setEnabled(false);return;}
        // The session snapshot is taken on the main thread and passed to claimPromotion.
        final SteamSessionStore.Snapshot expected=frame.binding().expected;
        final Context applicationContext=getApplicationContext();
        claimOwner=account;
        // Held weakly so a removed card is not kept alive; applyPromotion updates it only if it
        // still exists.
        claimTarget=new WeakReference<>(button);
        busy=true;
        button.setEnabled(false);
        refresh.setEnabled(false);
        claimWork.observe(stable,(activity,state)->activity.bindClaimState(state));
        if(!claimWork.start(stable,()->{
            // The claim is skipped if the scope changed between tap and execution.
            checkFrame(frame);
            return ScreenCatalogRefresh.claimPromotion(applicationContext,expected,app,pkg);
        })){
            // A refused start releases the busy flag and refresh.
            busy=false;
            refresh.setEnabled(true);
            status.setText(R.string.giveaway_failed);
        }
    }

    private void bindClaimState(final AppMutationWork.State state){
        // States for another account than the current frame's are ignored.
        if(!readReady()||!claimOwner.equals(readFrame.account()))return;
        busy=state.busy;
        // Refresh is allowed only when neither a claim nor a load runs.
        refresh.setEnabled(!busy&&!loading);
        if(busy){
            status.setText(R.string.common_syncing);
            return;
        }
        // A finished state carries a PromotionResult on success; a failure without one only sets
        // the status.
        if(state.value instanceof ScreenCatalogRefresh.PromotionResult)applyPromotion((ScreenCatalogRefresh.PromotionResult)state.value);
        else if(state.failed) {
            status.setText(R.string.giveaway_failed);
        }
    }

    private void applyPromotion(final ScreenCatalogRefresh.PromotionResult result){
        if(!readReady()||!result.owner().equals(readFrame.account()))return;
        // A failed result overrides the outcome; otherwise each outcome maps to its own message.
        final int text=result.failed()?R.string.giveaway_failed:switch(result.outcome()){
            case ADDED->R.string.giveaway_added;
            case ALREADY_OWNED->R.string.giveaway_already;
            case UNCONFIRMED->R.string.giveaway_pending;
        };
        final Button button=claimTarget.get();
        if(button!=null){
            button.setText(text);
            button.setEnabled(false);
        }
        status.setText(text);
        // Added or already-owned apps join owned; only a newly added id with no load running
        // reloads, so the list is rebuilt without that app.
        if(!result.failed()&&result.outcome()!=FreeDlcClaim.Result.UNCONFIRMED&&owned.add(result.appId())&&!loading)load();
    }

    /**
     * Static so background tasks can use it without the activity; it throws unless account,
     * region, language and locale all still match.
     */
    private static void checkFrame(final ReadFrame frame)throws Exception{
        frame.binding().check();
        final Context applicationContext=frame.binding().app;
        if(frame.account().equals(AccountContext.id(applicationContext))&&
                frame.country().equals(SteamRegionPreferences.resolvedCountry(applicationContext))&&
                frame.language().equals(LanguagePreferences.language(applicationContext))&&
                frame.locale().equals(Locale.getDefault().toLanguageTag()))return;
        throw new IOException("offers_scope_changed");
    }

    /**
     * Immutable snapshot of the scope; callbacks compare it by identity with readFrame.
     */
    private record ReadFrame(NexusPrivateUiWork.Binding binding,String account,String country,String language,
                              String locale,boolean notifyEnabled){}

    private record OffersDelivery(OffersFetch fetch,ScreenCatalogRefresh.OffersResult result,boolean authorized){}

    /**
     * Static so a running fetch holds no activity; cancel may run on the main thread while call
     * runs elsewhere, hence the volatile flag and atomic request.
     */
    private static final class OffersFetch implements Callable<OffersDelivery> {
        final ReadFrame frame;
        final boolean weekends;
        final long deadline;
        final AtomicReference<ScreenNetworkRequest> request=new AtomicReference<>();
        volatile boolean cancelled;

        OffersFetch(final ReadFrame frame,final boolean weekends,final long deadline){
            this.frame=frame;
            this.weekends=weekends;
            this.deadline=deadline;
        }

        @Override public OffersDelivery call(){
            ScreenNetworkRequest http=null;
            try{
                // A fetch cancelled before it starts ends here and is reported through the catch.
                if(cancelled)throw new IOException("offers_retired");
                checkFrame(frame);
                http=ScreenNetworkRequest.forPublicFacts(frame.binding().app,frame.binding().expected,deadline);
                request.set(http);
                if(cancelled)http.close();
                // The request's own scope must equal the frame's, or the offers could belong to
                // another region or language.
                if(!frame.country().equals(http.country)||!frame.language().equals(http.language)||
                        !frame.locale().equals(http.locale))throw new IOException("offers_scope_changed");
                // Checks around the network call and a final checkFrame stop results from a
                // changed session or scope.
                http.check();
                final ScreenCatalogRefresh.OffersResult result=ScreenCatalogRefresh.offers(http,weekends);
                http.check();
                checkFrame(frame);
                return new OffersDelivery(this,result,true);
            }catch(final Exception e){
                // The session counts as authorized as long as the frame still matches.
                boolean authorized=true;
                // Every failure gives a null result; authorized is false only if the frame no
                // longer matches the live scope.
                try{checkFrame(frame);}catch(final Exception ignored){authorized=false;}
                return new OffersDelivery(this,null,authorized);
            }finally{
                // finish runs on every path once a request was created.
                if(http!=null)http.finish();
            }
        }

        /**
         * The flag covers a cancel before the request exists, and closing covers one already in
         * flight.
         */
        void cancel(){
            cancelled=true;
            final ScreenNetworkRequest current=request.get();
            if(current!=null)current.close();
        }
    }
}
