/*
 * Starts the contacts screen under Robolectric and checks the title and e-mail rows against the
 * profile. It also checks that the first phone row is hidden. It then taps the address and expects
 * an activity to be started for it.
 */
package com.telbelia.mpos.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import securetrading.mpos.trust.R;

/** The contacts screen shows the profile's support contact and its e-mail address opens a message. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Test
    public void showsTheProfileContactAndMailsIt() {
        Activity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Runs the work posted to the main looper, so the contact views are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.contact_title);
        assertEquals("Customer support", title.getText().toString());
        TextView email = activity.findViewById(R.id.contact_email);
        // Visibility is read from each text view's parent row, so the row is what must be VISIBLE
        // here and GONE for phone 1.
        assertEquals(View.VISIBLE, ((View) email.getParent()).getVisibility());
        assertEquals("support@mpos.example", email.getText().toString());
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.contact_phone_1).getParent()).getVisibility());

        email.performClick();
        // Only checks that some intent was started; its action and recipient are not inspected.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(mail);
    }
}
