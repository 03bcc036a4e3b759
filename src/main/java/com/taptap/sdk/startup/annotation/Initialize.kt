package com.taptap.sdk.startup.annotation

/** Marks a module's init task; [dependsOn] names the tasks that must run before it. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Initialize(val dependsOn: Array<String> = [])
