package pub.devrel.easypermissions.a;

import android.app.Fragment;
import android.content.Context;

/**
 * Stand-in for EasyPermissions' helper below API 23, where every permission is granted at install,
 * so nothing may be asked for.
 */
class f extends g<Object> {

    public f(Object host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        throw new IllegalStateException("Permissions are not requested below API 23");
    }

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        a(requestCode, perms);
    }

    @Override
    public boolean a(String perm) {
        return false;
    }

    @Override
    public Context b() {
        if (c() instanceof Context) {
            return (Context) c();
        }
        if (c() instanceof Fragment) {
            return ((Fragment) c()).getActivity();
        }
        return ((android.support.v4.app.Fragment) c()).getActivity();
    }
}
