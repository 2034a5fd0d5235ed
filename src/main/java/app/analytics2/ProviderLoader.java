/*
 * Only a SecurityException triggers the retry. The read then runs twice, so it must be safe to
 * repeat.
 */
package app.analytics2;

import android.os.Binder;

import com.google.common.base.Supplier;

/**
 * Runs a content-provider read; when the provider refuses the caller, the read is tried once more
 * as this process (calling identity cleared).
 */
public final class ProviderLoader {

    public static <T> T load(Supplier<T> read) {
        try {
            return read.get();
        } catch (SecurityException e) {
            long identity = Binder.clearCallingIdentity();
            try {
                return read.get();
            } finally {
                // In a finally block, so the caller's identity comes back even when the second
                // read throws; that exception reaches the caller.
                Binder.restoreCallingIdentity(identity);
            }
        }
    }
}
