/*
 * Asks the user, in one system dialog, for whichever of fine location, coarse location and
 * foreground service are not yet granted. Permissions for which the platform wants a rationale
 * shown are left out, and nothing is requested when the remaining list is empty.
 */
package com.bralarex.zalrivex_cgm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static void askForPermissions(Activity activity) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (permissions.size() > 0) {
            List<String> requested = new ArrayList<>();
            for (int i=0; i<permissions.size(); i++){
                // This is true after the user has denied a permission once without choosing not to
                // be asked again, so such a permission is not requested here.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions.get(i))) {
                    //拒接过的一个回调
                } else {
                    // The others are asked for together, in one request with request code 0.
                    requested.add(permissions.get(i));
                }
            }
            if (requested.size() > 0) {
                // The outcome comes back through the activity's permission-result callback with
                // request code 0.
                ActivityCompat.requestPermissions(activity, requested.toArray(new String[0]), 0);
            }

        }
    }


}
