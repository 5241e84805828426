package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;

import pub.devrel.easypermissions.a.g;

/**
 * Stand-in for EasyPermissions (its served release needs AndroidX, which can't live beside the
 * support library): checks, requests through the project's own host helpers in package a, and
 * runs the @AfterPermissionGranted methods after a full grant.
 */
public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes straight to the host helper; EasyPermissions first checks hasPermissions and, if all
     * are held, runs the annotated methods at once.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        g.a(host).b(rationale, android.R.string.ok, android.R.string.cancel, requestCode, perms);
    }

    /**
     * Receivers implementing PermissionCallbacks are not told of grants or denials, unlike
     * EasyPermissions.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        for (Object receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation != null && annotation.value() == requestCode) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Cannot run " + method.getName(), e);
                    }
                }
            }
        }
    }
}
