package app.ui;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Action 0 is best-effort: a null location still sends the event with null coordinates. Any other
 * action requires a location and shows the location-required message on null.
 */
public final class LocationResultCallback implements OnSuccessListener<android.location.Location>, OnFailureListener {
  public final int action;
  public final HomeFragment owner;
  public final String eventType;

  public LocationResultCallback(HomeFragment homeFragment, String str, int action) {
    this.action = action;
    this.owner = homeFragment;
    this.eventType = str;

  }

  @Override
  public void onSuccess(android.location.Location p0) {
      switch (action) {
          case 0: {
              HomeFragment homeFragment = owner;
              String eventType = this.eventType;
              android.location.Location loc = (android.location.Location) p0;
              if (loc != null) {
                  homeFragment.performFichaje(eventType, loc.getLatitude(), loc.getLongitude());
              } else {
                  homeFragment.performFichaje(eventType, null, null);
              }
              break;
          }
          default: {
              HomeFragment homeFragment = owner;
              android.location.Location loc = (android.location.Location) p0;
              if (loc != null) {
                  homeFragment.performFichaje(eventType, loc.getLatitude(), loc.getLongitude());
              } else {
                  homeFragment.showLocationRequired();
              }
              break;
          }
      }

  }

  /**
   * A failed lookup sends the event without coordinates whatever action holds.
   */
  @Override
  public void onFailure(Exception exc) {
      HomeFragment homeFragment = owner;
      String eventType = this.eventType;
      android.util.Log.e("Geo", "Error al obtener ubicación (best-effort)", exc);
      homeFragment.performFichaje(eventType, null, null);
  }

}
