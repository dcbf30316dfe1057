/*
 * Static helpers that test runtime permissions, treating releases before Android 6.0 as having
 * every permission granted, since those grant permissions at install time.
 */
package eu.lorneza.sdk.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

class Permissions {

    private static final String[] EMPTY = new String[0];

    /**
     * False as soon as one permission is denied or the check throws; an empty array gives true.
     */
    public static boolean CheckPermission(Context context, String[] permissions){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;

        try {

            for( String permission : permissions ) {
                int r = ContextCompat.checkSelfPermission(context, permission);
                if (r == PackageManager.PERMISSION_DENIED)
                { return false; }
            }

        } catch ( Throwable ex ){
            return false;
        }
        return true;
    }

    /**
     * Returns the permissions not yet granted, in input order; the array is empty below API 23 and
     * when all are granted.
     */
    public static String[] getNotGranted(Context context, String[] permissions){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return EMPTY;

        List<String> toBeGranted = new ArrayList<String>();
        for( String permission : permissions ) {
            int r = ContextCompat.checkSelfPermission(context, permission);
            if (r != PackageManager.PERMISSION_GRANTED)
                toBeGranted.add(permission);
        }

        String[] result = new String[ toBeGranted.size() ];
        toBeGranted.toArray(result);

        return result;
    }

}
