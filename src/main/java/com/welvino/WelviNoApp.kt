package com.welvino

import android.app.Application

/** The application: builds the [AppContainer] that every screen reads. */
class WelviNoApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
