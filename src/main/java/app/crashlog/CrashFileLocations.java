/*
 * Declares getters for six directory Files; the no-op implementation returns null from each.
 */
package app.crashlog;

import java.io.File;

public interface CrashFileLocations {
    File getCrashDir();
    File getSessionDir();
    File getReportsDir();
    File getNativeDir();
    File getLogDir();
    File getMetadataDir();
}
