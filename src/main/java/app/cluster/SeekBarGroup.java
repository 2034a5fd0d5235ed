package app.cluster;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import util.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Links several SeekBars so that touch and progress events on any of them reach every registered
 * SeekBarListener. Pressing a bar starts tracking and cancels any pending reset. When the last
 * pressed bar is released, a reset runs 15 seconds later, ends tracking and calls onReset on each
 * listener. While tracking, setProgress keeps every bar at the last tracked value instead of the
 * value passed in.
 */
public class SeekBarGroup {
    private final Handler handler;
    private Map<SeekBar, SeekBarListener> listeners = new HashMap<SeekBar, SeekBarListener>();
    private Set<SeekBar> pressedBars = new HashSet<SeekBar>();
    private final ResetTask resetTask = new ResetTask();
    private boolean tracking;
    private int lastProgress;


    public SeekBarGroup(Handler handler) {
        this.handler = handler;
    }

    public void addListener (SeekBar bar, SeekBarListener listener) {
        listeners.put(bar, listener);
        // Every bar gets the same shared listener, so events from any bar go to all listeners,
        // including the one for that bar itself.
        bar.setOnSeekBarChangeListener(seekListener);
    }

    public void removeListener (SeekBar bar) {
        bar.setOnSeekBarChangeListener(null);
        listeners.remove(bar);
    }


    public boolean hasPressedBars() {
        return !pressedBars.isEmpty();
    }


    private final OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            pressedBars.remove(seekBar);
            // The reset is scheduled only once no bar is held, so releasing one of two pressed
            // bars keeps tracking on.
            if (!hasPressedBars())
                handler.postDelayed(resetTask, 15000);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pressedBars.add(seekBar);
            tracking = true;
            handler.removeCallbacks(resetTask);
            for (Entry<SeekBar, SeekBarListener> entry : listeners.entrySet())
                entry.getValue().onTrackingStart(SeekBarGroup.this, entry.getKey());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A change made by the user while not tracking fails this check.
            Preconditions.checkState(!fromUser || tracking);
            if (tracking) {
                lastProgress = progress;
            }
            for (Entry<SeekBar, SeekBarListener> entry : listeners.entrySet())
                entry.getValue().onProgress(SeekBarGroup.this, entry.getKey(), progress, tracking);
        }
    };


    public void setProgress(int progress) {
        // while the user is dragging, keep the user's value
        int result = tracking ? lastProgress : progress;
        // For example, with lastProgress at 40 during tracking, setProgress(70) sets every bar to
        // 40; after the reset it sets 70.
        for (Entry<SeekBar, SeekBarListener> entry : listeners.entrySet())
            entry.getKey().setProgress(result);
    }



    private final class ResetTask implements Runnable {
        @Override
        public void run() {
            // Runs only after the 15 s delay, and any press in between removes it, so no bar
            // should be held here.
            Preconditions.checkState(!hasPressedBars());
            handler.removeCallbacks(resetTask);
            tracking = false;
            for (Entry<SeekBar, SeekBarListener> entry : listeners.entrySet())
                entry.getValue().onReset(SeekBarGroup.this, entry.getKey());
        }
    }


    public interface SeekBarListener {
        void onReset(SeekBarGroup group, SeekBar bar);
        void onProgress(SeekBarGroup group, SeekBar bar, int progress, boolean tracking);
        void onTrackingStart(SeekBarGroup group, SeekBar bar);
    }
}
