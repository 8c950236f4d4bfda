// Stand-in for the buyer app's permission helper: checks the permissions with Android; when one
// is missing it shows the denied tip and reports denied.
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private final Builder builder;

    private PermissionHelper(Builder builder) {
        this.builder = builder;
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onNeverAskAgain();
    }

    public void prepare(Context context, PermissionCallback callback) {
        for (String permission : builder.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (builder.deniedTip != null) {
                    Toast.makeText(context, builder.deniedTip, Toast.LENGTH_SHORT).show();
                }
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedTip;

        public Builder permission(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder deniedTip(String tip) {
            deniedTip = tip;
            return this;
        }

        public Builder neverAskTip(boolean show, String tip) {
            return this;
        }

        public PermissionHelper build() {
            return new PermissionHelper(this);
        }
    }
}
