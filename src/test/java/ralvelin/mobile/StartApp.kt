package ralvelin.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.AppServer

/**
 * The README's start command (not one of the tests): launches MainActivity under Robolectric as a
 * user starts the app, with the stand-ins up, and prints what its screen shows; then allows the
 * storage permissions as the user would and prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AppRun.reset()
        AppServer.latestVersion = 2
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        show("first start", controller.get())

        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        AppRun.answerPermissions(controller.get(), granted = true)
        val before = controller.get()
        AppRun.waitUntil { controller.get() !== before }
        val restarted = controller.get()
        AppRun.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true || ShadowToast.getLatestToast() != null }
        show("storage allowed", restarted)
    }

    private fun show(moment: String, activity: MainActivity) {
        println("== $moment")
        println("WebView loads: ${AppRun.loadedUrl(activity)}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            println("Dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
        }
        ShadowToast.getLatestToast()?.let { println("Toast: ${ShadowToast.getTextOfLatestToast()}") }
    }
}
