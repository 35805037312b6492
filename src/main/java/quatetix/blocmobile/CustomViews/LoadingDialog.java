/*
 * Non-cancelable progress dialog built from the loading_dialog layout, with a message line and a
 * progress bar. onCreate sets the content view, then show() fixes the width and looks up both
 * views, so setMessage and setDeterminate work only after show() has run. The setProgress methods
 * look the bar up again on each call. Replacing existing text fades it out and back in.
 */
package quatetix.blocmobile.CustomViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import quatetix.blocmobile.R;

public class LoadingDialog extends AlertDialog {

    private TextView loadingMessage;
    private ProgressBar progressBar;
    private Activity activity;

    /**
     * Default constructor
     *
     * @param activity Reference to parent activity
     */
    public LoadingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void show() {
        super.show();
        // Converts 230dp to pixels for the screen density, e.g. 460 px at density 2.0; the
        // window's current height is kept.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, activity.getResources().getDisplayMetrics());
        getWindow().setLayout(px, getWindow().getAttributes().height);
        // These views exist only after super.show() has led to onCreate and setContentView.
        loadingMessage = (TextView) findViewById(R.id.loading_message);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        // Below API 21 the indeterminate drawable is wrapped by DrawableCompat so it can be tinted
        // with brand_primary, and the wrapped copy must be set back on the bar to take effect.
        if (Build.VERSION.SDK_INT < 21) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            // Wrap progressbar's drawable with color tint and resave
            final Drawable drawableProgress = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawableProgress, activity.getResources().getColor(R.color.brand_primary));
            progressBar.setIndeterminateDrawable(drawableProgress);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        setCancelable(false);
    }

    public void setMessage(final String newText) {
        // When no text is showing yet, for example on the first call, the text is set at once
        // without animating.
        if (loadingMessage.getText().toString().isEmpty()) {
            loadingMessage.setText(newText);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    // Fades to 0 over 200 ms, then one reversed repeat brings it back to 1, for
                    // 400 ms in all; the text is swapped at the repeat, while the view is
                    // invisible.
                    anim.setDuration(200);
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Sets the text again at the end, so the final text is right even if
                            // the repeat callback did not change it.
                            loadingMessage.setText(newText);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            loadingMessage.setText(newText);
                        }
                    });
                    loadingMessage.startAnimation(anim);
                }
            });
        }
    }

    public void setDeterminate(boolean isDeterminate) {
        // Passing true makes the bar determinate.
        progressBar.setIndeterminate(!isDeterminate);
    }

    public void setProgress(int progress) {
        // Looks the bar up again instead of relying on the field that show() fills.
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        progressBar.setProgress(progress);
    }

    public void setProgress(int maximum, int progress) {
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        progressBar.setMax(maximum);
        // The maximum is set before the progress so the value is clamped to the new range, e.g.
        // (10, 15) shows 10.
        setProgress(progress);
    }

    public void setProgressMaximum(int maximum) {
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        progressBar.setMax(maximum);
    }
}
