/*
 * Gates two map fragment actions, initializeMap and resetLocation, behind the ACCESS_FINE_LOCATION
 * runtime permission. Each WithCheck method runs its action when the permission is held; otherwise
 * it passes the fragment a pending request so it can show a rationale, or asks the system straight
 * away. Both actions need the same permission but have their own request codes, 0 and 1. The
 * fragment feeds the system's answer into onRequestPermissionsResult, which uses the code to pick
 * the action to resume. A denial leads to the fragment's never-ask or denied callback, which both
 * actions share.
 */
package com.renvinix.echeckit.report;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapFragmentPermissionsDispatcher {
  /**
   * The codes must differ from each other, because the result switch tells the two actions apart
   * by code alone.
   */
  private static final int REQUEST_INITIALIZEMAP = 0;

  private static final int REQUEST_RESETLOCATION = 1;

  private static final String[] PERMISSION_INITIALIZEMAP = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final String[] PERMISSION_RESETLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private MapFragmentPermissionsDispatcher() {
  }

  static void initializeMapWithCheck(MapFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_INITIALIZEMAP)) {
      target.initializeMap();
    } else {
      // A rationale is shown only after an earlier denial without never ask again; the fragment
      // then calls proceed or cancel on the request.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITIALIZEMAP)) {
        target.showRationaleForLocation$app_release(new InitializeMapPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_INITIALIZEMAP, REQUEST_INITIALIZEMAP);
      }
    }
  }

  static void resetLocationWithCheck(MapFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_RESETLOCATION)) {
      target.resetLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RESETLOCATION)) {
        target.showRationaleForLocation$app_release(new ResetLocationPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_RESETLOCATION, REQUEST_RESETLOCATION);
      }
    }
  }

  static void onRequestPermissionsResult(MapFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITIALIZEMAP:
      // verifyPermissions is true when every grant result is granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.initializeMap();
      } else {
        // No rationale after a denial means never ask again was chosen, so the permanent-denial
        // callback runs instead of the plain one.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITIALIZEMAP)) {
          target.showNeverAskForCamera$app_release();
        } else {
          target.showDeniedForCamera$app_release();
        }
      }
      break;
      case REQUEST_RESETLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.resetLocation();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RESETLOCATION)) {
          target.showNeverAskForCamera$app_release();
        } else {
          target.showDeniedForCamera$app_release();
        }
      }
      break;
      default:
      break;
    }
  }

  /**
   * Re-asks with the initialize code once the rationale is accepted. The weak reference lets the
   * fragment be collected while the rationale waits, and then proceed and cancel do nothing.
   */
  private static final class InitializeMapPermissionRequest implements PermissionRequest {
    private final WeakReference<MapFragment> weakTarget;

    private InitializeMapPermissionRequest(MapFragment target) {
      this.weakTarget = new WeakReference<MapFragment>(target);
    }

    @Override
    public void proceed() {
      MapFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_INITIALIZEMAP, REQUEST_INITIALIZEMAP);
    }

    @Override
    public void cancel() {
      MapFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera$app_release();
    }
  }

  /**
   * Works like the initialize request but re-asks with the reset code, so a grant resumes
   * resetLocation.
   */
  private static final class ResetLocationPermissionRequest implements PermissionRequest {
    private final WeakReference<MapFragment> weakTarget;

    private ResetLocationPermissionRequest(MapFragment target) {
      this.weakTarget = new WeakReference<MapFragment>(target);
    }

    @Override
    public void proceed() {
      MapFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_RESETLOCATION, REQUEST_RESETLOCATION);
    }

    @Override
    public void cancel() {
      MapFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera$app_release();
    }
  }
}
