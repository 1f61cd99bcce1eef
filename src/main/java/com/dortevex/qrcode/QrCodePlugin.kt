/*
 * Connects a Flutter method channel to a scanning screen. A "scan" call stores the pending result
 * and starts QrCodeActivity, passing label strings from the call's arguments. When that activity
 * returns, onActivityResult completes the stored result with the scanned text or an error code.
 * registerWith uses one instance as both the call handler and the activity-result listener, so
 * both paths share the result field.
 */
package com.dortevex.qrcode

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class QrCodePlugin(val activity: Activity) : MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener  {

    /**
     * Holds the latest pending channel result, and each call overwrites it, so only the most
     * recent caller is answered.
     */
    var result: MethodChannel.Result? = null
    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "com.dortevex.qrcode")
            val plugin = QrCodePlugin(registrar.activity())
            channel.setMethodCallHandler(plugin)
            registrar.addActivityResultListener(plugin)
        }
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        this.result = result

        when (call.method) {
            "scan" -> {
                this.result = result
                // Arguments that are not a map become null, which makes showBarcodeView return
                // without starting the activity.
                showBarcodeView(call.arguments as? Map<String, String>)
            }
            else -> result.notImplemented()
        }
    }

    private fun showBarcodeView(params: Map<String, String>?) {
        params ?: return
        val intent = Intent(activity, QrCodeActivity::class.java)

        intent.putExtra("cancel", params["cancel"])
        intent.putExtra("album", params["album"])
        intent.putExtra("topTitle", params["topTitle"])
        intent.putExtra("bottomTitle", params["bottomTitle"])
        intent.putExtra("not_recognized", params["not_recognized"])
        intent.putExtra("not_scan_qr_code", params["not_scan_qr_code"])

        // Request code 100 must match the check in onActivityResult.
        activity.startActivityForResult(intent, 100)

    }

    override fun onActivityResult(rq: Int, rs: Int, data: Intent?): Boolean {
        if (rq == 100) {
            when (rs) {
                Activity.RESULT_OK -> {
                    val result = data?.getStringExtra("SCAN_RESULT")
                    if (result != null) {
                        this.result?.success(result)
                    }
                }
                else -> {
                    // Any non-OK result code, including a cancel, reports an error whose code is
                    // the ERROR_CODE extra, or null when that extra is absent.
                    val errorCode = data?.getStringExtra("ERROR_CODE")
                    this.result?.error(errorCode, null, null)
                }
            }
            // Returning true marks request 100 as handled, and other request codes return false so
            // other listeners can take them.
            return true
        }
        return false
    }
}
