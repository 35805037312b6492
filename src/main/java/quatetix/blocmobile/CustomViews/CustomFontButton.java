package quatetix.blocmobile.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import quatetix.blocmobile.BlocMobile;

/**
 * Custom button view that uses the app's fonts
 *
 * Instead of using system fonts, a class must be derived from the theoretical 'Button' class and
 * injected with a reference to the font being used. This is in line with the project implementation
 * strategy, where several custom views with different fonts need to be added to the project for
 * widgets to override the default layout views.
 */

public class CustomFontButton extends Button {

    /**
     * Basic variable constructor (no AttributeSets). Automatically set the default typeface of the
     * derived widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontButton(Context context) {
        super(context);
        setDefaultTypeface();
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontButton(Context context, AttributeSet attrs) {
        // Layout inflation uses this constructor. The font is applied after super so it overrides
        // any typeface the XML attributes set.
        super(context, attrs);
        setDefaultTypeface();
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        // Style-based construction gets the same font, so every path through the constructors ends
        // with the app font.
        super(context, attrs, defStyle);
        setDefaultTypeface();
    }

    /**
     * Reference to the application-level collection of fonts. The font is set to this derived
     * widget.
     */
    private void setDefaultTypeface() {
        // The lookup is by ordinal, so it depends on BlocMobileTypeFace's order matching
        // getTypeFace's indices.
        Typeface defaultType = BlocMobile.getTypeFace(BlocMobileTypeFace.AvenirRegular.ordinal());
        this.setTypeface(defaultType);
    }
}
