/*
 * Holds six required, mutable string values; @Keep shields them from code shrinking and renaming.
 */
package com.belretra.base.net.request

import android.support.annotation.Keep

@Keep

data class CheckRequest(
    var pituLicense:String,
    var bundleId:String,
    var platform:String,
    var timestamp:String,
    var deviceId:String,
    var signature:String
)
