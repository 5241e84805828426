/*
 * Wraps a host of type T for permission handling. The static factories choose a subclass by API
 * level and host kind. b() either shows a rationale first or requests the permissions directly,
 * based on the per-permission rationale check that each subclass supplies.
 */
package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

public abstract class g<T> {
    public g(T host) {
        this.a = host;
    }

    private T a;

    /**
     * Below API 23 (M), every host kind gets f. On newer versions, an AppCompatActivity gets b_2
     * and any other activity gets a_2.
     */
    public static g a(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new f(activity) :
                (activity instanceof AppCompatActivity ?
                        new b_2((AppCompatActivity) activity) :
                        new a_2(activity));
    }

    public static g a(Fragment fragment) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new f(fragment) :
                new e(fragment);
    }

    public static g a(android.support.v4.app.Fragment fragment) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new f(fragment) :
                new h(fragment);
    }

    abstract public void a(int requestCode,
                           String... perms);

    public abstract void a(String rationale,
                           int positiveButton,
                           int negativeButton,
                           int requestCode,
                           String... perms);

    abstract public boolean a(String perm);

    /**
     * Returns true at the first permission that needs a rationale and stops checking there. An
     * empty list gives false.
     */
    public boolean a(String... perms) {
        boolean shouldShowRationale = false;
        for (String perm : perms) {
            if (a(perm)) {
                shouldShowRationale = true;
                break;
            }
        }
        return shouldShowRationale;
    }

    abstract public Context b();

    /**
     * If perms is empty or no permission needs a rationale, the permissions are requested
     * directly. Otherwise the rationale overload receives the same arguments.
     */
    public void b(String rationale, int positiveButton, int negativeButton,
                  int requestCode,
                  String... perms) {
        if (a(perms)) {
            a(rationale, positiveButton, negativeButton, requestCode, perms);
        } else {
            a(requestCode, perms);
        }
    }

    /**
     * Returns the host passed to the constructor. b_2 uses it for each of its platform calls.
     */
    public T c() {
        return a;
    }
}
