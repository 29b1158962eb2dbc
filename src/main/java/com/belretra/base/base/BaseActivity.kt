/*
 * Fixes the order in which every screen is built. onCreate calls setNoTitle, sets the layout from
 * layoutId, then calls initView, initData and start, so views exist before data loads and start
 * runs.
 */
package com.belretra.base.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Base of the SDK's screens: a screen gives its layout and fills in the steps of onCreate.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setNoTitle()
        setContentView(layoutId())
        initView()
        initData()
        start()
    }

    open fun setNoTitle() {}

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun start()
}
