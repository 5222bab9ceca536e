/*
 * Hosts the app's web front end in a WebView and serves its JavaScript bridge calls with native
 * features: barcode scanning, location, address lookup, Wi‑Fi data, dialing, closing the app and a
 * chat screen laid over the page. onCreate builds the WebView and loads the start page with the
 * client id and the session token. The update check runs only once the storage permissions are
 * granted, and a grant recreates the activity so that onCreate runs again. Bridge methods run off
 * the main thread and block on work done there: scans wait on a stored continuation that the scan
 * launcher resumes, and permission requests wait on a latch that onRequestPermissionsResult counts
 * down. A session listener unlocks the chat screen once a login with a token arrives.
 */
package ralvelin.mobile

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ralvelin.mobile.assistant.ChatFragment
import ralvelin.mobile.bridge.JsBridge
import ralvelin.mobile.data.AppDatabase
import ralvelin.mobile.data.LoginUser
import ralvelin.mobile.data.UserSession
import ralvelin.mobile.device.DeviceHelper
import ralvelin.mobile.net.ApiService
import ralvelin.mobile.scan.PortraitCaptureActivity
import ralvelin.mobile.ui.WeChatMenuItem
import ralvelin.mobile.ui.WeChatMenuPopup
import ralvelin.mobile.update.UpdateManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
	
	private lateinit var database: AppDatabase
	private lateinit var webView: WebView
	private lateinit var menuBtn: TextView
	private lateinit var webContainer: ViewGroup
	private lateinit var chatContainer: ViewGroup
	private lateinit var startupImage: ImageView
	/**
	 * Main-looper handler used by bridge and worker threads to run toasts, dialogs, launchers and
	 * view changes on the UI thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())
	private val gson = Gson()
	/**
	 * Filled from the local database in onCreate before the start URL is built, where it is sent
	 * as appOpenId.
	 */
	private var clientGuid = ""
	/**
	 * Set by scanAndWait and cleared by the scan result callback or by onDestroy, each of which
	 * resumes the continuation it finds, as does a later scanAndWait, so the blocked caller always
	 * gets either the scanned text or null.
	 */
	@Volatile private var pendingScan: Continuation<String?>? = null
	
	// 权限请求计数器
	@Volatile private var permissionLatch: CountDownLatch? = null
	/**
	 * Written on the main thread by onRequestPermissionsResult and read by the waiting thread
	 * after the latch opens; reset to false before each request, so a timeout reads as a refusal.
	 */
	@Volatile private var permissionGranted = false
	
	// AI 助手状态
	private var aiAssistantEnabled = false
	/**
	 * Guards ensureChatFragment so the fragment is put into the container only the first time the
	 * chat screen is shown.
	 */
	private var chatFragmentAdded = false
	/**
	 * Kept so onDestroy can remove the same listener instance that setupAiAssistant registered.
	 */
	private var userSessionListener: UserSession.Listener? = null
	
	// 文件选择回调（WebView）
	private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		
		// 使用自定义Toolbar
		val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		// Clearing the title leaves only the menu button visible on the toolbar.
		supportActionBar?.title = null
		
		// 平板模式：隐藏Toolbar
		if (isTablet()) {
			toolbar.visibility = View.GONE
		}
		
		// 初始化视图
		startupImage = findViewById(R.id.startup_image)
		webView = findViewById(R.id.web_view)
		menuBtn = findViewById(R.id.menu_btn)
		webContainer = findViewById(R.id.web_container)
		chatContainer = findViewById(R.id.chat_container)
		
		// 处理 AI 助手
		setupAiAssistant()
		
		// 加载iconfont字体
		try {
			val typeface = Typeface.createFromAsset(assets, "iconfont.ttf")
			menuBtn.typeface = typeface
			// If the font asset fails to load, the exception skips this glyph assignment and the
			// button keeps the text from its layout.
			menuBtn.text = "\ue901"
		} catch (e: Exception) {
			Log.w(TAG, "iconfont load failed: ${e.message}")
		}
		
		menuBtn.setOnClickListener {
			showMenu()
		}
		
		database = AppDatabase(this)
		// The database has to exist before this call, and the id has to be known before the URL
		// below is formatted.
		clientGuid = database.ensureClientGuid()
		
		// 初始化用户会话（加载保存的登录信息）
		UserSession.init(applicationContext)
		
		// 配置WebView
		val ws = webView.settings
		ws.javaScriptEnabled = true
		ws.domStorageEnabled = true
		ws.databaseEnabled = true
		ws.builtInZoomControls = false
		ws.displayZoomControls = false
		ws.mediaPlaybackRequiresUserGesture = false
		
		// 设置混合内容模式，禁止HTTPS页面加载HTTP内容
		ws.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
		
		// 平板模式：适配大屏幕
		if (isTablet()) {
			ws.loadWithOverviewMode = false
			ws.useWideViewPort = false
			ws.defaultZoom = WebSettings.ZoomDensity.CLOSE
			ws.setSupportZoom(true)
		} else {
			ws.loadWithOverviewMode = true
			ws.useWideViewPort = true
		}
		
		// 平板模式：锁定比例
		if (isTablet()) {
			// Tablets start at 130 percent scale.
			webView.setInitialScale(130)
		}
		
		// 设置WebView背景为白色
		webView.setBackgroundColor(Color.WHITE)
		
		// Page scripts reach this activity's js* methods through this object.
		// shouldOverrideUrlLoading keeps other sites out of this WebView, and onDestroy removes
		// the interface.
		webView.addJavascriptInterface(JsBridge(this), "jsBridge")
		
		// 设置WebView客户端，监听加载状态
		webView.webViewClient = object : android.webkit.WebViewClient() {
			override fun shouldOverrideUrlLoading(
				view: android.webkit.WebView?,
				request: android.webkit.WebResourceRequest?
			): Boolean {
				// A null request lets the WebView load the URL itself.
				val target = request?.url ?: return false
				// Only https pages on APP_HOST, in any frame, stay in the WebView. A subframe of
				// any other site is stopped, so it never runs beside jsBridge. Any other
				// top-level navigation, such as plain http to the same host, is sent to an
				// external app, and true stops the WebView from loading it.
				if (isAppPage(target)) {
					return false
				}
				if (!request.isForMainFrame) return true
				// 非本应用页面交由系统处理，不在带有 jsBridge 的 WebView 中打开
				try {
					startActivity(Intent(Intent.ACTION_VIEW, target))
				} catch (e: Exception) {
					Log.w(TAG, "无法打开外部链接: $target", e)
				}
				return true
			}
			
			// Runs for every finished page, so after the first one setting these again changes
			// nothing.
			override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
				super.onPageFinished(view, url)
				// 页面加载完成后隐藏启动图，显示WebView
				startupImage.visibility = View.GONE
				webView.visibility = View.VISIBLE
			}
			
			override fun onReceivedError(
				view: android.webkit.WebView?,
				request: android.webkit.WebResourceRequest?,
				error: android.webkit.WebResourceError?
			) {
				super.onReceivedError(view, request, error)
				// 检查是否是网络错误；只处理页面本身，图片、脚本等子资源失败不弹窗
				error?.takeIf { request?.isForMainFrame == true }?.let {
					if (it.errorCode == ERROR_HOST_LOOKUP || // 无法连接到服务器
						it.errorCode == ERROR_TIMEOUT || // 连接超时
						it.errorCode == ERROR_CONNECT)   // 连接失败
					{
						Log.e(TAG, "网络错误: ${it.description}, URL: ${request?.url}")
						showNetworkErrorDialog(view, request?.url.toString())
					}
				}
			}
		}
		
		// 设置WebChromeClient，处理JavaScript对话框和文件选择
		webView.webChromeClient = object : android.webkit.WebChromeClient() {
			override fun onJsAlert(
				view: android.webkit.WebView?,
				url: String?,
				message: String?,
				result: android.webkit.JsResult?
			): Boolean {
				// Every path through the dialog must confirm or cancel the JsResult, because the
				// page's script stays blocked until one of them is called; returning true tells
				// the WebView the dialog is handled here.
				android.app.AlertDialog.Builder(this@MainActivity)
					.setMessage(message ?: "")
					.setPositiveButton("OK") { dialog, _ ->
						dialog.dismiss()
						result?.confirm()
					}
					.setOnCancelListener {
						result?.cancel()
					}
					.show()
				return true // 表示已处理
			}
			
			override fun onJsConfirm(
				view: android.webkit.WebView?,
				url: String?,
				message: String?,
				result: android.webkit.JsResult?
			): Boolean {
				android.app.AlertDialog.Builder(this@MainActivity)
					.setMessage(message ?: "")
					.setPositiveButton("OK") { dialog, _ ->
						dialog.dismiss()
						result?.confirm()
					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
						result?.cancel()
					}
					.setOnCancelListener {
						result?.cancel()
					}
					.show()
				return true // 表示已处理
			}
			
			override fun onJsPrompt(
				view: android.webkit.WebView?,
				url: String?,
				message: String?,
				defaultValue: String?,
				result: android.webkit.JsPromptResult?
			): Boolean {
				// The prompt hands back the typed text on OK; Cancel and dismissal both cancel, so
				// the page gets no value.
				val input = android.widget.EditText(this@MainActivity)
				input.setText(defaultValue ?: "")
				android.app.AlertDialog.Builder(this@MainActivity)
					.setMessage(message ?: "")
					.setView(input)
					.setPositiveButton("OK") { dialog, _ ->
						dialog.dismiss()
						result?.confirm(input.text.toString())
					}
					.setNegativeButton("Cancel") { dialog, _ ->
						dialog.dismiss()
						result?.cancel()
					}
					.setOnCancelListener {
						result?.cancel()
					}
					.show()
				return true // 表示已处理
			}
			
			/**
			 * 处理文件选择（WebView 的 <input type="file"> 元素）
			 */
			override fun onShowFileChooser(
				webView: android.webkit.WebView?,
				filePathCallback: ValueCallback<Array<Uri>>?,
				fileChooserParams: FileChooserParams?
			): Boolean {
				// 取消之前的回调
				fileUploadCallback?.onReceiveValue(null)
				// Held until fileChooserLauncher answers it with the chosen URIs or null and then
				// clears it.
				fileUploadCallback = filePathCallback
				
				try {
					val intent = fileChooserParams?.createIntent()
					if (intent != null) {
						fileChooserLauncher.launch(intent)
					} else {
						// 如果无法创建 intent，手动创建文件选择 intent
						val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
							addCategory(Intent.CATEGORY_OPENABLE)
							type = "*/*"
							// The fallback picker allows a single file of any type.
							putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
						}
						fileChooserLauncher.launch(Intent.createChooser(fallbackIntent, "选择文件"))
					}
					return true
				} catch (e: Exception) {
					Log.e(TAG, "onShowFileChooser: 打开文件选择器失败", e)
					// Returning false means this callback will never be answered, so the reference
					// is dropped rather than left for a later launcher result.
					fileUploadCallback = null
					return false
				}
			}
		}
		
		// 根据屏幕尺寸选择不同的 URL
		val dvt = if (isTablet()) 3 else 5
		// A missing token is sent as an empty value, and the current time as dt makes each
		// launch's URL different.
		val url = String.format(
			"https://www.webapp.example/customer.html?dvt=%d&corpId=%d&appOpenId=%s&btoken=%s&dt=%d",
			dvt,
			UserSession.current.companyId,
			clientGuid,
			UserSession.current.token ?: "",
			System.currentTimeMillis()
		)
		webView.loadUrl(url)
		
		// 启动放大动画
		val animX = ObjectAnimator.ofFloat(startupImage, View.SCALE_X, 1.0f, 2.0f)
		val animY = ObjectAnimator.ofFloat(startupImage, View.SCALE_Y, 1.0f, 2.0f)
		val animatorSet = AnimatorSet()
		animatorSet.playTogether(animX, animY)
		animatorSet.duration = 2000
		animatorSet.interpolator = LinearInterpolator()
		animatorSet.start()
		
		// 处理返回键
		onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
			// Back first closes the chat overlay, then walks back through web history, and
			// finishes the activity only when neither applies.
			override fun handleOnBackPressed() {
				// 如果 AI 界面在显示中，返回上一级（Web）
				if (chatContainer.visibility == View.VISIBLE) {
					chatContainer.visibility = View.GONE
					webContainer.visibility = View.VISIBLE
				} else if (webView.canGoBack()) {
					webView.goBack()
				} else {
					finish()
				}
			}
		})
		
		// 核心权限检查
		if (!checkAndRequestCorePermissions()) {
			return
		}
		
		// 检查更新
		UpdateManager(this, lifecycleScope).check()
	}

	/**
	 * 检查核心权限（存储权限）
	 */
	private fun checkAndRequestCorePermissions(): Boolean {
		val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+ 细粒度媒体权限
			arrayOf(
				android.Manifest.permission.READ_MEDIA_IMAGES,
				android.Manifest.permission.READ_MEDIA_VIDEO,
				android.Manifest.permission.READ_MEDIA_AUDIO
			)
		} else {
			// Android 12 及以下
			arrayOf(
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			)
		}
		
		// Stops at the first missing permission but requests the whole set. The dialog can't be
		// cancelled, so the user must grant or exit, and true comes back only when every
		// permission is already held.
		for (permission in requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// 显示权限说明对话框
				android.app.AlertDialog.Builder(this)
					.setTitle("需要存储权限")
					.setMessage("应用需要存储空间权限才能正常使用文件上传和下载功能。\n\n点击\"授权\"后，请在弹窗中点击\"允许\"。")
					.setCancelable(false)
					.setPositiveButton("授权") { _, _ ->
						ActivityCompat.requestPermissions(this, requiredPermissions, REQ_CORE_PERMISSIONS)
					}
					.setNegativeButton("退出") { _, _ ->
						finishAffinity()
					}
					.show()
				return false
			}
		}
		return true
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		
		// The two request codes keep the blocking bridge request apart from the startup request.
		if (requestCode == REQ_PERMISSIONS) {
			// requestPermissionsSync 权限请求
			val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
			permissionGranted = granted
			// The flag is written before countDown, so the thread released in
			// requestPermissionsSync reads this result.
			permissionLatch?.countDown()
			return
		}

		if (requestCode == REQ_CORE_PERMISSIONS) {
			val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
			if (allGranted) {
				// 权限授予成功 -> 重建界面，重新进入生命周期
				recreate()
				return
			}
			// 权限被拒绝 -> 退出应用
			finishAffinity()
			return
		}
	}

	/**
	 * 设置 AI 助手功能
	 */
	private fun setupAiAssistant() {
		// 监听用户登录事件
		userSessionListener = object : UserSession.Listener {
			// Only the first user with a non-blank token switches the flag on; nothing here
			// switches it off again.
			override fun onUserChanged(user: LoginUser) {
				if (!aiAssistantEnabled && !user.token.isNullOrBlank()) {
					aiAssistantEnabled = true
					Log.d(TAG, "AI 助手已解锁")
				}
			}
		}
		UserSession.addListener(userSessionListener!!)
	}

	/**
	 * 确保 ChatFragment 只创建一次
	 */
	private fun ensureChatFragment() {
		// The flag is set before the commit, so repeated calls never add a second ChatFragment.
		if (!chatFragmentAdded) {
			chatFragmentAdded = true
			supportFragmentManager.beginTransaction()
				.replace(R.id.chat_container, ChatFragment())
				.commit()
		}
	}

	private fun showMenu() {
		val menuItems = listOf(
			WeChatMenuItem(
				R.drawable.ic_menu_scan,
				getString(R.string.menu_scan),
				{ scanFromMenu() }
			),
		)

		// The popup offers a single entry, scanning, anchored to the menu button.
		WeChatMenuPopup(this, menuItems).show(menuBtn)
	}

	private fun scanFromMenu() {
		// Runs on an IO thread because scanAndWait blocks its thread until the scanner returns;
		// the dialog below is posted back to the main thread.
		lifecycleScope.launch(Dispatchers.IO) {
			val r = scanAndWait()
			handleScanResult(r)
		}
	}

	private fun handleScanResult(r: String?) {
		// Null or empty means the scan was cancelled or produced nothing.
		if (r.isNullOrEmpty()) return
		
		when {
			r.startsWith("MDCScanLogin:") -> {
				// 扫码登录
				val loginGuid = r.substringAfter(':')
				mainHandler.post {
					val str = getString(R.string.login_confirm)
					val yes = getString(R.string.yes)
					val no = getString(R.string.no)
					AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage(str)
						.setPositiveButton(yes) { dialog, _ ->
							dialog.dismiss()
							// 调用登录接口
							Thread {
								ApiService.loginForScan(UserSession.current, loginGuid)
							}.start()
							Toast.makeText(this, loginGuid, Toast.LENGTH_LONG).show()
						}
						.setNegativeButton(no, null)
						.show()
				}
			}
			// 其他情形不处理（只允许 MDCScanLogin: 开头的扫码）
		}
	}

	/**
	 * Blocks the calling thread with runBlocking until the continuation is resumed with the
	 * scanned text, or with null on cancel or destroy. It must not run on the main thread, because
	 * both the launch and its result callback need that thread.
	 */
	fun scanAndWait(): String? = runBlocking {
		suspendCoroutine { cont ->
			// A scan still waiting is answered with null, as if cancelled, so its thread goes on.
			pendingScan?.resume(null)
			pendingScan = cont
			// The scanner is launched on the main thread; the capture screen is
			// PortraitCaptureActivity, with rotation left unlocked.
			mainHandler.post {
				val options = ScanOptions().apply {
					setPrompt(getString(R.string.scan_prompt))
					setBeepEnabled(true)
					setOrientationLocked(false)
					setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
					setCaptureActivity(PortraitCaptureActivity::class.java)
				}
				scanLauncher.launch(options)
			}
		}
	}

	/**
	 * Registered in a property initializer, so registration happens during construction, before
	 * the activity starts, as the Activity Result API requires. A result with no waiting caller
	 * goes straight to handleScanResult.
	 */
	private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
		val contents = result?.contents
		val cont = pendingScan
		pendingScan = null
		if (cont != null) {
			cont.resume(contents)
		} else {
			handleScanResult(contents)
		}
	}

	// ========== JsBridge 方法 ==========

	fun jsNormal(data: String): String? {
		// Empty input is ignored. Text starting with "SetLoginInfo:" carries LoginUser JSON, for
		// example SetLoginInfo:{...}, and any other text is shown as a toast; the page always gets
		// null back.
		if (data.isEmpty()) return null
		
		if (data.startsWith("SetLoginInfo:")) {
			// The first colon is the prefix's own, so the JSON keeps any colons it contains.
			val start = data.indexOf(':')
			val json = data.substring(start + 1)
			try {
				val user = gson.fromJson(json, LoginUser::class.java)
				if (user != null) {
					UserSession.update(applicationContext, user)
				}
			} catch (ex: Exception) {
				// Parse errors are shown as a toast instead of reaching the page.
				toast(ex.message ?: "error")
			}
		} else {
			toast(data)
		}
		return null
	}

	fun jsScanCode(): String? = scanAndWait()

	/**
	 * Returns DeviceHelper's JSON for the last known location, or null on refusal, timeout or when
	 * no location is cached.
	 */
	fun jsGetLocation(): String? {
		Log.d(TAG, "jsGetLocation: 开始获取位置")
		
		// requestPermissionsSync needs every listed permission, so granting only the coarse one
		// counts as a refusal.
		if (!requestPermissionsSync(
			arrayOf(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			)
		)) {
			Log.w(TAG, "jsGetLocation: 权限被拒绝")
			toast(getString(R.string.no_location_permission))
			return null
		}

		Log.d(TAG, "jsGetLocation: 权限已授予，获取位置")
		val loc = DeviceHelper.getLastKnownLocation(this)
		
		if (loc == null) {
			Log.w(TAG, "jsGetLocation: 位置为 null")
			return null
		}

		val json = DeviceHelper.locationToJson(loc)
		Log.d(TAG, "jsGetLocation: 成功获取位置 - $json")
		return json
	}

	/**
	 * Same permission and location steps as jsGetLocation, followed by reverse geocoding of the
	 * coordinates; returns that result or null.
	 */
	fun jsGetAddress(): String? {
		Log.d(TAG, "jsGetAddress: 开始获取地址")
		
		if (!requestPermissionsSync(
			arrayOf(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			)
		)) {
			Log.w(TAG, "jsGetAddress: 权限被拒绝")
			toast(getString(R.string.no_location_permission))
			return null
		}

		Log.d(TAG, "jsGetAddress: 权限已授予，获取位置")
		val loc = DeviceHelper.getLastKnownLocation(this)
		
		if (loc == null) {
			Log.w(TAG, "jsGetAddress: 位置为 null")
			return null
		}

		Log.d(TAG, "jsGetAddress: 位置获取成功，开始逆地理编码")
		val result = DeviceHelper.reverseGeocodeAndroid(this, loc.latitude, loc.longitude)
		Log.d(TAG, "jsGetAddress: 逆地理编码结果 - $result")
		return result
	}

	fun jsGetWifi(): String? = DeviceHelper.getWifiJson(this)

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, without placing a call;
	 * failures such as a missing dialer app are shown as a toast.
	 */
	fun jsCalling(number: String) {
		mainHandler.post {
			try {
				startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
			} catch (ex: Exception) {
				Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
			}
		}
	}

	/**
	 * finishAffinity closes every activity in this task, not just this one.
	 */
	fun jsCloseApp() {
		mainHandler.post {
			finishAffinity()
		}
	}

	/**
	 * 显示 AI 助手界面（覆盖 WebView）
	 */
	fun jsAiAssistant() {
		// Posted to the main thread because it changes views and adds a fragment. Before the
		// session listener has seen a token, only a hint is shown.
		mainHandler.post {
			if (!aiAssistantEnabled) {
				// 用户未登录，提示登录
				toast("请先登录后再使用 AI 助手")
				return@post
			}
			
			// 确保 ChatFragment 已加载
			ensureChatFragment()
			
			// 隐藏 WebView，显示 Chat 界面
			webContainer.visibility = View.GONE
			// The back handler in onCreate reverses this swap.
			chatContainer.visibility = View.VISIBLE
		}
	}

	/**
	 * Posting lets bridge and worker threads call this.
	 */
	private fun toast(msg: String) {
		mainHandler.post {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Returns at once when every permission is held. Otherwise it asks on the main thread and
	 * blocks for up to timeoutSec seconds, so it must be called off the main thread; a timeout
	 * returns false.
	 */
	private fun requestPermissionsSync(perms: Array<String>, timeoutSec: Long = 20): Boolean {
		Log.d(TAG, "requestPermissionsSync: 开始请求权限 - ${perms.joinToString()}")
		
		val need = perms.any {
			ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
		}
		if (!need) {
			Log.d(TAG, "requestPermissionsSync: 权限已授予")
			return true
		}

		Log.d(TAG, "requestPermissionsSync: 需要请求权限")
		// A fresh latch for each call; because it and the flag are shared fields, one request is
		// handled at a time.
		permissionLatch = CountDownLatch(1)
		permissionGranted = false

		mainHandler.post {
			Log.d(TAG, "requestPermissionsSync: 在主线程请求权限")
			ActivityCompat.requestPermissions(this, perms, REQ_PERMISSIONS)
		}

		Log.d(TAG, "requestPermissionsSync: 等待权限结果，超时 ${timeoutSec}s")
		// The result of await is ignored; after a timeout permissionGranted is still the false set
		// above.
		permissionLatch!!.await(timeoutSec, TimeUnit.SECONDS)

		Log.d(TAG, "requestPermissionsSync: 权限结果 - granted=$permissionGranted")
		return permissionGranted
	}

	private fun isTablet(): Boolean {
		// A smallest width of 600dp or more counts as a tablet in either orientation.
		return resources.configuration.smallestScreenWidthDp >= 600
	}
	
	private fun isAppPage(uri: Uri): Boolean {
		// Both the scheme and the host must match, ignoring case.
		return uri.scheme.equals("https", ignoreCase = true) &&
			uri.host.equals(APP_HOST, ignoreCase = true)
	}
	
	/**
	 * 显示网络错误对话框
	 */
	private fun showNetworkErrorDialog(view: android.webkit.WebView?, url: String?) {
		// Retry reloads the failed URL in the same WebView; the dialog can't be cancelled with
		// back, so one of its buttons must be chosen.
		mainHandler.post {
			android.app.AlertDialog.Builder(this)
				.setTitle("网络连接失败")
				.setMessage("无法连接到服务器，请检查您的网络连接后重试")
				.setPositiveButton("重试") { _, _ ->
					url?.let { view?.loadUrl(it) }
				}
				.setNegativeButton("取消", null)
				.setCancelable(false)
				.show()
		}
	}

	override fun onDestroy() {
		// 清理 UserSession 监听器
		userSessionListener?.let { UserSession.removeListener(it) }
		userSessionListener = null
		
		// Resuming with null releases a thread still blocked in scanAndWait.
		pendingScan?.resume(null)
		pendingScan = null
		webView.removeJavascriptInterface("jsBridge")
		super.onDestroy()
	}
	
	/**
	 * 文件选择结果处理器（用于 WebView 文件上传）
	 */
	private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		val data = result.data
		var results: Array<Uri>? = null
		
		if (result.resultCode == Activity.RESULT_OK && data != null) {
			if (data.clipData != null) {
				// 多文件选择
				val count = data.clipData!!.itemCount
				results = Array(count) { i -> data.clipData!!.getItemAt(i).uri }
			} else if (data.data != null) {
				// 单文件选择
				results = arrayOf(data.data!!)
			}
		}
		
		fileUploadCallback?.onReceiveValue(results)
		fileUploadCallback = null
	}

	/**
	 * The two request codes only tell the permission flows apart in onRequestPermissionsResult;
	 * APP_HOST is the only host kept inside the WebView.
	 */
	companion object {
		private const val TAG = "MainActivity"
		private const val REQ_PERMISSIONS = 10086
		private const val REQ_CORE_PERMISSIONS = 10087
		private const val APP_HOST = "www.webapp.example"
	}
}
