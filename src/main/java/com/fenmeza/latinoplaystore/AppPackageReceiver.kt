package com.fenmeza.latinoplaystore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Calls onChange for every package broadcast that AppListScreen registers it for. */
class AppPackageReceiver(private val onChange: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onChange()
    }
}
