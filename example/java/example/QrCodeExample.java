/*
 * Runs the QR scan call end to end. A back camera and the camera permission are set up, the
 * plug-in registers through a Registrar, and each scan call is preceded by whenStarted, which
 * queues the user's part on the main looper. While call pumps the looper, that task builds
 * QrCodeActivity from the intent the plug-in started for a result and lets the user act. It then
 * hands the activity's result to the Registrar's listeners, which answers the pending call. The
 * helpers find views breadth-first from the content view, click by label, and build camera frames
 * or album images from ZXing QR codes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dortevex.qrcode.QrCodeActivity;
import com.dortevex.qrcode.QrCodePlugin;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import io.flutter.plugin.common.PluginRegistry;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * QR code (scan), attached through its v1 registerWith and the Registrar with the host's Activity, as Flutter
 * attaches it. The camera is Robolectric's ShadowCamera: the host feeds it a frame showing a QR code.
 */
public class QrCodeExample extends Host {
    public static final String CHANNEL = "com.dortevex.qrcode";
    public static final String TEXT = "https://example.com/pair?code=QR-7731";

    /**
     * These keys are the extras QrCodeActivity reads for its titles, buttons and toasts; texts(qr)
     * prints the four shown on screen.
     */
    public static Map<String, Object> extras() {
        return map("cancel", "Cancel", "album", "Album", "topTitle", "Scan", "bottomTitle", "Put the QR code in the frame",
                "not_recognized", "No QR code found", "not_scan_qr_code", "Cannot scan QR codes");
    }

    /** The device's part: a back camera, and the user lets the app use it. */
    public static void backCamera(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With the display at rotation 0, orientation 90 gives QrCodeActivity a display
        // orientation of (90 - 0 + 360) % 360 = 90. facing keeps its default, CAMERA_FACING_BACK,
        // so id 0 is the back camera it picks.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void qrCode() {
        backCamera(activity);
        PluginRegistry.Registrar registrar = registrar();
        QrCodePlugin.registerWith(registrar);
        // Queued before call, so it runs only when call pumps the main looper, and it takes
        // whatever the plug-in has started for a result by then.
        whenStarted(registrar, qr -> {
            System.out.println("   QrCodeActivity shows " + texts(qr));
            System.out.println("   camera frame shows a QR code of " + TEXT);
            showFrame(qr, TEXT);
        });
        call(CHANNEL, "scan", extras());
        // Second scan: the user cancels, so the scanner finishes with no decoded code.
        whenStarted(registrar, qr -> {
            System.out.println("   user taps Cancel");
            click(qr, "Cancel");
        });
        call(CHANNEL, "scan", extras());
    }

    /**
     * Android runs the activity that the plug-in started after the call has returned, on the main looper:
     * the user acts in it; once it finishes, its result goes to the Registrar's activity-result listeners as
     * the Flutter activity hands it on.
     */
    public static void whenStarted(PluginRegistry.Registrar registrar, Consumer<QrCodeActivity> user) {
        // Posting instead of running now lets the scan call start the scanner first.
        new Handler(Looper.getMainLooper()).post(() -> runScanner(registrar, user));
    }

    public static void runScanner(PluginRegistry.Registrar registrar, Consumer<QrCodeActivity> user) {
        // The next intent started for a result from the host activity; its requestCode is kept so
        // a listener can tell the result is its own.
        ShadowActivity.IntentForResult started = shadowOf(registrar.activity()).getNextStartedActivityForResult();
        ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class, started.intent).setup();
        QrCodeActivity qr = controller.get();
        user.accept(qr);
        // An activity that has not finished leaves the listeners uncalled, so the pending call
        // gets no reply and call waits out its 60 s of fake time.
        if (!qr.isFinishing()) return;
        // Result code and data are read before the activity is destroyed; a finish with no
        // setResult gives RESULT_CANCELED and null data.
        int resultCode = shadowOf(qr).getResultCode();
        Intent data = shadowOf(qr).getResultIntent();
        controller.pause().stop().destroy();
        // Listeners are asked in order, and the first one to return true consumes the result.
        for (PluginRegistry.ActivityResultListener listener : registrar.activityResultListeners) {
            if (listener.onActivityResult(started.requestCode, resultCode, data)) break;
        }
    }

    /** The camera's surface comes up, and the camera sees a QR code of text (an NV21 frame, 640x480). */
    public static void showFrame(QrCodeActivity qr, String text) {
        // Takes the first SurfaceView found breadth-first. surfaceCreated on its holder is what
        // lets QrCodeActivity open the camera, since the activity is already resumed and
        // permitted.
        SurfaceView surfaceView = (SurfaceView) views(qr).stream().filter(v -> v instanceof SurfaceView).findFirst().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied, so a callback that adds or removes one does not break the
        // iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        int width = 640, height = 480;
        // NV21 holds a full-size luminance plane plus half as many interleaved chroma bytes: 640 *
        // 480 = 307 200 bytes of Y and 153 600 of VU, 460 800 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // Y 235 is light and chroma 128 is neutral, so the frame starts as a plain light grey.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i < width * height ? 235 : 128);
        // A 440-pixel code leaves 20 rows above and 20 below within the 480 rows.
        BitMatrix code = qr(text, height - 40);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules set Y to 16 at offsets that centre the code: for a 440 by 440
                // matrix, row y + 20 and column x + 100. Only the Y plane is written.
                if (code.get(x, y)) frame[(y + (height - code.getHeight()) / 2) * width + x + (width - code.getWidth()) / 2] = 16;
            }
        }
        // The frame goes to the preview callback the activity set, which decodes only its first
        // width * height bytes.
        shadowOf(qr.getCamera()).invokePreviewCallback(frame);
    }

    /** The user picks an image from the album: a PNG of a QR code of text, or a blank one when text is null. */
    public static void pick(QrCodeActivity qr, String text) {
        // A null text still encodes "blank" just to get the 600-pixel image size; every pixel is
        // then painted white below.
        BitMatrix code = qr(text == null ? "blank" : text, 600);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) image.setRGB(x, y, text != null && code.get(x, y) ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Registered on the activity's content resolver shadow with a supplier that gives a fresh
        // stream of the PNG bytes on every open, since QrCodeActivity opens the image twice.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(qr.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        click(qr, "Album");
        ShadowActivity.IntentForResult album = shadowOf(qr).getNextStartedActivityForResult();
        // receiveResult hands RESULT_OK with the URI as data to onActivityResult, under the
        // request the Album click started.
        shadowOf(qr).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public static void click(QrCodeActivity qr, String label) {
        // Buttons are TextViews, so labels match buttons and titles alike. The first match in
        // breadth-first order is clicked, and no match throws NoSuchElementException.
        views(qr).stream().filter(v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()))
                .findFirst().get().performClick();
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // For QrCodeActivity the order is top title, bottom title, Cancel, Album, because the
        // titles sit one level above the button row.
        for (View view : views(activity)) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        all.add(activity.findViewById(android.R.id.content));
        // The list doubles as the queue: children are appended while the index walks it, which
        // gives breadth-first order from the content view.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
            }
        }
        return all;
    }

    private static BitMatrix qr(String text, int size) {
        try {
            // The UTF-8 hint sets the character set the text is encoded in; ZXing's
            // WriterException is rethrown unchecked.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
