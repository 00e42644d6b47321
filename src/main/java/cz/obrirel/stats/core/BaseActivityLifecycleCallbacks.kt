/*
 * Lets activity lifecycle events be handled with lambdas. Each event has one nullable callback
 * slot, which is set through a fluent overload that returns the same instance. The overridden
 * interface method forwards to that slot, or does nothing when the slot is empty. Each Application
 * extension builds a fresh instance with one slot filled and registers it at once. It returns that
 * instance, so more slots can be chained onto it or it can be unregistered later.
 */
package cz.obrirel.stats.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

class BaseActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Each slot holds at most one callback, and setting it again replaces the previous callback
     * rather than adding a second one.
     */
    private var onCreateCallback: ((activity: Activity) -> Unit)? = null
    private var onDestroyCallback: ((activity: Activity) -> Unit)? = null
    private var onStartCallback: ((activity: Activity) -> Unit)? = null
    private var onStopCallback: ((activity: Activity) -> Unit)? = null
    private var onResumeCallback: ((activity: Activity) -> Unit)? = null
    private var onPauseCallback: ((activity: Activity) -> Unit)? = null
    private var onSaveInstanceCallback: ((activity: Activity, outState: Bundle) -> Unit)? = null

    /**
     * The elvis to Unit keeps the return type Unit when the slot is null; savedInstanceState is
     * not passed on to the callback.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onCreateCallback?.invoke(activity) ?: Unit
    override fun onActivityDestroyed(activity: Activity) = onDestroyCallback?.invoke(activity) ?: Unit
    override fun onActivityStarted(activity: Activity) = onStartCallback?.invoke(activity) ?: Unit
    override fun onActivityStopped(activity: Activity) = onStopCallback?.invoke(activity) ?: Unit
    override fun onActivityResumed(activity: Activity) = onResumeCallback?.invoke(activity) ?: Unit
    override fun onActivityPaused(activity: Activity) = onPauseCallback?.invoke(activity) ?: Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = onSaveInstanceCallback?.invoke(activity, outState) ?: Unit

    /**
     * Overloads the interface method by parameter type. Because the registered object is this same
     * instance, slots set after registration still apply to later events.
     */
    fun onActivityCreated(callback: (activity: Activity) -> Unit) = this.also { onCreateCallback = callback }
    fun onActivityDestroyed(callback: (activity: Activity) -> Unit) = this.also { onDestroyCallback = callback }
    fun onActivityStarted(callback: (activity: Activity) -> Unit) = this.also { onStartCallback = callback }
    fun onActivityStopped(callback: (activity: Activity) -> Unit) = this.also { onStopCallback = callback }
    fun onActivityResumed(callback: (activity: Activity) -> Unit) = this.also { onResumeCallback = callback }
    fun onActivityPaused(callback: (activity: Activity) -> Unit) = this.also { onPauseCallback = callback }
    fun onActivitySaveInstanceState(callback: (activity: Activity, outState: Bundle) -> Unit) = this.also { onSaveInstanceCallback = callback }
}

/**
 * Each call registers a separate instance, so calling it twice makes both callbacks run for every
 * event.
 */
fun Application.onActivityCreated(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityCreated(callback)
    registerActivityLifecycleCallbacks(it)
}

fun Application.onActivityDestroyed(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityDestroyed(callback)
    registerActivityLifecycleCallbacks(it)
}

fun Application.onActivityStarted(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityStarted(callback)
    registerActivityLifecycleCallbacks(it)
}

fun Application.onActivityStopped(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityStopped(callback)
    registerActivityLifecycleCallbacks(it)
}

fun Application.onActivityResumed(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityResumed(callback)
    registerActivityLifecycleCallbacks(it)
}

fun Application.onActivityPaused(callback: (activity: Activity) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivityPaused(callback)
    registerActivityLifecycleCallbacks(it)
}

/**
 * The callback receives the activity's outState Bundle and may add entries to it.
 */
fun Application.onActivitySaveInstanceState(callback: (activity: Activity, outState: Bundle) -> Unit) = BaseActivityLifecycleCallbacks().also {
    it.onActivitySaveInstanceState(callback)
    registerActivityLifecycleCallbacks(it)
}
