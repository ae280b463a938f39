/*
 * Lets the user pick an image and posts its bytes to the theme server. A click starts the system
 * picker. onActivityResult passes the chosen content URI to upload, which copies it over HTTP on a
 * background thread and then posts a toast on the main thread. Any IOException, or any response
 * other than 200, counts as a failure.
 */
package brivanor.system.theme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import brivanor.system.wallpaper.thread.ThreadUtils;
import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * Upload material: the user picks an image with the system's picker and it is sent to the theme
 * server (POST upload/name, the file as the body); a toast says whether it worked.
 */
public class UploadMaterialActivity extends AbstractActivity {
    /**
     * Request code that ties the picker's result to this screen in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_material);
        // The activity itself is the listener, so onClick handles only this button.
        findViewById(R.id.btn_pick).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns RESULT_CANCELED, and nothing is uploaded.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            upload(data.getData());
        }
    }

    private void upload(final Uri image) {
        ThreadUtils.run(new Runnable() {
            @Override
            public void run() {
                boolean sent;
                // The content resolver reads the picked URI, whichever app provides it.
                try (InputStream in = getContentResolver().openInputStream(image)) {
                    // The last path segment becomes the upload name. It is URI-encoded so that
                    // spaces and slashes stay inside one path segment.
                    URL url = new URL(ThemeManager.getServerUrl("upload/" + Uri.encode(image.getLastPathSegment())));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // This must be set before getOutputStream, which throws otherwise.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        // Copies 8 KB at a time until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // Only status 200 counts as sent; reading the code also completes the request.
                    sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    sent = false;
                }
                final int said = sent ? R.string.upload_done : R.string.upload_failed;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast needs the main thread and this activity as its context.
                        Toast.makeText(UploadMaterialActivity.this, said, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
