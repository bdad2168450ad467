/*
 * Carries one app's store record read by Gson; being Serializable, Java serialization can write it
 * whole.
 */
package com.fenmeza.latinoplaystore.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only icon reads a differently named key, icono; screenshots defaults to an empty list when a
 * Kotlin call omits it.
 */
data class AppItem(
    val id: Int,
    val name: String,
    val packagename: String,
    val versionName: String,
    val versionCode: Long,
    val apk: String,
    @SerializedName("icono")
    val icon: String,
    val descripcion: String,
    val categoria: String,
    val movil: Boolean,
    val tv: Boolean,
    val size: String,
    val screenshots: List<String> = emptyList()
) : Serializable
