package ralvelin.mobile

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ralvelin.mobile.bridge.JsBridge
import ralvelin.mobile.data.LoginUser
import ralvelin.mobile.data.UserSession
import stubs.AppServer
import stubs.StandIns

/** Runs the app as a user would under Robolectric, with the stand-ins of stubs/ up. */
object AppRun {
    val STORAGE = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
    )

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the stand-ins and forgets the session in memory, as a new process would. The app
     * server offers no update unless a test raises its version.
     */
    fun reset() {
        StandIns.start()
        StandIns.requests.clear()
        AppServer.latestVersion = 1
        AppServer.notice = null
        AppServer.versionBody = null
        AppServer.online = true
        AppServer.scanLogins.clear()
        forgetSessionInMemory()
    }

    fun forgetSessionInMemory() {
        for ((name, value) in listOf("appContext" to null, "current" to LoginUser())) {
            UserSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(UserSession, value)
        }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun launch(grantStorage: Boolean = true): ActivityController<MainActivity> {
        if (grantStorage) grant(*STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun bridge(activity: MainActivity) = JsBridge(activity)

    fun loadedUrl(activity: MainActivity): String? =
        shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl

    /** Runs what is due on the main looper now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the permission request the activity made last, as the user would. */
    fun answerPermissions(activity: MainActivity, granted: Boolean) {
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        if (granted) grant(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    /** Runs the main looper until the condition holds; background work runs meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Starts a bridge call off the main thread, as the WebView does; the returned function runs
     * the main looper until the call ends and gives its result.
     */
    fun <T> offMain(call: () -> T): () -> T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(call) }
        thread.start()
        return {
            waitUntil(15_000) { !thread.isAlive }
            result!!.getOrThrow()
        }
    }

    fun login(activity: MainActivity, json: String = """{"Id":7,"Token":"tok-1","CompanyId":42}""") {
        bridge(activity).normal("SetLoginInfo:$json")
        idle()
    }
}
