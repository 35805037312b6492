package quatetix.blocmobile.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import quatetix.blocmobile.BlocMobile;

/**
 * Custom text edit view that uses the app's fonts
 *
 * Instead of using system fonts, a class must be derived from the theoretical 'EditText' class and
 * injected with a reference to the font being used. This is in line with the project implementation
 * strategy, where several custom views with different fonts need to be added to the project for
 * widgets to override the default layout views.
 */

public class CustomFontEditText extends AutoCompleteTextView {

    /**
     * Basic variable constructor (no AttributeSets). NOTE: Default typeface is not applied
     * automatically.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontEditText(Context context) {
        // Instances built in code with this constructor keep the system font unless the caller
        // sets a typeface.
        super(context);
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontEditText(Context context, AttributeSet attrs) {
        // This constructor is used for XML inflation. Since the class extends
        // AutoCompleteTextView, these fields can also show a suggestion dropdown.
        super(context, attrs);
        setDefaultTypeface();
    }

    /**
     * Variable constructor (with APs). Automatically set the default typeface of the derived
     * widget according to the default font.
     *
     * @param context The context from which this C'tor is called.
     */
    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        // The font is applied after super so it overrides any typeface from attrs or defStyle.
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
        setTypeface(defaultType);
    }
}
