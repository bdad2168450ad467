/*
 * Holds one app's store record for Gson, which fills each field from the JSON key of the same
 * name.
 */
package com.fenmeza.latinoplaystore.model

import com.google.gson.annotations.SerializedName

/**
 * packageName and apkUrl read the keys packagename and apk.
 */
data class AppInfo(
    val id: Int,
    val name: String,

    @SerializedName("packagename")
    val packageName: String,

    val versionName: String,
    val versionCode: Int,

    @SerializedName("apk")
    val apkUrl: String,

    val icono: String,          // URL imagen icono
    val descripcion: String,
    val categoria: String,

    val movil: Boolean,
    val tv: Boolean,
    val size: String
)
