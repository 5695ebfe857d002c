// Stand-in for Expo modules core's Package: what an Expo package hands to the app's lifecycles.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  /**
   * Both are abstract here; in Expo they default to an empty list.
   */
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>

  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener>
}
