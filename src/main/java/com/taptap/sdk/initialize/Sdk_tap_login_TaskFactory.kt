/*
 * Supplies the login module's single init task, LoginInitializeTask, under a unique name.
 */
package com.taptap.sdk.initialize

import com.taptap.sdk.login.LoginInitializeTask
import com.taptap.sdk.startup.task.Task

class Sdk_tap_login_TaskFactory {
    fun create(): List<Task> = listOf(
        Task(uniqueName = "LoginInitializeTask", initializeTask = LoginInitializeTask::class.java)
    )
}
