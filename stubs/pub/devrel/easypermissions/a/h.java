package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for EasyPermissions' host helper of a support-library Fragment.
 */
class h extends d<Fragment> {

    public h(Fragment host) {
        super(host);
    }

    /**
     * EasyPermissions shows its rationale fragment through this manager; here d shows a plain
     * AlertDialog.
     */
    @Override
    public FragmentManager a() {
        return c().getChildFragmentManager();
    }

    @Override
    public void a(int requestCode, String... perms) {
        c().requestPermissions(perms, requestCode);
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
