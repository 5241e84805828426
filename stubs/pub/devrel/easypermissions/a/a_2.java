package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

/**
 * Stand-in for EasyPermissions' host helper of a plain framework Activity.
 */
class a_2 extends g<Activity> {

    public a_2(Activity host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(c(), perms, requestCode);
    }

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // The rationale is a plain AlertDialog, where EasyPermissions shows a rationale dialog
        // fragment.
        d.showRationale(this, rationale, positiveButton, negativeButton, requestCode, perms);
    }

    @Override
    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(c(), perm);
    }

    @Override
    public Context b() {
        return c();
    }
}
