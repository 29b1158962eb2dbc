/*
 * Wraps one optional result string, null by default; it has the same shape as AuthEvent.
 */
package com.belretra.esignsdk.data

import android.support.annotation.Keep

@Keep
data class CloseEvent (
    var result:String? = null
)
