// Stand-in for the in-house base library's com.android.absbase.helper.log.FileLogger (no registry
// serves it): appends entries to <filesDir>/logs/app.log of the app set in App.
package com.android.absbase.helper.log

import com.android.absbase.App
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileLogger {
    private var writer: BufferedWriter? = null
    private var file: File? = null

    @JvmStatic
    @Synchronized
    fun write(tag: String, message: String?, throwable: Throwable?) {
        val out = openWriter()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        out.write("$time $tag: ${message ?: ""}")
        out.newLine()
        if (throwable != null) {
            val trace = PrintWriter(out)
            throwable.printStackTrace(trace)
            trace.flush()
        }
    }

    @JvmStatic
    @Synchronized
    fun flush() {
        writer?.flush()
    }

    private fun openWriter(): BufferedWriter {
        val dir = File(App.getContext().filesDir, "logs")
        val target = File(dir, "app.log")
        // Reopened when the app's files dir changes (a new context), so entries follow the app.
        writer?.let { if (target == file) return it else it.close() }
        dir.mkdirs()
        file = target
        // Append, so entries from earlier runs stay in the file.
        return BufferedWriter(FileWriter(target, true)).also { writer = it }
    }
}
