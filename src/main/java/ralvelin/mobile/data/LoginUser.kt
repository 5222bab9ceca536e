/*
 * Holds the signed-in user's ids, token and skin colors. saveLoginUser stores it as JSON under
 * these SerializedName keys.
 */
package ralvelin.mobile.data

import com.google.gson.annotations.SerializedName

data class LoginUser(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Token") val token: String? = null,
    @SerializedName("CompanyId") val companyId: Int = 0,
    @SerializedName("OrgnizationId") val orgnizationId: Int = 0,
    @SerializedName("SkinMainColor") val skinMainColor: String? = null,
    @SerializedName("SkinSecondaryColor") val skinSecondaryColor: String? = null
)
