/*
 * Drives WakeLockHolder against Robolectric's power manager. A second acquire must reuse the held
 * lock with the given tag, and release must drop it. Acquiring after a release must create a new
 * lock.
 */
package com.telbelia.mpos.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The partial wake lock that keeps the terminal link alive during a payment. */
@RunWith(RobolectricTestRunner.class)
public class WakeLockHolderTest {

    @Test
    public void holdsOneLockUntilReleasedAndThenTakesAFreshOne() {
        WakeLockHolder holder = new WakeLockHolder(RuntimeEnvironment.getApplication(), "TerminalWakeLock");

        holder.acquire();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        holder.acquire();
        // The latest lock is unchanged, so the second acquire created no new one.
        assertSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(first.isHeld());
        assertTrue(shadowOf(first).getTag().equals("TerminalWakeLock"));

        holder.release();
        assertFalse(first.isHeld());
        assertFalse(holder.isHeld());

        holder.acquire();
        // A different latest lock shows that the released one is not reused.
        assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(holder.isHeld());
        // Released at the end so no lock stays held after the test.
        holder.release();
    }
}
