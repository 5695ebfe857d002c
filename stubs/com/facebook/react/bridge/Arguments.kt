// Stand-in for React Native's Arguments / WritableMap: maps handed to JS.
package com.facebook.react.bridge

interface WritableMap : MutableMap<String, Any?>

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap, MutableMap<String, Any?> by HashMap() {}
}
