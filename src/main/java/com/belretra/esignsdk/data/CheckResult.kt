/*
 * Holds a status and an expiredTime that default to zero, plus two nullable strings.
 */
package com.belretra.esignsdk.data

import android.support.annotation.Keep

@Keep
data class CheckResult (
    var status:Int = 0,
    var expiredTime:Long = 0,
    var licenseId:String? = null,
    var signature:String? = null
)
