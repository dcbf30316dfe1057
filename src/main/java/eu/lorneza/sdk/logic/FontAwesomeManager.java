package eu.lorneza.sdk.logic;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of the icon fonts in the assets, each created once per path.
 */
class FontAwesomeManager {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Synchronized because the static map is a plain HashMap. Each path is created from the assets
     * once and shared from then on.
     */
    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
