/*
 * Adapts an AppCompatActivity host for the permission helper. The fragment manager comes from the
 * support library, permission requests and rationale checks go through ActivityCompat, and the
 * activity itself serves as the Context.
 */
package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

class b_2 extends d<AppCompatActivity> {

    public b_2(AppCompatActivity host) {
        super(host);
    }

    @Override
    public FragmentManager a() {
        return c().getSupportFragmentManager();
    }

    @Override
    public void a(int requestCode, String... perms) {
        // Results come back to the host activity's permission-result callback, tagged with
        // requestCode.
        ActivityCompat.requestPermissions(c(), perms, requestCode);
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
