package com.taptap.sdk.startup

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.startup.task.Task
import kotlin.concurrent.thread

/**
 * Runs the modules' init tasks in dependence order, higher priority first among those ready. A
 * dependence names a task by its class name or unique name; one that no present module lists
 * counts as done. Async tasks run on a thread of their own and their dependents wait for them.
 */
object TaskRunner {
    fun loadTasks(modules: List<String>): List<Task> = modules.flatMap { module ->
        val factory = try {
            Class.forName("com.taptap.sdk.initialize.Sdk_${module}_TaskFactory")
        } catch (e: ClassNotFoundException) {
            return@flatMap emptyList()
        }
        @Suppress("UNCHECKED_CAST")
        factory.getMethod("create").invoke(factory.getDeclaredConstructor().newInstance()) as List<Task>
    }

    fun run(context: Context, options: TapTapSdkOptions, tasks: List<Task>) {
        val names = tasks.flatMap { listOf(it.uniqueName, it.initializeTask.name) }.toSet()
        val done = mutableSetOf<String>()
        val running = mutableListOf<Pair<Task, Thread>>()
        val pending = tasks.sortedByDescending { it.priority }.toMutableList()
        while (pending.isNotEmpty()) {
            val ready = pending.firstOrNull { task -> task.dependences.all { it !in names || it in done } }
            if (ready == null) {
                // Wait for a running async task; with none running the rest can never be ready.
                val (task, worker) = running.removeFirstOrNull()
                    ?: throw IllegalStateException("circular task dependences: ${pending.map { it.uniqueName }}")
                worker.join()
                done += listOf(task.uniqueName, task.initializeTask.name)
                continue
            }
            pending.remove(ready)
            val execute = {
                try {
                    ready.initializeTask.getDeclaredConstructor().newInstance().execute(context, options)
                } catch (e: Exception) {
                    logError("init task ${ready.uniqueName} failed", e)
                }
            }
            if (ready.async) {
                running += ready to thread(name = ready.uniqueName) { execute() }
            } else {
                execute()
                done += listOf(ready.uniqueName, ready.initializeTask.name)
            }
        }
        running.forEach { it.second.join() }
    }
}
