/*
 * Checks that the exit function kills the app's own process, which Robolectric records without
 * ending the test.
 */
package com.jalvevia.misspompadourexit

import android.os.Process
import com.jalvevia.misspompadourklaviyo.HostTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowProcess

class JalveViaExitModuleTest : HostTest() {
  @Test
  fun exitKillsTheAppsOwnProcess() {
    load(JalveViaExitModule()).call("exit")
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }
}
