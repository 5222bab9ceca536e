/*
 * Generic reply wrapper whose Entity holds a payload of type T, alongside a code, message, record
 * total and two extras. Any of them may be null.
 */
package ralvelin.mobile.data

import com.google.gson.annotations.SerializedName

data class ResultVM<T>(
    @SerializedName("MessageCode") val messageCode: Int? = null,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("Entity") val entity: T? = null,
    @SerializedName("TotalRecord") val totalRecord: Int? = null,
    @SerializedName("Extra1") val extra1: Any? = null,
    @SerializedName("Extra2") val extra2: String? = null
)
