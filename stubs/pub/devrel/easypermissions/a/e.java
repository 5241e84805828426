package pub.devrel.easypermissions.a;

import android.app.Fragment;
import android.content.Context;

/**
 * Stand-in for EasyPermissions' host helper of a framework Fragment.
 */
class e extends g<Fragment> {

    public e(Fragment host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        c().requestPermissions(perms, requestCode);
    }

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // The rationale is a plain AlertDialog, where EasyPermissions shows a rationale dialog
        // fragment.
        d.showRationale(this, rationale, positiveButton, negativeButton, requestCode, perms);
    }

    @Override
    public boolean a(String perm) {
        return c().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public Context b() {
        return c().getActivity();
    }
}
