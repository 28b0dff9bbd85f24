/*
 * Gates the gallery fragment's selectPicture behind the READ_EXTERNAL_STORAGE runtime permission.
 * selectPictureWithCheck runs it at once when the permission is held; otherwise it hands the
 * fragment a pending request so it can explain first, or asks the system directly. The fragment
 * passes the system's answer to onRequestPermissionsResult, which matches request code 2 and runs
 * selectPicture or one of the fragment's denial callbacks.
 */
package com.renvinix.echeckit.report;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GalleryFragmentPermissionsDispatcher {
  private static final int REQUEST_SELECTPICTURE = 2;

  private static final String[] PERMISSION_SELECTPICTURE = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

  private GalleryFragmentPermissionsDispatcher() {
  }

  static void selectPictureWithCheck(GalleryFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SELECTPICTURE)) {
      target.selectPicture();
    } else {
      // True only after an earlier denial without never ask again; the fragment then calls proceed
      // or cancel on the request.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTPICTURE)) {
        target.showRationaleForCamera(new SelectPicturePermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_SELECTPICTURE, REQUEST_SELECTPICTURE);
      }
    }
  }

  static void onRequestPermissionsResult(GalleryFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SELECTPICTURE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.selectPicture();
      } else {
        // After a denial, no rationale means never ask again was chosen, so the permanent-denial
        // callback runs.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTPICTURE)) {
          target.showNeverAskForCamera();
        } else {
          target.showDeniedForCamera();
        }
      }
      break;
      default:
      break;
    }
  }

  /**
   * Holds the fragment weakly so a waiting rationale does not keep it alive; once it is collected,
   * proceed and cancel do nothing.
   */
  private static final class SelectPicturePermissionRequest implements PermissionRequest {
    private final WeakReference<GalleryFragment> weakTarget;

    private SelectPicturePermissionRequest(GalleryFragment target) {
      this.weakTarget = new WeakReference<GalleryFragment>(target);
    }

    @Override
    public void proceed() {
      GalleryFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SELECTPICTURE, REQUEST_SELECTPICTURE);
    }

    @Override
    public void cancel() {
      GalleryFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera();
    }
  }
}
