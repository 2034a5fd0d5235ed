package app.inventory2;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

import app.device2.ServiceLocator;
import app.gateway.Gateway;
import app.inventory2.Inventory.Cancellable;
import util.Preconditions;

/**
 * Loads one inventory page in the background and reports the parsed model to the listener on the
 * UI thread.
 */
public class PageLoader {

    public static class LoadParams {
        public final InputStream stream;
        public final long offset;
        public final Handler handler;

        public LoadParams(InputStream stream, Handler handler, long offset, DatabaseCleaner cleaner) {
            this.stream = stream;
            this.offset = offset;
            this.handler = handler;
        }
    }

    public class LoadTask extends AsyncTask<LoadParams, Integer, NetworkModel> implements
            Cancellable {

        @Override
        public NetworkModel doInBackground(LoadParams... params) {
            // Exactly one LoadParams is expected per execution.
            Preconditions.checkEquals(1, params.length);
            InputStream stream = params[0].stream;
            Handler handler = params[0].handler;
            long offset = params[0].offset;

            if (isCancelled()) {
                return null;
            }

            try {
                if (seekable) {
                    // A read limit of Integer.MAX_VALUE lets reset() rewind past everything
                    // saveInventory reads. The stream must support mark.
                    stream.mark(Integer.MAX_VALUE);

                    ServiceLocator.getStorageManager().saveInventory(source, stream, PageLoader.this.offset);

                    stream.reset();
                }
            } catch (IOException e) {
                // An I/O failure reaches the listener as a null model.
                return null;
            }

            return NetworkModel.parse(handler, stream, this, offset, PageLoader.this.cleaner);
        }

        @Override
        public void onPostExecute(NetworkModel result) {
            // onPostExecute runs on the UI thread, so the listener is called there.
            deliverResult(result);
        }

        @Override
        public void onCancelled() {
            // A cancelled load clears the task without notifying the listener.
            releaseTask();
        }

    }

    public interface LoadListener {

        public void onLoadResult(PageLoader loader, long offset, NetworkModel data);

    }

    public LoadTask task;

    public InputStream stream;

    public long offset;

    public LoadListener listener;

    public boolean seekable;

    public Gateway source;

    public DatabaseCleaner cleaner;

    /**
     * Creates a loader.
     *
     * @param source The source to load from.
     * @param stream An input stream.
     * @param seekable Whether the stream is first passed to the storage manager and then reset.
     * @param offset The offset of the page.
     * @param im The inventory manager.
     * @param listener The listener.
     * @param cleaner The database cleaner passed to the parser.
     */
    public PageLoader(Gateway source, InputStream stream, boolean seekable, long offset,
                      InventoryManager im, LoadListener listener, DatabaseCleaner cleaner) {
        this.source = source;
        this.stream = stream;
        this.offset = offset;
        this.seekable = seekable;
        this.listener = listener;
        this.cleaner = cleaner;
    }

    public final void releaseTask() {
        Preconditions.checkNotNull(task);

        task = null;
    }

    public final void deliverResult(NetworkModel result) {
        Preconditions.checkNotNull(task);

        // The task is cleared before the listener runs, so the listener may call start() again.
        task = null;

        if (listener != null) {
            listener.onLoadResult(this, offset, result);
        }
    }

    public void start() {
        // Only one load at a time. start() is allowed again only after a result is delivered or
        // the task is cancelled.
        Preconditions.checkNull(task);

        task = new LoadTask();
        // new Handler() binds to the calling thread's Looper, so start() must run on a thread that
        // has one.
        task.execute(new LoadParams(stream, new Handler(), offset, cleaner));
    }
}
