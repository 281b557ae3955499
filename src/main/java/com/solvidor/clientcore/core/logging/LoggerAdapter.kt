package com.solvidor.clientcore.core.logging

enum class LogLevel { Verbose, Debug, Error }

/**
 * Where the SDK's log lines go; each line carries the topic of the part that wrote it.
 */
fun interface LoggerAdapter {
    fun log(level: LogLevel, topic: Topic, message: String)

    fun withTopic(topic: Topic) = TopicLoggerAdapter(this, topic)
}
