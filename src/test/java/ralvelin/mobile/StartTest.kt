/*
 * Checks how MainActivity starts: the customer page URL built from the kept client guid and the
 * saved login, the storage permission dialog with both answers, and the tablet layout. Every test
 * begins with AppRun.reset. The storage flow goes through the app's dialog first, then through the
 * system request that AppRun.answerPermissions answers.
 */
package ralvelin.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import ralvelin.mobile.data.AppDatabase
import ralvelin.mobile.data.ConfigKeys
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = AppRun.reset()

    @Test
    fun startLoadsTheCustomerPageWithTheKeptGuidAndTheSavedLogin() {
        val first = AppRun.launch().get()
        // The first launch stores a client guid, which later launches reuse as appOpenId.
        val guid = AppDatabase(first).getConfig(ConfigKeys.CLIENT_GUID)
        assertNotNull(guid)
        assertTrue(AppRun.loadedUrl(first)!!.startsWith(
            "https://www.webapp.example/customer.html?dvt=5&corpId=0&appOpenId=$guid&btoken=&dt="))
        AppRun.bridge(first).normal("""SetLoginInfo:{"Id":7,"Token":"tok-1","CompanyId":42}""")

        // Only memory is cleared, so the second launch reads the saved login and fills corpId and
        // btoken from it.
        AppRun.forgetSessionInMemory()
        val second = AppRun.launch().get()
        assertTrue(AppRun.loadedUrl(second)!!.startsWith(
            "https://www.webapp.example/customer.html?dvt=5&corpId=42&appOpenId=$guid&btoken=tok-1&dt="))
    }

    @Test
    fun withoutStoragePermissionsTheDialogShowsAndNoUpdateCheckRuns() {
        AppRun.launch(grantStorage = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("需要存储权限", shadowOf(dialog).title)
        Thread.sleep(300)
        AppRun.idle()
        assertEquals(emptyList<String>(), StandIns.requests)
    }

    private fun answerStorageDialog(granted: Boolean): ActivityController<MainActivity> {
        val controller = AppRun.launch(grantStorage = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(if (granted) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        AppRun.idle()
        if (granted) {
            // The positive button requests exactly the three media permissions.
            assertEquals(AppRun.STORAGE.toList(), shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList())
            AppRun.answerPermissions(controller.get(), granted = true)
        }
        return controller
    }

    @Test
    fun grantingTheStoragePermissionsRestartsTheActivityAndChecksForUpdates() {
        val controller = answerStorageDialog(granted = true)
        val first = controller.get()
        // Granting them recreates the activity, and the new one asks the service for the version.
        AppRun.waitUntil { controller.get() !== first }
        AppRun.waitUntil { "www.service.example /AppVersion/MobileAndroid" in StandIns.requests }
    }

    @Test
    fun refusingTheStorageDialogExits() {
        assertTrue(answerStorageDialog(granted = false).get().isFinishing)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletLoadsDvt3WithTheToolbarHidden() {
        val activity = AppRun.launch().get()
        assertTrue(AppRun.loadedUrl(activity)!!.startsWith("https://www.webapp.example/customer.html?dvt=3&"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar).visibility)
    }
}
