package com.example.sisytecprototipouno;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's location fix, which this host has no device for: a
 * FusedLocationProviderClient whose last location is the one given (or a failed lookup).
 * Handed to HomeFragment in place of the real client.
 */
final class FakeLocationClient {
    private FakeLocationClient() {
    }

    static FusedLocationProviderClient at(double latitude, double longitude) {
        Location location = new Location("fake");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return of(Tasks.forResult(location));
    }

    static FusedLocationProviderClient of(Task<Location> lastLocation) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation": return lastLocation;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "FakeLocationClient";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
