/*
 * Parses an inventory on a background thread and delivers it to the request's callback on the main
 * thread. doInBackground takes at most one StepParams and uses its stream and serial. With no
 * stream, it falls back to the InventoryManager's stored snapshot and that snapshot's serial.
 * onPostExecute calls the callback only when request, callback and result are all non-null.
 */
package app.editor;

import android.os.AsyncTask;

import app.device2.ServiceLocator;
import app.gateway.GatewayStore;
import app.inventory2.Inventory;
import app.inventory2.InventoryManager;
import util.Preconditions;

import java.io.InputStream;

public class LoadTask extends AsyncTask<app.editor.StepParams, Void, Inventory> {
    public app.editor.StepParams request;

    public LoadTask() {
    }

    @Override
    public Inventory doInBackground(app.editor.StepParams... params) {
        // Zero or one parameter is allowed; more fails the check.
        Preconditions.checkState(params == null || params.length == 0 || params.length == 1);
        request = params == null || params.length == 0
                ? null : params[0];
        InventoryManager m = ServiceLocator.getInventoryManager();
        GatewayStore.InventorySnapshot snapshot = m.getSnapshot();
        long serial = request != null ? request.serial : 0L;
        InputStream data = request != null ? request.stream : null;
        // fall back to the stored snapshot when no stream was given
        if (data == null && snapshot != null) {
            data = snapshot.openStream();
            serial = snapshot.serial;
        }
        if (data == null) {
            // No stream and no snapshot yields null, so no callback is made.
            return null;
        }
        return Inventory.parseStream(data, null, serial, 3, m.databaseCleaner);
    }

    @Override
    public void onPostExecute(Inventory stream) {
        if (request != null && request.callback != null && stream != null) {
            request.callback.onResult(stream, request.tag);
        }
    }
}
