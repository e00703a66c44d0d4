/*
 * Holds one service reference, set at construction, which getService returns unchanged to
 * same-process clients.
 */
package unnamed;

import android.os.Binder;

/** A binder for clients in the same process: it hands them the service itself. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
