/*
 * Global executor factory; the volatile field makes a replaced factory visible to every thread.
 */
package app.ipc;

public final class ExecutorHolder {
    public static volatile ExecutorFactory factory = new DefaultExecutorFactory();

    public static ExecutorFactory getFactory() {
        return factory;
    }
}
