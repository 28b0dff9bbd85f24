// Stand-in for the Toasty library: plain toasts with the given text.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts for errors and information; the caller shows them.
 */
public class Toasty {

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
