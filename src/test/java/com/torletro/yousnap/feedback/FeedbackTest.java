/*
 * Drives the feedback screens end to end against a local stub server from StubsTestSupport.
 * writeAndPreview steps the edit screen through its checks: empty content gives a dialog and a
 * malformed email gives a toast. It then adds one image through the chooser and opens the preview
 * screen from the intent the edit screen starts. One test sends and expects a thank-you dialog
 * plus a stored submission with its fields, the image and a device-info file. The other gives the
 * server a 100-byte limit and expects the send-failed message with nothing stored.
 */
package com.torletro.yousnap.feedback;

import static com.torletro.yousnap.stubs.StubsTestSupport.startServer;
import static com.torletro.yousnap.stubs.StubsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.stubs.StubsTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Feedback: written, checked, an image added from the picker, previewed and sent to the local feedback server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void storage() {
        // Mounted storage and write permission are granted before each test builds any activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((android.app.Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Reads the message of the latest dialog; it throws if no dialog has been shown or the dialog
     * has no dialog_msg view.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString();
    }

    /** Edit the feedback as the user does and return the preview screen it opens. */
    private PreviewFeedbackActivity writeAndPreview() throws Exception {
        EditFeedbackActivity e = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        // Sending with no content is checked first and reported in a dialog.
        e.findViewById(R.id.barRight).performClick();
        assertEquals(e.getString(R.string.feedback_missing_content), dialogText());

        ((TextView) e.findViewById(R.id.feedback_content)).setText("The crop handles are too small.");
        ((TextView) e.findViewById(R.id.feedback_email)).setText("not-an-address");
        // With content present, the malformed email is rejected next, this time with a toast.
        e.findViewById(R.id.barRight).performClick();
        assertEquals(e.getString(R.string.feedback_missing_email), ShadowToast.getTextOfLatestToast());

        File jpg = tmp.newFile("shot.jpg");
        // ImageIO writes a real 400 x 300 JPEG, so the picked file can be decoded as an image.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        e.findViewById(R.id.feedback_add_image).performClick();
        Intent chooser = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // receiveResult returns a file Uri as the chooser's answer, as if the user had picked the
        // file, and one image view is added.
        shadowOf(e).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        assertEquals(1, ((ViewGroup) e.findViewById(R.id.feedback_images)).getChildCount());

        ((TextView) e.findViewById(R.id.feedback_email)).setText("user@example.org");
        e.findViewById(R.id.barRight).performClick();
        // With a valid email, sending opens the preview screen; the test builds it from the
        // started intent, which carries the email and the image.
        Intent preview = shadowOf(e).getNextStartedActivity();
        assertEquals(PreviewFeedbackActivity.class.getName(), preview.getComponent().getClassName());
        PreviewFeedbackActivity p = Robolectric.buildActivity(PreviewFeedbackActivity.class, preview).setup().get();
        assertEquals("user@example.org", ((TextView) p.findViewById(R.id.feedback_send_email)).getText().toString());
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.feedback_images_preview)).getChildCount());
        return p;
    }

    @Test
    public void feedbackReachesTheServerWithImageAndDeviceInfo() throws Exception {
        // startServer(null) starts the stub with no data file; try-with-resources closes the
        // server at the end.
        try (StubsTestSupport.Server s = startServer(null)) {
            final PreviewFeedbackActivity p = writeAndPreview();
            // The expected message is the two thank-you strings joined by a newline, and it must
            // match exactly.
            final String thanks = p.getString(R.string.feedback_thank_you) + "\n" + p.getString(R.string.feedback_thank_you_description);
            p.findViewById(R.id.barRight).performClick();
            // The condition also checks for no dialog and for a dialog without dialog_msg, because
            // dialogText would throw in either case.
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null
                    && thanks.equals(dialogText()));

            // The server keeps each submission as a directory under store/feedback, and exactly
            // one is expected.
            File[] received = new File(s.store, "feedback").listFiles();
            assertEquals(1, received.length);
            String fields = new String(Files.readAllBytes(new File(received[0], "fields.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(fields, fields.contains("product=U Scanner\n"));
            assertTrue(fields, fields.contains("email=user@example.org\n"));
            assertTrue(fields, fields.contains("question=The crop handles are too small.\n"));
            // The first attachment is the picked image, renamed YSP_ plus digits plus .jpg and
            // typed image/jpeg; (?s) lets .* match across lines.
            assertTrue(fields, fields.matches("(?s).*attachment1=file:YSP_\\d+\\.jpg \\(image/jpeg, .*"));
            assertTrue(fields, fields.contains("attachment2=file:DeviceInfo.txt (text/plain"));
            // The second attachment is a generated DeviceInfo.txt, which must name this device's
            // Build.MODEL.
            String info = new String(Files.readAllBytes(new File(received[0], "DeviceInfo.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("Model: " + android.os.Build.MODEL));
        }
    }

    /** A refusal by the server shows the send-failed message, not the time-out one, and the screen stays. */
    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        File data = tmp.newFile("data.properties");
        // A 100-byte limit is far smaller than a submission that carries a JPEG, so the server
        // refuses it.
        Files.write(data.toPath(), "feedback.maxBytes=100\n".getBytes(StandardCharsets.UTF_8));
        try (StubsTestSupport.Server s = startServer(data)) {
            final PreviewFeedbackActivity p = writeAndPreview();
            // The expected message is the unknown-error string followed by a newline, with nothing
            // after it.
            final String failed = p.getString(R.string.feedback_unknown_error) + "\n";
            p.findViewById(R.id.barRight).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null
                    && failed.equals(dialogText()));
            assertTrue(!p.isFinishing());
            // File.listFiles returns null when the feedback directory does not exist, which shows
            // that nothing was stored.
            assertEquals(null, new File(s.store, "feedback").listFiles());
        }
    }
}
