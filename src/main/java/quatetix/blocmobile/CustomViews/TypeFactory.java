package quatetix.blocmobile.CustomViews;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Abstracted collection of typefaces. This factory retains a reference to all of the fonts used in
 * the application. It also serves as a one-stop location for changing the fonts used in the
 * application.
 */

public class TypeFactory {

    /* Path to the custom font in the app's asset pool. */
    private final String AVENIR_REGULAR = "fonts/avenir_regular.otf";
    /* Path to the custom font in the app's asset pool. */
    private final String AVENIR_BOLD = "fonts/avenir_bold.otf";
    /* Path to the custom font in the app's asset pool. */
    private final String SICA_BOLD = "fonts/sica_bold.otf";
    /* Object reference to the 'Avenir - Regular' typeface on the device. */
    private Typeface avenirRegular;
    /* Object reference to the 'Avenir - Bold' typeface on the device. */
    private Typeface avenirBold;
    /* Object reference to the 'Sica - Bold' typeface on the device. */
    private Typeface sicaBold;

    /**
     * Default constructor
     *
     * @param context The context from which to pull the assets (correlates to your asset pool).
     */
    public TypeFactory(Context context) {
        // Load all fonts into their respective objects
        avenirRegular = Typeface.createFromAsset(context.getAssets(), AVENIR_REGULAR);
        // All three fonts load eagerly here. createFromAsset throws at construction if an asset
        // path is missing.
        avenirBold = Typeface.createFromAsset(context.getAssets(), AVENIR_BOLD);
        sicaBold = Typeface.createFromAsset(context.getAssets(), SICA_BOLD);
    }

    /**
     * Typeface accessor.
     *
     * @return Typeface to be used as default font
     */
    public Typeface getAvenirRegular() {
        // The same instance is returned on every call, so views share one Typeface rather than
        // reloading the asset.
        return avenirRegular;
    }

    /**
     * Typeface accessor.
     *
     * @return The 'Avenir - Bold' typeface
     */
    public Typeface getAvenirBold() {
        return avenirBold;
    }

    /**
     * Typeface accessor.
     *
     * @return The 'Sica - Bold' typeface
     */
    public Typeface getSicaBold() {
        return sicaBold;
    }
}
