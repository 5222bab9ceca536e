/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface, each forwarding to a
 * js-prefixed method on the MainActivity it was built with. Whatever string that call returns goes
 * back to the page. If the activity is gone, or its call returns null, the page gets an empty
 * string. calling, closeApp and aiAssistant always return an empty string.
 */
package ralvelin.mobile.bridge

import android.util.Log
import android.webkit.JavascriptInterface

import java.lang.ref.WeakReference

import ralvelin.mobile.MainActivity

class JsBridge(activity: MainActivity) {
    /**
     * A weak reference means the bridge alone does not keep the activity alive. Once it is
     * collected, get() returns null and every method falls back to "".
     */
    private val activityRef = WeakReference(activity)

    @JavascriptInterface
    fun normal(data: String): String {
        return activityRef.get()?.jsNormal(data) ?: ""
    }

    @JavascriptInterface
    fun scanCode(data: String): String {
        // data is not forwarded, because jsScanCode takes no argument.
        return activityRef.get()?.jsScanCode() ?: ""
    }

    @JavascriptInterface
    fun getLocation(data: String): String {
        Log.d("JsBridge", "getLocation: 被调用，data=$data")
        val activity = activityRef.get()
        if (activity == null) {
            Log.w("JsBridge", "getLocation: activity 为 null")
            return ""
        }
        val result = activity.jsGetLocation()
        Log.d("JsBridge", "getLocation: 返回结果 - $result")
        // A null result and a missing activity both reach the page as "", so the page cannot tell
        // them apart.
        return result ?: ""
    }

    @JavascriptInterface
    fun getAddress(data: String): String {
        Log.d("JsBridge", "getAddress: 被调用，data=$data")
        val activity = activityRef.get()
        if (activity == null) {
            Log.w("JsBridge", "getAddress: activity 为 null")
            return ""
        }
        val result = activity.jsGetAddress()
        Log.d("JsBridge", "getAddress: 返回结果 - $result")
        return result ?: ""
    }

    @JavascriptInterface
    fun getWifi(data: String): String {
        return activityRef.get()?.jsGetWifi() ?: ""
    }

    @JavascriptInterface
    fun calling(data: String): String {
        // Any reply from the activity is dropped, and the page gets "".
        activityRef.get()?.jsCalling(data)
        return ""
    }

    @JavascriptInterface
    fun closeApp(data: String): String {
        activityRef.get()?.jsCloseApp()
        return ""
    }

    @JavascriptInterface
    fun aiAssistant(data: String): String {
        Log.d("JsBridge", "aiAssistant: 被调用，data=$data")
        val activity = activityRef.get()
        if (activity == null) {
            Log.w("JsBridge", "aiAssistant: activity 为 null")
            return ""
        }
        activity.jsAiAssistant()
        return ""
    }
}
