/*
 * Shows a camera preview with titles and Cancel and Album buttons taken from the intent's extras,
 * and returns the first QR code it decodes. The camera opens only once the activity is resumed,
 * the surface exists and permission is granted. startCamera is called on each of those events, so
 * whichever comes last opens it, while pause and surface loss close it. Preview frames are decoded
 * from their luminance plane, and album images from their RGB pixels with ZXing's try-harder hint.
 * Either path ends in deliver, which sets done so no second result follows.
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera: its preview callback hands over the frames

package com.dortevex.qrcode

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * The scanner that QrCodePlugin starts, with the texts of its extras. The camera's preview frames and an
 * image picked from the album are decoded with ZXing; a decoded code finishes with RESULT_OK and SCAN_RESULT,
 * the cancel button with RESULT_CANCELED.
 */
class QrCodeActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    companion object {
        /**
         * Request codes that tell the camera permission answer and the album result apart.
         */
        private const val ASK_CAMERA = 1
        private const val PICK_IMAGE = 2

        private fun decode(source: LuminanceSource, tryHarder: Boolean): String? {
            // TRY_HARDER trades speed for accuracy, so it is used only for a single picked image,
            // not for every preview frame.
            val hints = if (tryHarder) mapOf(DecodeHintType.TRY_HARDER to true) else null
            return try {
                // HybridBinarizer turns luminance into black and white before QRCodeReader looks
                // for a code. A missing, unreadable or checksum-failing code throws a
                // ReaderException, reported as null.
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
            } catch (e: ReaderException) {
                null
            }
        }
    }

    /**
     * Non-null exactly while a camera is open; only startCamera and stopCamera change it.
     */
    var camera: Camera? = null
        private set
    private lateinit var surfaceView: SurfaceView
    /**
     * Preview size read from the camera once it is open; zero before that.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var surfaceReady = false
    /**
     * inFront, surfaceReady and done gate startCamera; done is set once a result is delivered and
     * never cleared.
     */
    private var inFront = false
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        val cancel = Button(this)
        cancel.text = intent.getStringExtra("cancel")
        // finish with no setResult returns RESULT_CANCELED, or the ERROR_CODE result that
        // cameraFailed set earlier.
        cancel.setOnClickListener { finish() }
        val album = Button(this)
        album.text = intent.getStringExtra("album")
        album.setOnClickListener {
            // The picked image comes back to onActivityResult under PICK_IMAGE.
            startActivityForResult(Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), PICK_IMAGE)
        }
        val buttons = LinearLayout(this)
        buttons.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(album, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(Color.BLACK)
        page.addView(title("topTitle"))
        // Height 0 with weight 1 gives the preview all the space the titles and buttons leave.
        page.addView(surfaceView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(title("bottomTitle"))
        page.addView(buttons)
        setContentView(page)
        // Only asks; the camera opens from onRequestPermissionsResult when granted, because
        // startCamera returns early without the permission.
        if (!hasCamera()) ActivityCompat.requestPermissions(this, arrayOf(CAMERA), ASK_CAMERA)
    }

    private fun title(key: String): TextView {
        val view = TextView(this)
        // A missing extra gives null, which shows as an empty title.
        view.text = intent.getStringExtra(key)
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        view.setPadding(32, 32, 32, 32)
        return view
    }

    private fun toast(key: String) = Toast.makeText(this, intent.getStringExtra(key), Toast.LENGTH_SHORT).show()

    private fun hasCamera() = ContextCompat.checkSelfPermission(this, CAMERA) == PERMISSION_GRANTED

    override fun onResume() {
        super.onResume()
        inFront = true
        startCamera()
    }

    override fun onPause() {
        // Cleared first, so a startCamera from a surface callback during the pause returns early.
        inFront = false
        stopCamera()
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != ASK_CAMERA) return
        // Only the first result is checked, since only CAMERA is asked for; an empty array, from
        // an interrupted request, counts as denied.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) startCamera() else cameraFailed("CAMERA_PERMISSION_DENIED")
    }

    private fun startCamera() {
        // Any missing condition returns early, so the last of resume, surface creation and granted
        // permission to arrive is the one that opens the camera. A camera already open is left as
        // it is.
        if (camera != null || done || !inFront || !surfaceReady || !hasCamera()) return
        val count = Camera.getNumberOfCameras()
        if (count == 0) return cameraFailed("NO_CAMERA")
        val info = Camera.CameraInfo()
        // getCameraInfo fills info in place, so after the search info holds the last camera looked
        // at, and it is read again for the chosen id. With no back camera, id 0 is used.
        val id = (0 until count).firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK } ?: 0
        Camera.getCameraInfo(id, info)
        try {
            val cam = Camera.open(id)
            camera = cam
            // The rotation index times 90 gives the display's degrees. Camera orientation 90 with
            // rotation 1 gives (90 - 90 + 360) % 360 = 0, and with rotation 3 gives 180; the + 360
            // keeps the result non-negative.
            cam.setDisplayOrientation((info.orientation - windowManager.defaultDisplay.rotation * 90 + 360) % 360)
            val parameters = cam.parameters
            // A null supportedFocusModes is treated as empty, and parameters are written back only
            // when continuous focus is available.
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in parameters.supportedFocusModes.orEmpty()) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                cam.parameters = parameters
            }
            // Read back from the camera, not the local copy, so the size is what the camera
            // reports after any focus write.
            frameWidth = cam.parameters.previewSize.width
            frameHeight = cam.parameters.previewSize.height
            cam.setPreviewDisplay(surfaceView.holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
        } catch (e: Exception) {
            // A failure part-way releases a camera already opened before CAMERA_UNAVAILABLE is
            // reported.
            stopCamera()
            cameraFailed("CAMERA_UNAVAILABLE")
        }
    }

    private fun stopCamera() {
        val cam = camera ?: return
        // Cleared before release, so a later startCamera can open again and a second stopCamera
        // does nothing.
        camera = null
        // The callback is removed before stopping, so the camera stops handing frames to
        // onPreviewFrame.
        cam.setPreviewCallback(null)
        cam.stopPreview()
        cam.release()
    }

    /** The album still works; leaving now reports the code as the error. */
    private fun cameraFailed(code: String) {
        // The activity stays open; this result is what Cancel returns unless a decoded code
        // replaces it.
        setResult(RESULT_CANCELED, Intent().putExtra("ERROR_CODE", code))
        toast("not_scan_qr_code")
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        // Frames are skipped before the preview size is known or when they are shorter than the
        // luminance plane; 640 by 480 needs at least 307 200 bytes.
        if (done || data == null || data.size < frameWidth * frameHeight) return
        // PlanarYUVLuminanceSource reads only the first frameWidth * frameHeight bytes, the Y
        // plane of an NV21 frame, uncropped and unmirrored.
        decode(PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false), false)?.let(::deliver)
    }

    private fun deliver(text: String) {
        // Set first, so frames arriving while the camera stops cannot deliver a second time.
        done = true
        stopCamera()
        setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || uri == null) return
        // deliver returns Unit, never null, so the toast shows only when decoding gave null.
        decodeImage(uri)?.let(::deliver) ?: toast("not_recognized")
    }

    /** Opens the image twice: once for its size, once scaled down to at most 1600 pixels a side. */
    private fun decodeImage(uri: Uri): String? = try {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // inJustDecodeBounds fills only outWidth and outHeight, allocating no pixels. If the
        // stream cannot be opened they stay 0, and the loop below keeps sample size 1.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        // inSampleSize doubles until the longer side fits 1600. A 4000 by 3000 image steps through
        // 4000, 2000, then 1000 and ends with a sample size of 4, while a 600-pixel image keeps 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) options.inSampleSize *= 2
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }?.let { bitmap ->
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // The pixels are copied out first, so the bitmap is recycled before the slower
            // try-harder decode.
            bitmap.recycle()
            decode(RGBLuminanceSource(width, height, pixels), true)
        }
    } catch (e: Exception) {
        null
    }
}
