/*
 * Handles taps on the home screen's clock controls. Action 0 records an entry or an exit for the
 * user, and any other action jumps to the records tab. For action 0, the stored "userCht"
 * preference decides whether a location is mandatory. When it is, the fragment's requestLocation
 * or its permission launcher takes over. Otherwise the last known location is fetched through
 * LocationResultCallback, and the event is sent in every outcome. State is shared through the
 * HomeFragment: estado picks the event type, and lastEventType carries it across the permission
 * request.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import android.location.Location;

import com.google.android.gms.tasks.Task;

public final class ClockButtonListener implements android.view.View.OnClickListener {
  public final int action;
  public final HomeFragment owner;

  public ClockButtonListener(HomeFragment homeFragment, int action) {
    this.action = action;
    this.owner = homeFragment;

  }

  @Override
  public final void onClick(android.view.View view) {
      switch (action) {
          case 0: {
              // The network is checked first, so without a connection no permission prompt or
              // location request starts; only the offline label and the toast appear.
              if (!owner.isNetworkAvailable()) {
                  owner.setActionButton(owner.getString(R.string.clock_status_offline), false);
                  Toast.makeText(owner.requireContext(), owner.getString(R.string.toast_offline), Toast.LENGTH_LONG).show();
                  return;
              }

              // Only "Dentro" yields an exit; any other estado, null included, yields an entry.
              String eventType = "Dentro".equals(owner.estado) ? "Salida" : "Entrada";
              // A missing key reads as 0, and only the value 2 makes the location mandatory.
              int cht = owner.prefs.preferences.getInt("userCht", 0);

              boolean requiereUbicacion = (cht == 2);
              boolean permisoGranted = androidx.core.content.ContextCompat.checkSelfPermission(owner.requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

              if (requiereUbicacion) {
                  if (permisoGranted) {
                      owner.requestLocation(eventType);
                  } else {
                      // The type is kept on the fragment because the permission result arrives
                      // later; ClockResponseCallback.onActivityResult reads and clears it.
                      owner.lastEventType = eventType;
                      owner.activityLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                  }
              } else {
                  if (permisoGranted) {
                      // Best-effort: the last known location is attached if available
                      try {
                          Task<Location> locationTask = owner.locationClient.getLastLocation();
                          android.app.Activity activity = owner.requireActivity();
                          LocationResultCallback successCallback = new LocationResultCallback(owner, eventType, 0);
                          locationTask.addOnSuccessListener(activity, successCallback);
                          // Both callbacks end in performFichaje when no location is available:
                          // action 0 sends null coordinates for a null location, and onFailure
                          // ignores the action.
                          LocationResultCallback failureCallback = new LocationResultCallback(owner, eventType, 1);
                          locationTask.addOnFailureListener(activity, failureCallback);
                      } catch (SecurityException e) {
                          Log.e("Geo", "Error de seguridad (best-effort)", e);
                          // A SecurityException still records the event, only without coordinates.
                          owner.performFichaje(eventType, null, null);
                      }
                  } else {
                      owner.performFichaje(eventType, null, null);
                  }
              }
              break;
          }
          default: {
              // The records tab is reached by selecting its item on the activity's bottom bar;
              // nothing happens outside HomeActivity or when the bar is absent.
              if (owner.requireActivity() instanceof HomeActivity) {
                  BottomNavigationView bottomNav = owner.requireActivity().findViewById(R.id.bottomNavigationView);
                  if (bottomNav != null) {
                      bottomNav.setSelectedItemId(R.id.bottomRecords);
                  }
              }
              break;
          }
      }

  }

}
