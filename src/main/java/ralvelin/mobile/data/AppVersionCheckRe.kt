/*
 * Holds a version-check reply. Gson maps the capitalized JSON names onto these fields, and each
 * stays null when absent.
 */
package ralvelin.mobile.data

import com.google.gson.annotations.SerializedName

data class AppVersionCheckRe(
    @SerializedName("Message") val message: String? = null,
    @SerializedName("Version") val version: String? = null,
    @SerializedName("Remark") val remark: String? = null,
    @SerializedName("DownloadUrl") val downloadUrl: String? = null
)
