/*
 * Tracks progress indicators by id and the banner views bound to them, and pushes the indicator
 * shown last into every bound view. Any indicator change calls refresh, which copies the bindings
 * under the lock and runs update for each one. update picks the top of the shown list under the
 * lock and then fills the view on the activity's UI thread. Views are added with bind and removed
 * with dismiss, using the token bind returned.
 */
package events;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import app.util.StatusMessage;

/**
 * Status banner shared by the screens. Each job that reports progress or state owns one
 * ProgressIndicator (by id). A screen puts the banner view into its layout with createView and
 * binds it while it is resumed; the banner then shows the indicator shown last, or nothing.
 */
public class Notifier {

    /**
     * Holds one indicator per id; createIndicator returns the existing one for a repeated id.
     */
    private final SparseArray<ProgressIndicator> indicators = new SparseArray<>();
    /** Shown indicators, the one shown last at the end. */
    private final List<ProgressIndicator> shown = new ArrayList<>();
    private final List<Binding> bindings = new ArrayList<>();

    private static final class Binding {
        final ViewGroup view;
        final Activity activity;

        Binding(ViewGroup view, Activity activity) {
            this.view = view;
            this.activity = activity;
        }
    }

    /** Inflates the banner into the animator and returns it. */
    public static ViewGroup createView(Context context, ViewAnimator container) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.notification_banner, container, false);
        container.addView(view);
        // The animator starts hidden, and update makes it visible only when an indicator is shown.
        container.setVisibility(View.GONE);
        return view;
    }

    /** Shows the indicators in the view until dismiss is called with the returned token. */
    public Object bind(ViewGroup view, Activity activity) {
        Binding binding = new Binding(view, activity);
        synchronized (this) {
            bindings.add(binding);
        }
        // Fills the new view at once with the current top indicator instead of waiting for the
        // next change.
        update(binding);
        return binding;
    }

    public void dismiss(Object token) {
        synchronized (this) {
            // The token is the Binding itself, so removing it by equality finds the same object,
            // and an unknown token changes nothing.
            bindings.remove(token);
        }
    }

    public synchronized ProgressIndicator createIndicator(int id) {
        ProgressIndicator indicator = indicators.get(id);
        if (indicator == null) {
            indicator = new ProgressIndicator(id);
            indicators.put(id, indicator);
        }
        return indicator;
    }

    private void refresh() {
        List<Binding> current;
        synchronized (this) {
            // Copying the bindings lets update run without holding the lock, so a bind or dismiss
            // in the meantime does not disturb the loop.
            current = new ArrayList<>(bindings);
        }
        for (Binding b : current)
            update(b);
    }

    private void update(final Binding binding) {
        final ProgressIndicator top;
        synchronized (this) {
            // Only the top indicator is chosen under the lock; its fields are read later on the UI
            // thread.
            top = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        }
        binding.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container is the animator the banner was added to in createView, so hiding
                // it hides the whole banner.
                View container = (View) binding.view.getParent();
                if (top == null) {
                    container.setVisibility(View.GONE);
                    return;
                }
                Context context = binding.activity;
                TextView title = binding.view.findViewById(R.id.notification_title);
                TextView message = binding.view.findViewById(R.id.notification_message);
                ProgressBar progress = binding.view.findViewById(R.id.notification_progress);
                title.setText(top.title == null ? "" : top.title.resolve(context));
                message.setText(top.message == null ? "" : top.message.resolve(context));
                message.setVisibility(top.message == null ? View.GONE : View.VISIBLE);
                progress.setVisibility(top.progressShown ? View.VISIBLE : View.GONE);
                // A null progress makes the bar indeterminate. For example, setProgress(40) shows
                // a bar at 40, while setProgress(null) shows a running bar with no end.
                progress.setIndeterminate(top.progress == null);
                if (top.progress != null)
                    progress.setProgress(top.progress);
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    public class ProgressIndicator {
        public final int id;
        StatusMessage title;
        StatusMessage message;
        Integer progress;
        boolean progressShown;

        ProgressIndicator(int id) {
            this.id = id;
        }

        /**
         * The setters only store values, and nothing is drawn until show, showProgress,
         * hideProgress, hide or refresh runs.
         */
        public ProgressIndicator setTitle(StatusMessage title) {
            this.title = title;
            return this;
        }

        public ProgressIndicator setStatus(StatusMessage status) {
            return setTitle(status);
        }

        public ProgressIndicator setMessage(StatusMessage message) {
            this.message = message;
            return this;
        }

        /** Percent done, or null while the end is unknown. */
        public ProgressIndicator setProgress(Integer progress) {
            this.progress = progress;
            return this;
        }

        public void showProgress() {
            progressShown = true;
            refresh();
        }

        public void hideProgress() {
            progressShown = false;
            refresh();
        }

        public void show() {
            synchronized (Notifier.this) {
                // Removing first moves an indicator that is already shown to the end, so showing
                // it again brings it to the top without a duplicate.
                shown.remove(this);
                shown.add(this);
            }
            refresh();
        }

        /** Shows the indicator with its progress bar. */
        public void start() {
            progressShown = true;
            show();
        }

        public void hide() {
            synchronized (Notifier.this) {
                // Hiding the top indicator lets the one shown before it appear again; with none
                // left, the banner hides.
                shown.remove(this);
            }
            refresh();
        }

        public void dismiss() {
            hide();
        }

        public void finish() {
            hide();
        }

        public void refresh() {
            Notifier.this.refresh();
        }
    }
}
