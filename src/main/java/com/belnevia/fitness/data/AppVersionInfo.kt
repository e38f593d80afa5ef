package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

/**
 * 应用版本信息，所有字段都有默认值。
 *
 * apkUrl 默认 "/api/apk"。
 */
@Serializable
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val fileName: String = "",
    val sizeBytes: Long = 0,
    val sha256: String = "",
    val changelog: String = "",
    val apkUrl: String = "/api/apk",
)
