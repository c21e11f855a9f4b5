package unnamed;

import android.app.Service;

/**
 * The binder a local service returns from onBind: clients read the service from serviceRef.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {
    public LocalBinder(T service) {
        super(service);
    }
}
