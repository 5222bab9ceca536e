/*
 * Keeps the logged-in user in a process-wide singleton, restoring it from a database snapshot the
 * first time init runs. update is the write path: it sets the in-memory user, saves it, then hands
 * it to the listeners on the main thread. Call init, or update, which calls it, before trusting
 * current after a cold start.
 */
package ralvelin.mobile.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 用户登录态的单一来源。
 *
 *  1. 内存单例持有当前用户；
 *  2. DB 落地容灾，冷启时立即可读；
 *  3. 写动作走 [update]，统一 push；
 *  4. UI 通过 [Listener] 订阅，登录后立即更新。
 */
object UserSession {

    @Volatile
    var current: LoginUser = LoginUser()
        private set

    /**
     * A null, empty or blank token counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !current.token.isNullOrBlank()

    fun token(): String? = current.token?.takeIf { it.isNotBlank() }

    @Volatile
    private var appContext: Context? = null

    fun interface Listener {
        fun onUserChanged(user: LoginUser)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 首次调用时保存 app context 并加载持久化快照，重复调用幂等。 */
    fun init(context: Context) {
        // This is an unlocked fast path; the recheck inside the lock ensures only the first caller
        // stores the context and loads the cache.
        if (appContext != null) return
        synchronized(this) {
            if (appContext != null) return
            appContext = context.applicationContext
        }
        loadCached()
    }

    private fun loadCached() {
        val ctx = appContext ?: return
        runCatching {
            // use closes the helper and its connection on every path, the early return included.
            AppDatabase(ctx).use { db ->
                val payload = db.getConfig(ConfigKeys.LOGIN_USER) ?: return
                // A null parse result falls back to an empty LoginUser.
                current = gson.fromJson(payload, LoginUser::class.java) ?: LoginUser()
            }
        }.onFailure {
            Log.w(TAG, "load cached LoginUser failed: ${it.message}")
        }
    }

    /** 全局唯一写入入口：内存写 + 持久化 + 通知订阅者。 */
    fun update(context: Context, user: LoginUser) {
        init(context)
        current = user
        runCatching {
            AppDatabase(context.applicationContext).use { it.saveLoginUser(user) }
        }.onFailure {
            Log.w(TAG, "save LoginUser failed: ${it.message}")
        }
        // Listeners are still notified when saving fails.
        notifyChanged(user)
    }

    fun addListener(listener: Listener) {
        // addIfAbsent stops duplicate registration, so each listener gets one callback per update.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyChanged(user: LoginUser) {
        if (listeners.isEmpty()) return
        val task = { listeners.forEach { it.onUserChanged(user) } }
        // On the main thread, listeners run before update returns; otherwise they run later, once
        // the posted task executes.
        if (Looper.myLooper() === Looper.getMainLooper()) task() else mainHandler.post(task)
    }

    private const val TAG = "UserSession"
}
