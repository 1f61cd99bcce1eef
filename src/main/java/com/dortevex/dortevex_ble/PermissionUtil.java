/*
 * Asks the user at runtime for the fine and coarse location permissions that the app does not yet
 * hold.
 */
package com.dortevex.dortevex_ble;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
  /**
   * Requests the missing location permissions together in one request, with request code 0.
   */
  public static void askForPermissions(Activity activity) {
    List<String> needPermissions = new ArrayList<>();

    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      needPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // When both permissions are already granted, nothing is requested.
    if (needPermissions.size() > 0) {
      List<String> requestPermissions = new ArrayList<>();
      for (int i = 0; i < needPermissions.size(); i++) {
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, needPermissions.get(i));

        // A permission for which the system says a rationale should be shown is left out and gets
        // no other handling. If every missing permission needs a rationale, no request is made at
        // all.
        if (!rationale) {
          requestPermissions.add(needPermissions.get(i));
        }
      }
      if (requestPermissions.size() > 0) {
        ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[0]), 0);
      }
    }
  }
}
