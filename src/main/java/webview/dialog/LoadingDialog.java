/*
 * Shows a transparent-styled loading dialog with an optional text line. The message view is found
 * in onCreate, so showMessage calls show first, which creates the dialog and binds messageView
 * before it is used.
 */
package webview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qualator.lib.wdjsbridge.R;

public class LoadingDialog extends AlertDialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.TransparentDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_loading_dialog);
        messageView = (TextView) this.findViewById(R.id.loading_message);
    }

    public void showMessage(String msg) {
        show();
        // A null or empty message clears the text and uses GONE, so the hidden view takes no
        // space.
        if (TextUtils.isEmpty(msg)) {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
