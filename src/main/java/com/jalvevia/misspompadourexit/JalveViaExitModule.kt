/*
 * Exposes an Expo native module named JalveViaExit whose exit function kills the app's own process
 * immediately.
 */
package com.jalvevia.misspompadourexit

import android.os.Process
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class JalveViaExitModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JalveViaExit")

    Function("exit") {
        Process.killProcess(Process.myPid())
    }
  }
}
