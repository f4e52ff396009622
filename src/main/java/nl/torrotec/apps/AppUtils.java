package nl.torrotec.apps;

import android.content.Context;

/**
 * Reads facts about the app from its package.
 */
public class AppUtils {
    /**
     * The string resource id of the app's label, 0 when the label is plain text.
     */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label for the given string resource id, or the app's label when the id is 0 or -1.
     */
    public static String getAppLabel(Context context, int labelId) {
        if (labelId != 0 && labelId != -1) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
