package com.solvidor.clientcore.core.middlewares

import com.solvidor.clientcore.BuildKonfig
import com.solvidor.clientcore.core.platform

/** How the SDK names itself to the server. */
internal val clientIdentification = "solvidor-voice/${BuildKonfig.releaseVersion} ($platform)"
