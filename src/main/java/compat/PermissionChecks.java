package compat;

import android.content.Context;
import android.os.Process;

public final class PermissionChecks {

    /** The platform's grant of this permission to the app: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
