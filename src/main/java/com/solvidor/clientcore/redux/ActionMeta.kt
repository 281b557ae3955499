package com.solvidor.clientcore.redux

import com.solvidor.clientcore.core.generateTimeStamp
import com.solvidor.clientcore.core.generateUUID

/**
 * Results copy their request's meta, so the id ties a request to its outcome.
 */
data class ActionMeta(
    val id: String = generateUUID(),
    val timestamp: Number = generateTimeStamp()
)
