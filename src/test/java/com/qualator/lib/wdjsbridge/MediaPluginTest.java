/*
 * Tests chooseImage, uploadImage and MediaFileUpload against a local MockWebServer. The
 * wd.upload.baseUrl system property points uploads at that server. The system picker is imitated
 * by answering the intent the activity started for a result. Uploads answer from another thread,
 * so those replies are awaited. Codes -500001 to -500004 mark requests refused before anything is
 * sent.
 */
package com.qualator.lib.wdjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private final BridgePage page = new BridgePage(activity);

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        // Set before each test because every server start can get a different port, and the plugin
        // must upload to this one.
        System.setProperty("wd.upload.baseUrl", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The user picks one file in the system picker. */
    private File pick() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    @Test
    public void chooseImageReturnsPickedPath() throws Exception {
        page.call("chooseImage", "{\"count\":1}");
        File photo = pick();
        // The reply gives the picked file's path, not its Uri.
        assertEquals(photo.getPath(), page.param().getJSONArray("images").getString(0));
    }

    @Test
    public void uploadImageSendsBase64AndReturnsServerUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"url\":\"https://cdn.example/a.png\",\"traceId\":\"t1\"}"));
        page.call("uploadImage", "{\"control\":{\"scope\":\"shop\"},\"data\":{\"base64\":\"data:image/png;base64,QUJD\"}}");

        // The upload reply comes from another thread, hence awaitParam. result is an array with
        // one entry per image.
        JSONObject result = page.awaitParam().getJSONArray("result").getJSONObject(0);
        assertEquals("https://cdn.example/a.png", result.getString("url"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/upload", request.getPath());
        String body = request.getBody().readUtf8();
        // The request body carries the scope and the decoded image data.
        assertTrue(body.contains("shop") && body.contains("ABC"));
    }

    @Test
    public void uploadImageRefusesIncompleteRequests() throws Exception {
        page.call("uploadImage", "{\"data\":{\"base64\":\"data:image/png;base64,QUJD\"}}");
        // No control gives -500001. No data gives -500003. Both come back at once, and no progress
        // dialog is left showing.
        assertEquals(-500001, page.param().getJSONArray("result").getJSONObject(0).getInt("code"));
        page.call("uploadImage", "{\"control\":{\"scope\":\"shop\"}}");
        assertEquals(-500003, page.param().getJSONArray("result").getJSONObject(0).getInt("code"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A bridge of the application has no screen to show the progress on.
        BridgePage appPage = new BridgePage(activity.getApplication());
        appPage.call("uploadImage", "{\"control\":{\"scope\":\"shop\"},\"data\":{\"base64\":\"data:image/png;base64,QUJD\"}}");
        // The Application has no screen for the progress, so the upload is refused with -500004,
        // and the server never saw any of these requests.
        assertEquals(-500004, appPage.param().getJSONArray("result").getJSONObject(0).getInt("code"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void uploadImageNamesGifsAndRefusesBrokenData() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"url\":\"https://cdn.example/a.gif\"}"));
        page.call("uploadImage", "{\"control\":{\"scope\":\"shop\"},\"data\":{\"base64\":\"data:image/gif;base64,R0lG\"}}");
        page.awaitParam();
        // A gif data URL gets an upload file name ending in ".gif".
        assertTrue(server.takeRequest().getBody().readUtf8().contains(".gif\""));

        for (String data : new String[]{"data:image/png;base64,A", "data:image/png;base64", "iVBORw0K"}) {
            // Must be cleared every round, or awaitParam would return the previous reply straight
            // away.
            page.loaded.clear();
            page.call("uploadImage", "{\"control\":{\"scope\":\"shop\"},\"data\":{\"base64\":\"" + data + "\"}}");
            // A one-character payload, a prefix with no comma, and text without the data: prefix
            // each fail with -500002.
            assertEquals(-500002, page.awaitParam().getJSONArray("result").getJSONObject(0).getInt("code"));
        }
    }

    @Test
    public void mediaFileUploadUploadsPickedImage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"url\":\"https://cdn.example/b.jpg\"}"));
        page.call("MediaFileUpload", "{\"control\":{\"scope\":\"shop\"},\"choose\":{\"limit\":1}}");
        // MediaFileUpload opens the picker first; only after pick() answers does the upload start.
        // The body then names the picked file.
        pick();

        assertEquals("https://cdn.example/b.jpg", page.awaitParam().getJSONArray("result").getJSONObject(0).getString("url"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("photo.jpg"));
    }
}
