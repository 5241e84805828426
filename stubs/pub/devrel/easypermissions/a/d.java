package pub.devrel.easypermissions.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for EasyPermissions' base of the support-library hosts: shows the rationale and, on its
 * positive button, asks through a(requestCode, perms).
 */
public abstract class d<T> extends g<T> {

    public d(T host) {
        super(host);
    }

    public abstract FragmentManager a();

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        showRationale(this, rationale, positiveButton, negativeButton, requestCode, perms);
    }

    // Shared by every host that can ask: the rationale dialog, then the request on its positive button
    static void showRationale(final g<?> helper, String rationale, int positiveButton, int negativeButton,
                              final int requestCode, final String... perms) {
        Context context = helper.b();
        new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.a(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, null)
                .show();
    }
}
