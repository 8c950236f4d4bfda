/*
 * Robolectric test of LoadingDialog: showing a message makes the dialog visible with that text in
 * its message view, and showing null afterwards hides that same view.
 */
package webview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.qualator.lib.wdjsbridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsMessageInCommittedLayout() {
        // setup() takes the activity through create, start and resume, so the dialog has a running
        // activity window to show in.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);

        dialog.showMessage("Loading…");

        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.loading_message);
        // Pins the message view's id to a fixed constant; the test fails if the generated resource
        // id differs.
        assertEquals(0x4404000B, message.getId());
        assertEquals("Loading…", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        // Checks the same TextView found earlier, so the dialog must hide the existing view rather
        // than replace it.
        dialog.showMessage(null);
        assertEquals(View.GONE, message.getVisibility());
    }
}
