// Stand-in for Expo modules core's ModulesProvider: the module classes that the app links.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
