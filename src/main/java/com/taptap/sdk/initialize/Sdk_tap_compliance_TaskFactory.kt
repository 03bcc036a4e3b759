/*
 * Registers the compliance initialization task to run synchronously at priority 0, after the gid,
 * database and login tasks it lists as dependences by their unique names.
 */
package com.taptap.sdk.initialize

import com.taptap.sdk.compliance.internal.ComplianceInitializeTask
import com.taptap.sdk.startup.task.Task

class Sdk_tap_compliance_TaskFactory {
    fun create(): List<Task> {
        val tasks = mutableListOf<Task>()
        tasks.add(Task(
            uniqueName = "ComplianceInitializeTask",
            initializeTask = ComplianceInitializeTask::class.java,
            async = false,
            priority = 0,
            dependences = setOf(
                "com.taptap.sdk.gid.GidInitializeTask",
                "com.taptap.sdk.db.DBInitializeTask",
                "com.taptap.sdk.login.LoginInitializeTask",
            )
        ))
        return tasks
    }
}
