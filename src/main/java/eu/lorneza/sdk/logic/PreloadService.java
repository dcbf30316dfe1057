/*
 * Background service that fills the ad cache when it is empty. Each start command launches at most
 * one preload task, which requests one advert from the server, logs the cached session ids and
 * then stops the service. From Android 8.0 it runs in the foreground with a notification, set up
 * in both onCreate and onStartCommand. A static flag blocks overlapping preloads until the running
 * task's onPostExecute clears it.
 */
package eu.lorneza.sdk.logic;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import eu.lorneza.api.ApiException;
import eu.lorneza.api.ApiValidationException;
import eu.lorneza.api.BannersPreloadPolicy;
import eu.lorneza.api.GeoPosition;
import eu.lorneza.api.NoAdvertisementFoundException;
import eu.lorneza.api.entities.AdSession;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class PreloadService extends Service {

    private MainConfig m_config;
    private static final String TAG = "PreloadService";

    private eu.lorneza.api.LorneZa wrapper;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        m_config = new MainConfig(this);
        try {
            wrapper = new eu.lorneza.api.LorneZa(
                    m_config.getUrl(),
                    this);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        super.onCreate();

        // for >= Android 8 (O) we need notification on the top
        // for this service
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            Notification n = NotificationBuilder.buildNotification(this);

            // On Android 8.0 and later, a service launched with startForegroundService must call
            // startForeground soon after; onStartCommand reuses the same notification id 3.
            startForeground(3, n);
        }

    }

    /**
     * Static, so it outlives a single service instance; set before the task starts and cleared
     * only in its onPostExecute.
     */
    private static boolean currentlyPreload = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification n = NotificationBuilder.buildNotification(this);

            startForeground(3, n);
        }

        if( !currentlyPreload ) {
            currentlyPreload = true;
            new getAdsListTask().execute();
        }// if

        // Not sticky: if the process is killed, the service is not recreated until started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private class getAdsListTask extends AsyncTask<String, Integer, Integer> {

        AdListCache m_cache = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_cache = new AdListCache(getApplicationContext());
            Log.i(TAG, "getAdsListTask.onPreExecute");
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.i(TAG, "getAdsListTask.doInBackground");

            // Nothing is fetched unless the wrapper is logged in; a null result still reaches
            // onPostExecute, which clears the flag and stops the service.
            if( !wrapper.isLoggedIn() ) return null;

            List<AdSession> cachedSessions = m_cache.getSessions();
            // A cache that already holds sessions means there is nothing to preload.
            if( !cachedSessions.isEmpty() ) return null;

            List<AdSession> sessions = new ArrayList<>();
            // we have nothing for cache, so request from server
            try {
                sessions.add(
                        wrapper.getAdvert( new GeoPosition( m_config.getLastLocationLat(),m_config.getLastLocationLon() ),
                                BannersPreloadPolicy.BOTH_BANNERS_PRELOAD));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ApiException e) {
                e.printStackTrace();
                return null;
            } catch (ApiValidationException e) {
                e.printStackTrace();
                return null;
            } catch (NoAdvertisementFoundException e) {
                // Finding no advert does not end the task: the list stays empty, and the code
                // continues to the logging below and returns 0.
                e.printStackTrace();
            }

            for( AdSession adSession : sessions )
                m_cache.addSession(adSession);

            // Logging only: lists the cached ids and the session the cache would hand out next.
            cachedSessions = m_cache.getSessions();
            for( AdSession adSession : cachedSessions )
                Log.d("XXX",adSession.getSession_id());

            AdSession session = m_cache.getNextSession();
            if ( session != null)
                Log.d("XXX", "NEXT "+ session.getSession_id()  );

            return 0;
        }

        @Override
        protected void onPostExecute(Integer rows) {
            Log.i(TAG, "getAdsListTask.onPostExecute");
            currentlyPreload = false;
            // Stops the service after every run, whatever the outcome.
            stopSelf();
        }
    }

}
