package com.belnevia.fitness.data

import kotlinx.serialization.Serializable

// 会话写入的回执；字段均有默认值，缺省字段时也能正常解析。
@Serializable
data class SessionWriteResponse(
    val ok: Boolean = false,
    val id: Long? = null,
    val error: String? = null,
)
