/*
 * Binder-capable callback interface that receives one Bundle per onBundle call.
 */
package app.analytics2;

import android.os.Bundle;
import android.os.IInterface;

public interface IBundleCallback extends IInterface {

    void onBundle(Bundle bundle);
}
