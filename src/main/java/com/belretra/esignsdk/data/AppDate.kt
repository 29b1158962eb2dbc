/*
 * Holds six optional strings that default to null, which gives it a no-argument constructor; @Keep
 * preserves the names.
 */
package com.belretra.esignsdk.data

import android.support.annotation.Keep

@Keep
data class AppDate(
    var bundleId:String? = null,
    var feature:String? = null,
    var platform:String? = null,
    var production:String? = null,
    var type:String? = null,
    var url:String? = null
)
