package quatetix.blocmobile.CustomViews;

/**
 * Global enumeration of fonts included in our application.
 */

public enum BlocMobileTypeFace {
    /**
     * Views pass ordinal() to BlocMobile.getTypeFace, so reordering these constants changes which
     * font every view receives.
     */
    AvenirRegular,
    AvenirBold,
    SicaBold
}
