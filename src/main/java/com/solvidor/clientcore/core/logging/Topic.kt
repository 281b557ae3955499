/*
 * Names the log topics as a fixed set of singleton objects, grouped by nesting under the SDK part
 * that writes them; each topic's string is its dotted path.
 */
package com.solvidor.clientcore.core.logging

/**
 * The part of the SDK that a log line comes from.
 */
sealed class Topic(val name: String) {
    /**
     * Without this, a topic object would print as its class name and hash instead of its dotted
     * name.
     */
    override fun toString() = name

    object Store {
        object Action : Topic("Store.Action")
        object Callback : Topic("Store.Callback")
    }

    object Ws {
        object Client : Topic("Ws.Client")
        object Connection : Topic("Ws.Connection")
        object EventEmit : Topic("Ws.EventEmit")
        object EventParser : Topic("Ws.EventParser")
    }

    object Http {
        object Client : Topic("Http.Client")
        object Middleware : Topic("Http.Middleware")
    }

    object Media {
        object Client : Topic("Media.Client")
        object Middleware : Topic("Media.Middleware")
    }

    object Reducer {
        object Call : Topic("Reducer.Call")
        object Config : Topic("Reducer.Config")
        object Invite : Topic("Reducer.Invite")
        object MediaEvent : Topic("Reducer.MediaEvent")
        object RemoteEvent : Topic("Reducer.RemoteEvent")
        object Session : Topic("Reducer.Session")
    }

    /**
     * Api stands alone; all API decorators log under it.
     */
    object Api : Topic("Api")
}
