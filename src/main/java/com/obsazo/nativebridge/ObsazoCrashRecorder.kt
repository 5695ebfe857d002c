/*
 * On app creation, this installs a default uncaught-exception handler. The handler saves the
 * thread name and the first 6000 characters of the stack trace, together with the time, to
 * preferences, and then passes the crash to the handler that was installed before.
 */
package com.obsazo.nativebridge

import android.app.Application
import expo.modules.core.interfaces.ApplicationLifecycleListener
import java.io.PrintWriter
import java.io.StringWriter

// Yakalanmamış çökmelerin yığın izini tercihlere kaydeder, ardından önceki handler'ı çağırır.
class ObsazoCrashRecorder : ApplicationLifecycleListener {

    override fun onCreate(application: Application) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                // The stack trace is cut to 6000 characters to keep the stored string bounded.
                val stack = sw.toString().take(6000)
                // commit() writes synchronously, so the record is saved before the previous
                // handler runs.
                ObsazoState.prefs(application).edit()
                    .putString("last_crash", "thread=${thread.name}\n$stack")
                    .putLong("last_crash_at", System.currentTimeMillis())
                    .commit()
            } catch (e: Throwable) {}
            // The previous handler runs even if saving failed; if there was none, nothing more
            // happens.
            prev?.uncaughtException(thread, ex)
        }
    }

}
