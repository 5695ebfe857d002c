// Stand-in for Expo modules core's PromiseImpl, the JS side of a Promise: it keeps the first
// outcome, so a JS caller can wait for it and read it.
package expo.modules.kotlin.jni

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch

class PromiseImpl : Promise {
  private val settled = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set

  @Volatile var error: CodedException? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  @Synchronized
  override fun reject(exception: CodedException) {
    if (isSettled) return
    error = exception
    settled.countDown()
  }
}
