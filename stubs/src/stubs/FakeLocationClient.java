// Stand-in for the phone's location fix, a device this host has none of: a run hands it to
// HomeFragment.locationClient in place of the real FusedLocationProviderClient.
package stubs;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

/** A FusedLocationProviderClient whose last location is the one given (or a failed lookup). */
public final class FakeLocationClient {
    private FakeLocationClient() {
    }

    public static FusedLocationProviderClient at(double latitude, double longitude) {
        Location location = new Location("fake");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return of(Tasks.forResult(location));
    }

    public static FusedLocationProviderClient of(Task<Location> lastLocation) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation": return lastLocation;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "FakeLocationClient";
                        // Every call except getLastLocation, hashCode, equals and toString throws
                        // UnsupportedOperationException in this stub, unlike the real
                        // FusedLocationProviderClient, which also serves calls such as
                        // getCurrentLocation and requestLocationUpdates.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
