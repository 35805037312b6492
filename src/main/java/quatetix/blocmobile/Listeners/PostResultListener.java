/*
 * Single callback that hands its implementer one result string.
 */
package quatetix.blocmobile.Listeners;

public interface PostResultListener {
    public abstract void onPostWithResult(String result);
}
