package com.belretra.base.net

import android.support.annotation.Keep

/**
 * The server's envelope: success tells whether data holds the answer, message says why not.
 */
@Keep
data class BaseDTO<T>(
    var success: Boolean = false,
    var message: String? = null,
    var data: T? = null
)
