/*
 * Checks the QR code plug-in, registered through a v1 registrar before each test. "scan" with an
 * extras map opens the scanner activity, whose result becomes the reply: a decoded camera frame or
 * album image gives its text, and Cancel gives an error. An album image without a code keeps
 * scanning and leaves the call open, a non-map argument starts nothing, and other methods are not
 * implemented.
 */
package com.dortevex.qrcode;

import static example.QrCodeExample.CHANNEL;
import static example.QrCodeExample.TEXT;
import static example.QrCodeExample.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import example.Host;
import example.QrCodeExample;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.PluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QrCodePluginTest extends Host {
    private PluginRegistry.Registrar registrar;

    @Before
    public void register() {
        registrar = registrar();
        QrCodePlugin.registerWith(registrar);
    }

    @Test
    public void scanRepliesTheCodeOfACameraFrameAndOfAnAlbumImage() {
        QrCodeExample.backCamera(activity);
        // A back camera frame showing TEXT answers TEXT, and a second scan answers the text of the
        // picked album image.
        QrCodeExample.whenStarted(registrar, qr -> QrCodeExample.showFrame(qr, TEXT));
        assertEquals(TEXT, call(CHANNEL, "scan", extras()).value);
        QrCodeExample.whenStarted(registrar, qr -> QrCodeExample.pick(qr, "album code"));
        assertEquals("album code", call(CHANNEL, "scan", extras()).value);
    }

    @Test
    public void cancelIsReportedAsAnError() {
        QrCodeExample.whenStarted(registrar, qr -> QrCodeExample.click(qr, "Cancel"));
        DartExecutor.Reply reply = call(CHANNEL, "scan", extras());
        // Cancel fails the call with a null error code.
        assertTrue(reply.failed);
        assertNull(reply.errorCode);
    }

    @Test
    public void albumImageWithoutQrCodeShowsNotRecognizedAndScanningGoesOn() {
        DartExecutor.Reply reply = dart.call(CHANNEL, "scan", extras());
        QrCodeExample.runScanner(registrar, qr -> {
            // Picking an image without a code shows a toast while the scanner keeps running, so
            // the reply stays open.
            QrCodeExample.pick(qr, null);
            assertEquals("No QR code found", ShadowToast.getTextOfLatestToast());
            assertFalse(qr.isFinishing());
        });
        assertFalse(reply.done);
    }

    @Test
    public void argumentsThatAreNotAMapStartNoActivity() {
        // A string argument starts no activity and is never answered.
        DartExecutor.Reply reply = dart.call(CHANNEL, "scan", "Cancel");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(reply.done);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call(CHANNEL, "scanImage", extras()).notImplemented);
    }
}
