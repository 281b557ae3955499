package sdk.pendo.io.subjects

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

/**
 * A stream whose steps hand on to RxJava 2.
 */
open class Stream<T : Any>(private val observable: Observable<T>) {
    /** Delivers on the scheduler. */
    fun a(scheduler: Scheduler) = Stream(observable.observeOn(scheduler))

    /** Lets an event through once none has followed it for the time. */
    fun f(time: Long, unit: TimeUnit) = Stream(observable.debounce(time, unit))

    /** Lets the first event of each time window through. */
    fun a(time: Long, unit: TimeUnit) = Stream(observable.throttleFirst(time, unit))

    fun a(predicate: (T) -> Boolean) = Stream(observable.filter(predicate))

    /** Subscribes again after an error, so the stream stays alive. */
    fun i() = Stream(observable.retry())

    fun a(observer: Observer<T>) = observable.subscribe(observer)
}

class PublishSubject<T : Any> private constructor(
    private val subject: io.reactivex.subjects.PublishSubject<T>
) : Stream<T>(subject) {
    fun onNext(value: T) = subject.onNext(value)

    companion object {
        fun <T : Any> create() = PublishSubject(io.reactivex.subjects.PublishSubject.create<T>())
    }
}
