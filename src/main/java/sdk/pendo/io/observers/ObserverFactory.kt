package sdk.pendo.io.observers

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import sdk.pendo.io.logging.PendoLogger

object ObserverFactory {
    /**
     * An observer that logs, under its name, what onNext throws and the stream's errors, so one
     * bad event does not end the stream.
     */
    fun <T : Any> create(onNext: (T) -> Unit, name: String): Observer<T> = object : Observer<T> {
        override fun onSubscribe(d: Disposable) = Unit

        override fun onNext(t: T) {
            try {
                onNext(t)
            } catch (e: Exception) {
                PendoLogger.e("ObserverFactory", "$name failed", e)
            }
        }

        override fun onError(e: Throwable) {
            PendoLogger.e("ObserverFactory", "$name got an error", e)
        }

        override fun onComplete() = Unit
    }
}
