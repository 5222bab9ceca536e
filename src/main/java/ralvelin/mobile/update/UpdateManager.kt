/*
 * Checks for a newer app version, offers it in a dialog, downloads the package with a progress
 * dialog and hands it to the system installer. The check reads the installed version code on an IO
 * thread and asks ApiService for a result. A non-empty message then shows as a toast; otherwise a
 * non-empty version opens the update dialog. Confirming the dialog starts the download, and
 * install runs only when the download reports success.
 */
package ralvelin.mobile.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleCoroutineScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ralvelin.mobile.R
import ralvelin.mobile.data.AppVersionCheckRe
import ralvelin.mobile.net.ApiService

class UpdateManager(private val activity: Activity, private val scope: LifecycleCoroutineScope) {

    fun check() {
        scope.launch(Dispatchers.IO) {
            // Without a readable version code there is nothing to compare, so the check is skipped silently
            val versionCode = try {
                val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // longVersionCode exists only from API 28 (P), so older devices widen the int
                // versionCode to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            } catch (e: Exception) {
                return@launch
            }
            // A null result means the check failed, so the user gets a toast and no dialog.
            val re = ApiService.checkVersion(versionCode) ?: run {
                toastOnMain("获取版本异常")
                return@launch
            }
            withContext(Dispatchers.Main) {
                // A server message takes precedence over offering an update
                when {
                    re.message?.isNotEmpty() == true -> toastOnMain("更新提示:${re.message}")
                    re.version?.isNotEmpty() == true -> showUpdateDialog(re)
                    else -> {}
                }
            }
        }
    }

    private fun showUpdateDialog(re: AppVersionCheckRe) {
        // A null or empty remark falls back to text built from the version number.
        val msg = re.remark?.takeIf { it.isNotEmpty() } ?: "新版本:${re.version}"
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_available))
            .setMessage(msg)
            .setNeutralButton(activity.getString(R.string.update_later)) { d, _ -> d.dismiss() }
            .setPositiveButton(activity.getString(R.string.update_now)) { d, _ ->
                d.dismiss()
                // With no download URL, confirming only closes the dialog.
                re.downloadUrl?.let { download(it) }
            }
            .show()
    }

    private fun download(apkUrl: String) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_download, null)
        val pb = view.findViewById<ProgressBar>(R.id.download_progress)
        val tv = view.findViewById<TextView>(R.id.download_progress_text)
        // Progress values are treated as percentages, so p = 42 fills 42 of 100 and shows "42%".
        pb.max = 100
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.download_title))
            .setView(view)
            .setCancelable(false)
            .show()

        scope.launch {
            // The package is written under filesDir/apk, which the FileProvider used by install
            // must expose.
            val file = File(File(activity.filesDir, "apk"), "employee.apk")
            val success = withContext(Dispatchers.IO) {
                ApiService.downloadFile(apkUrl, file) { p ->
                    // Progress is reported from the IO thread; the views are updated on the main thread
                    scope.launch(Dispatchers.Main) {
                        pb.progress = p
                        tv.text = "$p%"
                    }
                }
            }
            dialog.dismiss()
            if (success) {
                toastOnMain(activity.getString(R.string.download_complete))
                install(file)
            } else {
                toastOnMain("下载安装包异常")
            }
        }
    }

    private fun install(apk: File) {
        try {
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "更新出错:${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun toastOnMain(msg: String) {
        // Toasts must be shown on the main thread, so IO-side callers go through this.
        scope.launch(Dispatchers.Main) { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show() }
    }
}
