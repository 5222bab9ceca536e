package ralvelin.mobile

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val guid = AppDatabase(first).getConfig(ConfigKeys.CLIENT_GUID)
        assertNotNull(guid)
        assertTrue(AppRun.loadedUrl(first)!!.startsWith(
            "https://www.webapp.example/customer.html?dvt=5&corpId=0&appOpenId=$guid&btoken=&dt="))
        AppRun.bridge(first).normal("""SetLoginInfo:{"Id":7,"Token":"tok-1","CompanyId":42}""")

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
        AppRun.waitUntil { true }
        assertEquals(emptyList<String>(), StandIns.requests)
    }
}
