/*
 * Turns the result of a last-location request into a clock event for HomeFragment. Action 0 is
 * best effort: a null location still sends the event, without coordinates. Any other action needs
 * the location, so a null one shows the location-required message and sends nothing. onFailure
 * ignores the action and always sends the event without coordinates.
 */
package app.ui;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationResultCallback implements OnSuccessListener<android.location.Location>, OnFailureListener {
  public final int action;
  public final HomeFragment owner;
  public final String eventType;

  public LocationResultCallback(HomeFragment homeFragment, String eventType, int action) {
    this.action = action;
    this.owner = homeFragment;
    this.eventType = eventType;

  }

  @Override
  public void onSuccess(android.location.Location loc) {
      switch (action) {
          case 0: {
              if (loc != null) {
                  owner.performFichaje(eventType, loc.getLatitude(), loc.getLongitude());
              } else {
                  owner.performFichaje(eventType, null, null);
              }
              break;
          }
          default: {
              if (loc != null) {
                  owner.performFichaje(eventType, loc.getLatitude(), loc.getLongitude());
              } else {
                  owner.showLocationRequired();
              }
              break;
          }
      }

  }

  @Override
  public void onFailure(Exception exc) {
      android.util.Log.e("Geo", "Error al obtener ubicación (best-effort)", exc);
      owner.performFichaje(eventType, null, null);
  }

}
