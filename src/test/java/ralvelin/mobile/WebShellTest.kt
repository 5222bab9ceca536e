package ralvelin.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import ralvelin.mobile.assistant.ChatFragment
import ralvelin.mobile.data.AppDatabase
import ralvelin.mobile.data.ConfigKeys
import ralvelin.mobile.data.UserSession
import ralvelin.mobile.net.ApiService
import stubs.AppServer

/** Geocoder stand-in that answers every lookup with [addresses], as the device's geocoder would. */
@Implements(Geocoder::class)
class GeocoderWithAddresses {
    /**
     * Shadows the listener form of getFromLocation, so the answer arrives through the callback.
     * The latitude and longitude are ignored, and the reply is the first max entries of addresses;
     * for example, max 1 with two stored addresses gives only the first.
     */
    @Implementation
    protected fun getFromLocation(lat: Double, lon: Double, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(addresses.take(max).toMutableList())

    companion object {
        // Static state shared by every test that uses this shadow.
        // getAddressReturnsTheGeocodedAddress fills it before calling the bridge.
        var addresses: List<Address> = emptyList()

        // Geocoder.isPresent is static, so the shadow method must be static on the JVM, which
        // @JvmStatic gives a companion member. Returning true makes the app treat a geocoder as
        // available.
        @JvmStatic
        @Implementation
        protected fun isPresent() = true
    }
}

/**
 * The shadows list installs GeocoderWithAddresses for every test in this class, not only the
 * address test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderWithAddresses::class])
class WebShellTest {
    /**
     * Tests below change AppServer fields such as latestVersion, online, notice and versionBody
     * without putting them back, so each test starts from this call rather than from the last
     * test's values.
     */
    @Before
    fun setUp() = AppRun.reset()

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.web_view)

    /**
     * The cast throws when no dialog has been shown yet, so callers use it only after waiting for
     * a dialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Idling after the click lets the button's handler and anything it posts to the main looper
     * run before the caller asserts.
     */
    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        AppRun.idle()
    }

    /**
     * Only the URL and the main-frame flag vary. The method, gesture and redirect values are fixed
     * because the navigation and error tests key on those two alone.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The code is passed through unchanged, so each test chooses which error numbers the client
     * sees.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * Sets a GPS last-known fix that the location bridge methods read.
     */
    private fun knownLocation(): Location {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // A time of 0 is the epoch, which is why getLocation's Timestamp comes back as
            // 1970-01-01T00:00:00.000Z.
            latitude = 31.2304; longitude = 121.4737; accuracy = 12f; time = 0
        }
        val lm = AppRun.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        return location
    }

    // 2. Update

    @Test
    fun updateDownloadsTheApkAndOpensTheInstaller() {
        // With latestVersion raised to 2 the launch offers an update; with the default value,
        // aCurrentVersionGetsNoOfferAndAFailedDownloadToasts sees no offer.
        AppServer.latestVersion = 2
        val activity = AppRun.launch().get()
        // The version check answers asynchronously, so the test polls until the offer dialog is
        // showing.
        AppRun.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("版本 1.2：修复问题，提升稳定性", shadowOf(latestDialog()).message)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // After the positive click, the latest dialog is no longer the offer but the download
        // progress dialog.
        assertEquals("正在下载新版本", shadowOf(latestDialog()).title)

        // The installer intent is started only once the download completes, so its appearance
        // marks the end of the download.
        AppRun.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val apk = File(File(activity.filesDir, "apk"), "employee.apk")
        // The saved file must hold exactly the bytes AppServer serves for version 2, proving the
        // download matched the offered version.
        assertArrayEquals(AppServer.apkBytes(2), apk.readBytes())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package goes to the installer as a content URI under the app's FileProvider
        // authority rather than a file URI, which Android 7 and later refuse to share with another
        // app.
        assertTrue(install.data.toString().startsWith("content://ralvelin.mobile.fileprovider/"))
        // The progress dialog must be dismissed once the installer is opened.
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun updateCheckToastsTheServerMessageOrTheFailure() {
        AppServer.notice = "系统维护中"
        AppRun.launch()
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // A server notice is toasted with a fixed prefix ahead of the notice text.
        assertEquals("更新提示:系统维护中", ShadowToast.getTextOfLatestToast())

        AppServer.online = false
        // Clearing the toasts makes the next waitUntil wait for this launch's toast instead of
        // matching the previous one.
        ShadowToast.reset()
        AppRun.launch()
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取版本异常", ShadowToast.getTextOfLatestToast())

        AppServer.online = true
        // A reply that is not JSON gives the same failure toast as an unreachable server, so parse
        // errors and network errors share one message.
        AppServer.versionBody = "<html>维护中</html>"
        ShadowToast.reset()
        AppRun.launch()
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取版本异常", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCurrentVersionGetsNoOfferAndAFailedDownloadToasts() {
        val activity = AppRun.launch().get()
        AppRun.waitUntil { "www.service.example /AppVersion/MobileAndroid" in stubs.StandIns.requests }
        // The sleep and idle then give the app time to show any dialog before the test asserts
        // there is none.
        Thread.sleep(200)
        AppRun.idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        AppServer.latestVersion = 3
        val second = AppRun.launch().get()
        AppRun.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Going offline after the offer is shown but before it is accepted makes only the download
        // fail, not the version check.
        AppServer.online = false
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() == "下载安装包异常" }
        // A failed download must not open the installer.
        assertNull(shadowOf(second).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    // 3. Navigation

    @Test
    fun appPagesStayInTheWebViewAndOtherSitesOpenOutside() {
        val activity = AppRun.launch().get()
        val client = shadowOf(webView(activity)).webViewClient
        // False means the WebView loads the page itself, which is expected for https pages on the
        // app's own host.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://www.webapp.example/order.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // True with an ACTION_VIEW intent means a main-frame page of another site is handed to an
        // outside app.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://pay.other.example/x")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://pay.other.example/x", outside.dataString)

        // Plain http to the app's host leaves too; a subframe of another site is stopped, not opened.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("http://www.webapp.example/a")))
        // Drains the intent started for the http case, so the assertNull below refers only to the
        // subframe request.
        shadowOf(activity).nextStartedActivity
        // A subframe of another site is overridden, and therefore not loaded, yet no intent is
        // started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://ads.example/f", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun networkErrorsOfferARetryThatReloadsTheUrl() {
        val activity = AppRun.launch().get()
        val view = webView(activity)
        val client = shadowOf(view).webViewClient
        // Each of these three codes on a main-frame request gets the retry dialog.
        for (code in listOf(-2, -6, -8)) {
            val url = "https://www.webapp.example/page$code.html"
            client.onReceivedError(view, request(url), error(code))
            AppRun.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertEquals("网络连接失败", shadowOf(latestDialog()).title)
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
            // Retry reloads exactly the URL that failed, not the current or home page.
            assertEquals(url, AppRun.loadedUrl(activity))
        }
        // Reset so the assertNull below sees only dialogs raised after this point.
        ShadowAlertDialog.reset()
        // Code -10 on the main frame and code -2 on a subframe request both show no dialog.
        client.onReceivedError(view, request("https://www.webapp.example/x"), error(-10))
        client.onReceivedError(view, request("https://www.webapp.example/logo.png", mainFrame = false), error(-2))
        AppRun.idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun pageFinishedHidesTheStartupImage() {
        val activity = AppRun.launch().get()
        // The URL passed is the one the activity loaded, so this simulates the first page
        // finishing.
        shadowOf(webView(activity)).webViewClient.onPageFinished(webView(activity), AppRun.loadedUrl(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startup_image).visibility)
        assertEquals(View.VISIBLE, webView(activity).visibility)
    }

    @Test
    fun backClosesTheChatThenWalksWebHistoryThenFinishes() {
        val activity = AppRun.launch().get()
        // A login is needed, or aiAssistant only shows a hint toast, as the last test shows.
        AppRun.login(activity)
        AppRun.bridge(activity).aiAssistant("")
        AppRun.waitUntil { activity.findViewById<View>(R.id.chat_container).visibility == View.VISIBLE }
        // Two history entries give the WebView one step back.
        shadowOf(webView(activity)).pushEntryToHistory("https://www.webapp.example/a.html")
        shadowOf(webView(activity)).pushEntryToHistory("https://www.webapp.example/b.html")

        // The first press only closes the chat and shows the web container again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chat_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_container).visibility)
        assertFalse(activity.isFinishing)

        // The second press goes back in web history once instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        assertFalse(activity.isFinishing)

        // With no history left to go back through, the third press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // 4. Page dialogs

    @Test
    fun alertConfirmAndPromptAnswerThroughNativeDialogs() {
        val activity = AppRun.launch().get()
        val chrome = shadowOf(webView(activity)).webChromeClient
        var answered: JsResult? = null
        // One receiver serves all three results, so answered shows which result was confirmed
        // last.
        val receiver = JsResult.ResultReceiver { answered = it }

        val alert = JsResult(receiver)
        // Returning true tells the WebView the app shows its own dialog and will answer the result
        // itself.
        assertTrue(chrome.onJsAlert(webView(activity), "u", "已保存", alert))
        assertEquals("已保存", shadowOf(latestDialog()).message)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // The positive button confirms the alert's own result object.
        assertTrue(answered === alert && alert.result)

        val confirm = JsResult(receiver)
        chrome.onJsConfirm(webView(activity), "u", "删除吗？", confirm)
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        // The negative button on a confirm cancels it rather than confirming false.
        assertTrue(shadowOf(confirm).wasCancelled())

        val prompt = JsPromptResult(receiver)
        chrome.onJsPrompt(webView(activity), "u", "数量", "1", prompt)
        val input = shadowOf(latestDialog()).view as EditText
        // The prompt's EditText starts with the page's default value.
        assertEquals("1", input.text.toString())
        input.setText("3")
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(answered === prompt && prompt.result)
        // The text typed into the dialog becomes the prompt's string result.
        assertEquals("3", prompt.stringResult)
    }

    // 5. File upload

    @Test
    fun fileInputGetsTheChosenFilesOrNull() {
        val activity = AppRun.launch().get()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it }

        // Null chooser parameters are accepted, and the call returns true and starts a chooser for
        // a result.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null))
        var picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val one = Uri.parse("content://docs/1")
        // A single pick arrives as the result intent's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), answers.last())

        chrome.onShowFileChooser(webView(activity), callback, null)
        picker = shadowOf(activity).nextStartedActivityForResult
        val two = Uri.parse("content://docs/2")
        val several = Intent().apply {
            // Several picks arrive as ClipData items; every item is passed on in order.
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, several)
        assertArrayEquals(arrayOf(one, two), answers.last())

        chrome.onShowFileChooser(webView(activity), callback, null)
        picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        // Three answers for three choosers show that each chooser answers its callback exactly
        // once, and that a cancel answers with null rather than leaving it waiting.
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    // 6. Menu scan-login

    private fun scanFromMenu(activity: MainActivity, code: String?) {
        // Opens the popup menu from the toolbar button; the list is expected to hold a single scan
        // item.
        activity.findViewById<View>(R.id.menu_btn).performClick()
        AppRun.idle()
        val popup = shadowOf(AppRun.app).latestPopupWindow
        assertTrue(popup.isShowing)
        val list = popup.contentView.findViewById<RecyclerView>(R.id.menu_list)
        // The RecyclerView binds its rows asynchronously, so the test waits for the one row before
        // clicking it.
        AppRun.waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // Choosing the item must dismiss the popup before the scanner starts.
        assertFalse(popup.isShowing)
        AppRun.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals("ralvelin.mobile.scan.PortraitCaptureActivity", scanner.intent.component?.className)
        // A null code plays a cancelled scan with no data; any other code is returned as the
        // SCAN_RESULT extra with RESULT_OK.
        val result = if (code == null) null else Intent().putExtra("SCAN_RESULT", code)
        shadowOf(activity).receiveResult(scanner.intent, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    @Test
    fun menuScanOfALoginCodeAsksThenSendsTheGuidWithTheUsersToken() {
        val activity = AppRun.launch().get()
        AppRun.login(activity)
        ShadowAlertDialog.reset()
        // Only codes with the MDCScanLogin: prefix lead to the confirmation; the text after the
        // prefix is the GUID sent.
        scanFromMenu(activity, "MDCScanLogin:pc-guid-9")
        AppRun.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("确认在电脑端登录？", shadowOf(latestDialog()).message)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        AppRun.waitUntil { AppServer.scanLogins.isNotEmpty() }
        // The scan-login is sent as the GUID paired with the logged-in user's session token, and
        // only after the positive click.
        assertEquals("pc-guid-9" to "tok-1", AppServer.scanLogins.single())
    }

    @Test
    fun menuScanOfAnyOtherCodeDoesNothing() {
        val activity = AppRun.launch().get()
        ShadowAlertDialog.reset()
        scanFromMenu(activity, "https://other.example/qr")
        // Sleep and idle give the app time to react before asserting that nothing was shown or
        // sent.
        Thread.sleep(200)
        AppRun.idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(AppServer.scanLogins.isEmpty())
    }

    // 7. normal

    @Test
    fun setLoginInfoSavesTheLoginAndUnlocksTheAssistant() {
        val activity = AppRun.launch().get()
        // A JavaScript bridge call arrives off the main thread, so offMain runs it that way;
        // invoking call gives its return value.
        val call = AppRun.offMain {
            // The payload is SetLoginInfo: followed by the login JSON.
            AppRun.bridge(activity).normal("""SetLoginInfo:{"Id":7,"Token":"tok:1","CompanyId":42,"SkinMainColor":"#FF5722"}""")
        }
        assertEquals("", call())
        AppRun.idle()
        assertEquals("tok:1", UserSession.current.token)
        // The login is stored as JSON under LOGIN_USER, keeping fields such as CompanyId and
        // Token.
        val saved = JSONObject(AppDatabase(activity).getConfig(ConfigKeys.LOGIN_USER)!!)
        assertEquals(42, saved.getInt("CompanyId"))
        assertEquals("tok:1", saved.getString("Token"))

        // No AppRun.login here: the saved login alone is enough to open the assistant.
        AppRun.bridge(activity).aiAssistant("")
        AppRun.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chat_container).visibility)
    }

    @Test
    fun normalToastsBadJsonAndPlainTextAndIgnoresEmptyText() {
        val activity = AppRun.launch().get()
        AppRun.bridge(activity).normal("SetLoginInfo:{not json")
        AppRun.waitUntil { ShadowToast.getLatestToast() != null }
        // Malformed JSON after the prefix is toasted, with some non-empty text, and no session is
        // set.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertNull(UserSession.current.token)

        AppRun.bridge(activity).normal("保存成功")
        AppRun.idle()
        // Text without a known prefix is toasted as it is.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // Empty text returns an empty string and shows nothing.
        assertEquals("", AppRun.bridge(activity).normal(""))
        AppRun.idle()
        assertNull(ShadowToast.getLatestToast())
    }

    // 8. scanCode

    @Test
    fun scanCodeReturnsTheScannedTextOrEmptyOnCancel() {
        val activity = AppRun.launch().get()
        // One pass scans successfully and one cancels; a cancel returns an empty string, not null.
        for ((resultCode, expected) in listOf(Activity.RESULT_OK to "6901234567892", Activity.RESULT_CANCELED to "")) {
            val call = AppRun.offMain { AppRun.bridge(activity).scanCode("") }
            AppRun.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val scanner = shadowOf(activity).nextStartedActivityForResult
            val data = if (resultCode == Activity.RESULT_OK) Intent().putExtra("SCAN_RESULT", expected) else null
            shadowOf(activity).receiveResult(scanner.intent, resultCode, data)
            assertEquals(expected, call())
        }
    }

    // 9, 10. getLocation, getAddress

    @Test
    fun getLocationAsksForPermissionAndReturnsTheKnownLocation() {
        val activity = AppRun.launch().get()
        knownLocation()
        val call = AppRun.offMain { AppRun.bridge(activity).getLocation("") }
        // The call waits on the permission request, and answerPermissions grants it from the main
        // thread.
        AppRun.answerPermissions(activity, granted = true)
        val json = JSONObject(call())
        assertEquals(31.2304, json.getDouble("Latitude"), 1e-9)
        assertEquals(121.4737, json.getDouble("Longitude"), 1e-9)
        // The time of 0 set by knownLocation is formatted as an ISO-8601 UTC instant.
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("Timestamp"))
        // No altitude was set on the fix, so Altitude is JSON null rather than 0.
        assertTrue(json.isNull("Altitude"))
    }

    @Test
    fun getLocationRefusedToastsAndReturnsEmpty() {
        val activity = AppRun.launch().get()
        knownLocation()
        val call = AppRun.offMain { AppRun.bridge(activity).getLocation("") }
        AppRun.answerPermissions(activity, granted = false)
        // A refused permission returns an empty string and shows a toast explaining why.
        assertEquals("", call())
        AppRun.idle()
        assertEquals("没有定位权限", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getAddressReturnsTheGeocodedAddress() {
        val activity = AppRun.launch().get()
        knownLocation()
        GeocoderWithAddresses.addresses = listOf(Address(Locale.CHINA).apply {
            featureName = "人民广场"; thoroughfare = "人民大道"; locality = "上海市"; adminArea = "上海"
            countryCode = "CN"; countryName = "中国"; postalCode = "200000"
        })
        // Granting both permissions up front means getAddress finds no permission to request and
        // answers directly.
        AppRun.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val json = JSONObject(AppRun.offMain { AppRun.bridge(activity).getAddress("") }())
        assertEquals("人民广场", json.getString("FeatureName"))
        assertEquals("上海市", json.getString("Locality"))
        assertEquals("CN", json.getString("CountryCode"))
        // Fields left unset on the Address come back as JSON null.
        assertTrue(json.isNull("SubThoroughfare"))
        // The Address has no latitude of its own, so this 31.2304 comes from the known GPS fix.
        assertEquals(31.2304, json.getDouble("Latitude"), 1e-9)
    }

    @Test
    fun locationNeedsBothPermissionsAndTakesTheNewestFix() {
        val activity = AppRun.launch().get()
        knownLocation()
        val lm = AppRun.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A second fix from the network provider, with time 5000 against the GPS fix's 0, so it is
        // the newer one.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 39.9; longitude = 116.4; time = 5000 })

        val coarseOnly = AppRun.offMain { AppRun.bridge(activity).getLocation("") }
        AppRun.waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        AppRun.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Replays the app's own permission request with only coarse location granted and the rest
        // denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map {
                if (it == Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }.toIntArray())
        // Coarse location alone is not enough, so the call returns an empty string.
        assertEquals("", coarseOnly())

        AppRun.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // With fine location granted as well, the answer is the network fix (latitude 39.9)
        // because its time is newer.
        assertEquals(39.9, JSONObject(AppRun.offMain { AppRun.bridge(activity).getLocation("") }()).getDouble("Latitude"), 1e-9)
    }

    @Test
    fun aBlankStoredGuidIsMadeAnew() {
        val database = AppDatabase(AppRun.app)
        // A stored value of only whitespace counts as no GUID.
        database.setConfig(ConfigKeys.CLIENT_GUID, " ")
        val guid = database.ensureClientGuid()
        // The new GUID is 32 lowercase hex digits, stored, and returned again unchanged by a
        // second call.
        assertTrue(guid.matches(Regex("[0-9a-f]{32}")))
        assertEquals(guid, database.getConfig(ConfigKeys.CLIENT_GUID))
        assertEquals(guid, database.ensureClientGuid())
    }

    @Test
    fun downloadReportsRisingProgressAndFailsOnAMissingFile() {
        val file = File(AppRun.app.filesDir, "d/employee.apk")
        val progress = mutableListOf<Int>()
        // The 5 in the file name selects the bytes AppServer serves as apkBytes(5).
        assertTrue(ApiService.downloadFile("https://www.service.example/download/employee-5.apk", file) { progress += it })
        assertEquals(100, progress.last())
        // Progress values never go down and end at 100.
        assertEquals(progress.sorted(), progress)
        assertArrayEquals(AppServer.apkBytes(5), file.readBytes())
        // A file the server does not have makes downloadFile return false.
        assertFalse(ApiService.downloadFile("https://www.service.example/download/none.apk", file) {})
    }

    // 11. getWifi

    @Test
    fun getWifiReturnsTheNetworkWithThePermissionsOnly() {
        val activity = AppRun.launch().get()
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"Office\"")
        shadowOf(info).setMacAddress("02:00:00:00:00:01")
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(AppRun.app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        // Without permissions, and with fine location alone, getWifi returns an empty string.
        assertEquals("", AppRun.bridge(activity).getWifi(""))
        AppRun.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("", AppRun.bridge(activity).getWifi(""))

        AppRun.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        val json = JSONObject(AppRun.bridge(activity).getWifi(""))
        // The quotes around the shadowed SSID are removed from Name.
        assertEquals("Office", json.getString("Name"))
        assertEquals("02:00:00:00:00:01", json.getString("MAC"))
        assertEquals("aa:bb:cc:dd:ee:ff", json.getString("BSSID"))
        // An empty quoted SSID and the platform's unknown-SSID value both count as not connected
        // and give an empty string.
        shadowOf(info).setSSID("\"\"")
        assertEquals("", AppRun.bridge(activity).getWifi(""))
        shadowOf(info).setSSID(WifiManager.UNKNOWN_SSID)
        assertEquals("", AppRun.bridge(activity).getWifi(""))
    }

    // 12, 13. calling, closeApp

    @Test
    fun callingOpensTheDialerAndCloseAppFinishes() {
        val activity = AppRun.launch().get()
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // involved.
        assertEquals("", AppRun.bridge(activity).calling("02112345678"))
        AppRun.idle()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:02112345678", dial.dataString)

        AppRun.bridge(activity).closeApp("")
        AppRun.idle()
        assertTrue(activity.isFinishing)
    }

    // 14. aiAssistant

    @Test
    fun aiAssistantHintsBeforeALoginAndShowsOneChatAfterIt() {
        val activity = AppRun.launch().get()
        AppRun.bridge(activity).aiAssistant("")
        AppRun.idle()
        // Before a login, aiAssistant only toasts a hint and leaves the chat hidden.
        assertEquals("请先登录后再使用 AI 助手", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chat_container).visibility)

        AppRun.login(activity)
        // Three calls after a login still produce a single ChatFragment, so repeated opens reuse
        // the one chat.
        repeat(3) { AppRun.bridge(activity).aiAssistant("") }
        AppRun.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chat_container).visibility)
        // The chat replaces the web container on screen rather than overlaying it.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web_container).visibility)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ChatFragment })
    }
}
