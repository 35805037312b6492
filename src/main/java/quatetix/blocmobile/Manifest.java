/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package quatetix.blocmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="bloc.blocmobile.permission.C2D_MESSAGE";
    }
}
