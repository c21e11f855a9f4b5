package unnamed;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound client reads the running service from serviceRef.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
