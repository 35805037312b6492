package quatetix.blocmobile.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import quatetix.blocmobile.BlocMobile;

/**
 * Custom checkbox view that uses the app's fonts
 *
 * Instead of using system fonts, a class must be derived from the theoretical 'Button' class and
 * injected with a reference to the font being used. This is in line with the project implementation
 * strategy, where several custom views with different fonts need to be added to the application
 * layouts for the font of checkbox widgets.
 */

public class CustomFontCheckbox extends CheckBox {

    /**
     * Basic variable constructor (no AttributeSets). Automatically set the default typeface of the
     * derived widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontCheckbox(Context context) {
        super(context);
        setDefaultTypeface();
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontCheckbox(Context context, AttributeSet attrs) {
        // Layout inflation uses this constructor. Setting the typeface after super overrides any
        // typeface or fontFamily from the XML attributes.
        super(context, attrs);
        setDefaultTypeface();
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontCheckbox(Context context, AttributeSet attrs, int defStyle) {
        // The styled constructor applies the same font, so checkboxes match whichever way they are
        // built.
        super(context, attrs, defStyle);
        setDefaultTypeface();
    }

    /**
     * Reference to the application-level collection of fonts. The font is set to this derived
     * widget.
     */
    private void setDefaultTypeface() {
        // The lookup is by ordinal, so it depends on the enum order matching
        // BlocMobile.getTypeFace's indices.
        Typeface defaultType = BlocMobile.getTypeFace(BlocMobileTypeFace.AvenirRegular.ordinal());
        this.setTypeface(defaultType);
    }
}
