/*
 * Shows advertising overlays tied to a phone call. When a call starts, it fetches an ad session in
 * the background and shows a draggable small banner over other apps. When the call ends, it shows
 * a full-screen banner that closes itself after a ten-second countdown. callStarted and
 * callFinished, reached through startAds and stopAds, set and clear the duringTheCall flag, and
 * the small-banner callback drops any result that arrives after the flag is cleared. Sessions come
 * from a local cache and are validated through the API wrapper, and a fresh advert is requested
 * only when the cache runs dry; the session shown in the small banner is reused for the big one.
 * Both overlays are added and removed through one shared WindowManager, and each display sends
 * NO_PRESS feedback on a separate task.
 */
package eu.lorneza.sdk.logic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.lorneza.api.ApiException;
import eu.lorneza.api.ApiValidationException;
import eu.lorneza.api.BannersPreloadPolicy;
import eu.lorneza.api.GeoPosition;
import eu.lorneza.api.NoAdvertisementFoundException;
import eu.lorneza.api.SessionInvalidatedException;
import eu.lorneza.api.entities.AdSession;
import eu.lorneza.api.entities.Feedback;
import eu.lorneza.sdk.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the views of at most one small and one big overlay at a time, since each show method
 * closes both before adding its own.
 */
class OnCall {

    private final Context m_context;

    /**
     * Static, so every new instance's constructor overwrites it and all instances share it.
     */
    private static WindowManager m_wm = null;
    private final int m_display_width;
    private final int m_display_height;
    private final MainConfig m_config;
    /**
     * Root of the small banner while attached; set to null after removal, so the drag handler can
     * tell the window is gone.
     */
    private LinearLayout m_layout = null;
    private RelativeLayout m_loading = null;
    /**
     * Root of the full-screen banner; closeBigBanner removes it only when non-null and then clears
     * it.
     */
    private LinearLayout m_afterCallLayout = null;
    /**
     * Ten-second auto-close timer; closeBigBanner cancels it so its onFinish cannot fire after the
     * banner was closed another way.
     */
    private CountDownTimer m_countdown_timer = null;
    public LorneZa.Settings settings;
    /**
     * Toggle state of the big banner's menu; reset by stopAds and the hide button so the menu
     * button's next press shows the menu.
     */
    private Boolean isMenuShown = false;
    private final Typeface faSolid;
    private final Typeface faRegular;

    /**
     * Set true at the end of callStarted and false at the end of callFinished; read by the
     * small-banner callback and by the wait loop in callFinished.
     */
    private boolean duringTheCall = false;


    /**
     * Session last shown in the small banner; callFinished hands it to the big banner instead of
     * fetching, then clears it.
     */
    private AdSession sessionUsedForSmallBanner;
    private eu.lorneza.api.LorneZa wrapper;

    /**
     * Builds the API wrapper, reads the screen size and status bar height once, and loads the two
     * icon typefaces used on the banner buttons; a malformed URL is only printed.
     */
    public OnCall(Context context) {
        MainConfig config = new MainConfig(context);
        settings = config.getSettings();
        Log.d("OnCall","start");
        try {

            wrapper = new eu.lorneza.api.LorneZa(
                    config.getUrl(),
                    context);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        Log.i("XXX", "OnCall");
        m_context = context;
        m_wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = Objects.requireNonNull(m_wm).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        m_display_width = metrics.widthPixels;
        m_display_height = metrics.heightPixels;
        Resources resources = context.getResources();
        // Looks up the platform status bar height; offsetTop stays 0 when the resource is absent.
        // It is later subtracted from drag positions and added to the big banner's top padding.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            offsetTop = resources.getDimensionPixelSize(resourceId);
        }

        m_config = new MainConfig(context);

        faSolid = FontAwesomeManager.getTypeface(m_context,"fonts/fa_solid.ttf");
        faRegular = FontAwesomeManager.getTypeface(m_context,"fonts/fa_regular.ttf");
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean online(){
        ConnectivityManager cm =
                (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Only the wrapper's login state decides whether a fetched banner may be shown.
     */
    private boolean allConditionsAreOk(){
        return wrapper.isLoggedIn();
    }

    private synchronized void callStarted(){
        // Fetches only on the first start of a call, with a network and with small banners
        // enabled; a repeated start while duringTheCall is set does nothing but keep the flag
        // true.
        if( !duringTheCall && online() && settings.smallBanner.enabled ) {
            // Clears any banner left over from an earlier call before the fetch begins.
            closeBigBanner();
            closeSmallBanner();


            new getAdsTask(){

                // Computed when the task object is created, so a slow fetch is dropped; for
                // example, a start at t and a result at t+6 s shows nothing.
                Date deadline = new Date( new Date().getTime() + 5000);

                @Override
                protected void onPostExecute(AdSession session) {
                    // Ignores an empty result, and also a result arriving after callFinished
                    // already cleared the flag.
                    if(session == null || !duringTheCall ) return;

                    if( new Date().after(deadline) )
                        return; // too late...

                    if (allConditionsAreOk()) {
                        showSmallBanner(session);
                        // Reports the display as NO_PRESS and remembers the session so the
                        // after-call banner shows the same ad.
                        new AdFeedbackTask(session, Feedback.NO_PRESS).execute();
                        sessionUsedForSmallBanner = session;

                    }
                }
            }.execute();

        }

        // Set even when no fetch ran, so callFinished still closes the small banner and may fetch
        // a big one.
        duringTheCall = true;
    }

    /**
     * Acts only if a call was marked as started. It closes the small banner, waits up to one
     * second for connectivity, then shows the big banner from the remembered session or a new
     * fetch. The flag is cleared in every case.
     */
    synchronized public void callFinished(){

        if( duringTheCall ) {

            closeSmallBanner();

            Date deadline = new Date( new Date().getTime() + 1000 );

            // busy-wait up to one second for the connection to come back
            while( (new Date().before(deadline)) && !online() && duringTheCall ) {
            }

            // This if guards only the task statement below; with no network after the wait, no big
            // banner is fetched.
            if(duringTheCall&&online())

            new getAdsTask(){

                @Override
                protected AdSession doInBackground(String... params) {

                    // Returns the small banner's session without touching cache or server;
                    // otherwise it falls back to the cache-then-server lookup.
                    if( sessionUsedForSmallBanner != null ) {
                        return sessionUsedForSmallBanner;
                    } else {
                        return super.doInBackground(params);
                    }


                }

                @Override
                protected void onPostExecute(AdSession session) {

                    // Unlike the small-banner callback, there is no flag or deadline check here,
                    // because the flag is already false once callFinished returns.
                    if(session == null ) return;

                    if (allConditionsAreOk()) {
                        showBigBanner(session);
                        new AdFeedbackTask(session, Feedback.NO_PRESS).execute();
                        // Clears the remembered session, then starts a plain fetch whose result is
                        // unused; its doInBackground stores a new advert in the cache when the
                        // cache is empty.
                        sessionUsedForSmallBanner = null;
                        // preload next session
                        new getAdsTask().execute();

                    }
                }
            }.execute();
        }

        duringTheCall = false;

    }

    /**
     * Cancels the countdown before removing the view; an exception from removal is swallowed and
     * leaves the layout field set.
     */
    private void closeBigBanner(){

        try {

            if ( m_afterCallLayout != null) {
                if (m_countdown_timer != null) {
                    m_countdown_timer.cancel();
                    m_countdown_timer = null;
                }
                m_wm.removeView(m_afterCallLayout);
                m_afterCallLayout = null;
            }

        }
        catch (Exception ex) {
        }

    }

    /**
     * m_layout is null until the first small banner is shown and after it is closed. The resulting
     * exception is swallowed, so this is safe to call at any time.
     */
    private void closeSmallBanner(){

        try{
            m_wm.removeView(m_layout);
            m_layout = null;
        }
        catch (Exception ex){
        }

    }

    /**
     * Maps the configured start position to a top offset, assuming a banner one third of the
     * screen high. On a 1920-pixel display the banner is 640 high, so MIDDLE gives 960 - 320 = 640
     * and BOTTOM gives 1280.
     */
    private int getInitialY(LorneZa.Settings.SmallBanner.InitialPosition initialPosition){

        Display defaultDisplay = m_wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        int displayHeight = metrics.heightPixels;
        int bannerHeight = displayHeight / 3;

        int y;
        switch (initialPosition){
            case TOP:
                y = 0;
                break;
            case MIDDLE:
                y = (displayHeight / 2) - (bannerHeight / 2);
                break;
            case BOTTOM:
                y = displayHeight - bannerHeight;
                break;
            default:
                y = 0;
        }

        return y;
    }

    /**
     * Status bar height in pixels from the constructor, or 0 when the platform gives none.
     */
    private int offsetTop = 0;
    /**
     * Builds and attaches the small overlay: full screen width, placed at a saved or configured y,
     * with the saved height or a third of the screen.
     */
    private void showSmallBanner(AdSession session){

        closeBigBanner();
        closeSmallBanner();

        // A y saved by an earlier drag wins over the configured start position.
        int y = m_config.isPosYUserSaved() ? m_config.getPosY() : getInitialY(settings.smallBanner.initialPosition);
        // A saved height outside 1 to the screen height falls back to a third of the screen; on a
        // 1920-pixel screen, both 0 and 5000 become 640.
        int height_size = m_config.getHeightSize(); if( 0 >= height_size || height_size > m_display_height) height_size = m_display_height / 3;
        final WindowManager.LayoutParams windowManagerParams = onCallWindowLayout( 0,
                y,
                height_size,
                m_display_width);

        m_layout = new LinearLayout(m_context);
        m_layout.setBackgroundColor(Color.BLACK);
        m_layout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inCallView = inflater.inflate(R.layout.calladds, m_layout, false);
        m_layout.addView(inCallView);
        inCallView.setSelected(true);
        inCallView.bringToFront();
        inCallView.findFocus();

        final LinearLayout timer_info = inCallView.findViewById(R.id.timer_info);
        // The countdown row is used only by the big banner.
        timer_info.setVisibility(View.GONE);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // Touch offset inside the dragged view, recorded on ACTION_DOWN so the banner keeps
            // the same grip point while moving.
            float dY = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        dY = event.getY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw screen y minus the grip offset and the status bar height; for
                        // example, raw 500, grip 40 and status bar 60 give 400.
                        int newPos = (int) (event.getRawY() - dY - offsetTop);
                        windowManagerParams.y = newPos;
                        // Saved on every move, so the next small banner opens where this one was
                        // left.
                        m_config.setPosY(newPos);
                        // Locks the instance, as the synchronized call methods do when they close
                        // the banner and null m_layout, so the update never targets a removed
                        // window.
                        synchronized ( OnCall.this ) {
                            if (m_layout != null) {
                                m_wm.updateViewLayout(m_layout, windowManagerParams);
                            }
                        }
                        return true;

                    default:
                        return false;
                }
            }
        };

        ImageView addsImage = inCallView.findViewById(R.id.addsImage);
        ImageView ad_move = inCallView.findViewById(R.id.ad_move);

        // DRAG_ICON leaves the banner image without a drag listener; any other value attaches none
        // at all.
        switch( settings.smallBanner.dragSensitiveArea ) {

            case HOLE_BANNER:
                addsImage.setOnTouchListener( touchListener);
                // falls through: the drag icon stays draggable as well
            case DRAG_ICON:
                ad_move.setOnTouchListener( touchListener);
            default:
                break;
        }

        // The icon is only ever made visible here; with the setting off, it keeps the layout's own
        // visibility.
        if( settings.smallBanner.dragIconDisplayed ) ad_move.setVisibility(View.VISIBLE);

        addsImage.setImageBitmap(session.getSmallBanner());

        m_loading = inCallView.findViewById(R.id.loadingPanel);
        m_loading.setVisibility(View.GONE);

        TextView closeIconBg =  inCallView.findViewById(R.id.close_icon_bg);
        closeIconBg.setTypeface(faSolid);

        TextView btnClose = inCallView.findViewById(R.id.close_icon);
        btnClose.setTypeface(faRegular);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("XXX","Close");
                // This only hides the small banner. The window stays attached until the call ends or
                // the next banner shows.
                m_layout.setVisibility(View.GONE);
            }
        });

        // Attached last, after every child and listener is in place; adding an overlay window
        // needs the draw-over-other-apps permission.
        m_wm.addView(m_layout, windowManagerParams);
    }

    /**
     * Returns overlay parameters for the small banner; the MATCH_PARENT size given to the
     * constructor is replaced right after by the given height and width.
     */
    private WindowManager.LayoutParams onCallWindowLayout(int x, int y, int height, int width){

        // for Android >= 8.0 (API 26) overlays have to use TYPE_APPLICATION_OVERLAY
        final int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT , WindowManager.LayoutParams.MATCH_PARENT, LAYOUT_FLAG,
                /** Touches outside the window go to the windows below; shown over the lock screen and wakes the screen **/
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSPARENT);
        // initial height & width
        // initial position
        windowManagerParams.height = height;
        windowManagerParams.width = width;
        windowManagerParams.x = x;
        windowManagerParams.y = y;
        // TOP gravity makes y an offset from the top edge, which is the value the drag handler
        // writes.
        windowManagerParams.gravity = Gravity.TOP;
        return windowManagerParams;
    }

    /**
     * Shows the full-screen after-call banner with a click-through to the ad URL, close and hide
     * controls, a slide-in menu and a ten-second auto-close.
     */
    private void showBigBanner(final AdSession session){

        closeSmallBanner();

        closeBigBanner();

        final int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        // Width and height stay MATCH_PARENT here, unlike the small banner's parameters.
        final WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT , WindowManager.LayoutParams.MATCH_PARENT, LAYOUT_FLAG,
                /** Dims what is behind, covers the whole screen, shown over the lock screen and wakes the screen **/
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSPARENT );
        // Fullscreen view
        m_afterCallLayout = new LinearLayout(m_context);
        m_afterCallLayout.setBackgroundColor(Color.BLACK);
        m_afterCallLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View afterCallView = inflater.inflate(R.layout.calladds, m_afterCallLayout, false);
        m_afterCallLayout.addView(afterCallView);
        afterCallView.setSelected(true);
        afterCallView.bringToFront();
        afterCallView.findFocus();

        ImageView addsImage = afterCallView.findViewById(R.id.addsImage);
        addsImage.setImageBitmap(session.getBigBanner());

        afterCallView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

        final RelativeLayout feedbackPanel = afterCallView.findViewById(R.id.feedback_panel);


        // The feedback panel stays only while the session's feedback is still NO_PRESS.
        if( session !=null && session.getFeedback() != Feedback.NO_PRESS )
            feedbackPanel.setVisibility(View.GONE);

        addsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once, so a second tap cannot open the URL again.
                v.setClickable(false);
                Log.e("XXX","Clicked");
                feedbackPanel.setVisibility(View.GONE);

                String url = null;
                if ( session != null ) {
                    url = session.getUrl();
                    openUrl( url );
                }

                // Closes whenever the URL is non-null, even when blank, although openUrl opens
                // nothing for a blank one.
                if(url!=null) closeBigBanner();
            }
        });

        // Both containers get the status bar height added to their top padding, so their content
        // starts below it.
        Set<View> containers = new HashSet<>();


        containers.add( afterCallView.findViewById(R.id.timer_container) );
        containers.add( afterCallView.findViewById(R.id.feedback_panel)  );

        for( View container : containers )
            container.setPadding(   container.getPaddingLeft(),
                    offsetTop + container.getPaddingTop(),
                    container.getPaddingRight(),
                    container.getPaddingBottom() );


        TextView closeIconBg =  afterCallView.findViewById(R.id.close_icon_bg);
        closeIconBg.setTypeface(faSolid);
        TextView btnClose = afterCallView.findViewById(R.id.close_icon);
        btnClose.setTypeface(faRegular);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("XXX","Close");
                feedbackPanel.setVisibility(View.GONE);
                closeBigBanner();
            }
        });

        LinearLayout btnHide = afterCallView.findViewById(R.id.ads_hide);
        btnHide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("XXX","Hide");
                feedbackPanel.setVisibility(View.GONE);

                // Marks the session as hidden and sends that feedback before the banner closes.
                if( session != null ) {
                    session.setFeedback( Feedback.HIDE_BANNER );
                    new AdFeedbackTask(session, session.getFeedback()).execute();
                }
                isMenuShown = false;
                closeBigBanner();
            }
        });

        final Animation animButtonPushed = AnimationUtils.loadAnimation( m_context, R.anim.button_pushed);

        final Animation animShowMenu = AnimationUtils.loadAnimation( m_context, R.anim.show_menu);
        final Animation animHideMenu = AnimationUtils.loadAnimation( m_context, R.anim.hide_menu);

        TextView caret = afterCallView.findViewById(R.id.icon_caret);
        caret.setTypeface(faSolid);

        TextView iconEye = afterCallView.findViewById(R.id.icon_eye);
        iconEye.setTypeface(faSolid);

        final LinearLayout hiddenMenu = afterCallView.findViewById(R.id.hidden_menu);
        final TextView btnMenu = afterCallView.findViewById(R.id.menu_icon);
        btnMenu.setTypeface(faSolid);
        btnMenu.setVisibility(View.VISIBLE);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                view.startAnimation(animButtonPushed);

                // Showing sets VISIBLE before its animation; hiding sets GONE only when the hide
                // animation ends, so the menu stays visible while it slides out.
                if( !isMenuShown ) {

                    hiddenMenu.setVisibility(View.VISIBLE);
                    hiddenMenu.startAnimation( animShowMenu );
                    isMenuShown = true;

                }
                else {

                    // Each hide sets a new listener, replacing the previous one on the shared
                    // animation.
                    animHideMenu.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            hiddenMenu.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    hiddenMenu.startAnimation( animHideMenu );
                    isMenuShown = false;

                }

            }

        });


        m_wm.addView(m_afterCallLayout, windowManagerParams);


        /** Obtain the timer textview **/
        TextView tv_timer = afterCallView.findViewById(R.id.tv_timer);
        //* Begin countdown for 10 seconds with interval of 1 second, then remove the custom view when the countdown is completed **/
        m_countdown_timer = new CountDownTimer(10000, 1000) {
            // Integer division shows whole seconds left; for example, 9500 ms remaining shows 9
            // sec.
            public void onTick(long millisUntilFinished) {
                tv_timer.setText(String.format(Locale.getDefault(), "%d sec", millisUntilFinished / 1000));
            }

            // Closes through closeBigBanner, which also clears the timer field.
            public void onFinish() {
                closeBigBanner();
            }
        };

        m_countdown_timer.start();

    }

    /**
     * Public entry for a call start; being synchronized, it is serialized with stopAds and the
     * drag handler on this instance.
     */
    synchronized public void startAds( ){
        callStarted();
    }

    /**
     * Resets the menu toggle before the after-call banner is built, so its menu button starts by
     * showing the menu.
     */
    synchronized public void stopAds( ){
        isMenuShown = false;
        callFinished();
    }

    /**
     * checkDrawOverlayPermission
     * @return true if the SYSTEM_ALERT_WINDOW permission is
     *     granted , false otherwise
     * */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkDrawOverlayPermission( ) {
        // canDrawOverlays exists only from API 23, which is why the method is marked for that
        // target.
        return Settings.canDrawOverlays(m_context);
    }

    /**
     * Starts a view intent for the ad link; null or blank URLs are ignored.
     */
    private void openUrl(String url){
        Log.d("openUrl", "--" + url);
        if( url==null || url.trim().isEmpty() ) return;

        Log.d("XXX", url );

        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        // These are the support library's Custom Tabs extra keys, read by browsers that support
        // them.
        i.putExtra("android.support.customtabs.extra.SESSION", m_context.getPackageName());
        i.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        i.setData(Uri.parse(url));

        // Needed because the context may not be an activity, and starting an activity from such a
        // context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        m_context.startActivity( i );

    }

    /**
     * Fetches one validated ad session: cached sessions are tried in order, and only an empty
     * cache triggers a server request.
     */
    private class getAdsTask extends AsyncTask<String, Integer, AdSession> {

        AdListCache m_cache = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The cache is created on the thread that calls execute, before doInBackground runs.
            m_cache = new AdListCache(m_context);
        }

        @Override
        protected AdSession doInBackground(String... params) {

            // Each pass takes the next cached session: a valid one is returned, an invalidated one
            // is deleted and the next is tried, and null means the cache is empty. For example, a
            // cache of invalid A then valid B deletes A and returns B.
            while( true ) {

                AdSession session = m_cache.getNextSession();

                try { // validate
                    wrapper.validateSession(session);
                    return session;
                }

                catch( SessionInvalidatedException ex ) {
                    // Only sessions the server reports as invalidated are deleted. Other errors
                    // leave the session cached and end the task, unless the cache is empty.
                    m_cache.deleteSession( session.getSession_id() );
                }

                catch (Exception e) {
                    e.printStackTrace();
                    if( session != null ) return null;
                }

                if( session == null ) break;

            } // while( true )

            // reaching here cache is empty, so request from server
            try {
                // Stores a new advert with both banners preloaded, then returns whatever the cache
                // now offers next.
                m_cache.addSession(
                        wrapper.getAdvert( new GeoPosition(m_config.getLastLocationLat(),m_config.getLastLocationLon()),
                                BannersPreloadPolicy.BOTH_BANNERS_PRELOAD));

                return m_cache.getNextSession();
            }
            catch (IOException | ApiException | ApiValidationException | NoAdvertisementFoundException e) {
                e.printStackTrace();
            }

            // Null when the request failed or found no advert; the callbacks in this class ignore
            // a null session.
            return null;
        }

    }


    /**
     * Sends one feedback value for a session on a background thread; API and I/O errors are only
     * printed, and the result is always null.
     */
    private class AdFeedbackTask extends AsyncTask<String, Integer, Integer> {

        public AdFeedbackTask(AdSession session, Feedback feedback) {
            this.session = session;
            this.feedback = feedback;
        }

        final AdSession session;
        final Feedback feedback;

        @Override
        protected Integer doInBackground(String... params) {

            try {
                wrapper.feedback(session, feedback);
            } catch (ApiException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;

        }
    }



}
