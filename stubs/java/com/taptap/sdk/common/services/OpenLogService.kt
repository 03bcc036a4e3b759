// Stand-in for the TapTap common module's open-log service (outside code that can't be had):
// it keeps the business logs it is given in memory instead of uploading them.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(project: String, version: String): ITapOpenlog?
}

class OpenLogServiceImpl : OpenLogService {
    /** One reported business log: the project and version it came from, its action and params. */
    data class Record(val project: String, val version: String, val action: String, val params: Map<String, String>)

    override fun obtainOpenlog(project: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun reportBusinessLog(action: String, params: Map<String, String>) {
            synchronized(records) { records.add(Record(project, version, action, params)) }
        }
    }

    companion object {
        val records = mutableListOf<Record>()
    }
}
