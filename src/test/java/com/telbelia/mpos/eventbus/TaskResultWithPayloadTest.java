/*
 * Writes a TaskResultWithPayload holding a LoadBitmapError to a Parcel and reads it back through
 * CREATOR. It then checks the source id, the enabled flag and the payload's message.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A task result kept by BackgroundTaskFragment across a process restore must come back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskResultWithPayloadTest {

    @Test
    public void resultSurvivesParcelling() {
        TaskResultWithPayload result = new TaskResultWithPayload(new Object(), true, new LoadBitmapError("no logo"));

        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        TaskResultWithPayload restored = TaskResultWithPayload.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(result.sourceId, restored.sourceId);
        assertTrue(restored.enabled);
        // The payload must come back as a LoadBitmapError, with its message intact.
        assertEquals("no logo", ((LoadBitmapError) restored.payload).message);
    }
}
