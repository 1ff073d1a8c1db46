/*
 * Opens TextAnnotationActivity with a memo in the "text_annotation" extra and checks what it
 * returns. Done finishes with RESULT_OK and puts the edited text in the same extra. Back finishes
 * with RESULT_CANCELED and no result intent. A null memo comes back from Done as an empty string.
 */
package com.torletro.yousnap.editor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torletro.yousnap.R;
import com.torletro.yousnap.annotation.TextAnnotationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextAnnotationTest {
    /**
     * setup() takes the activity through create, start and resume, so its views exist and accept
     * clicks.
     */
    private ActivityController<TextAnnotationActivity> open(String text) {
        Intent in = new Intent().putExtra("text_annotation", text);
        return Robolectric.buildActivity(TextAnnotationActivity.class, in).setup();
    }

    @Test public void doneReturnsTheEditedTextAndBackReturnsNothing() {
        TextAnnotationActivity a = open("first line\nsecond").get();
        EditText edit = (EditText) a.findViewById(R.id.textAnnotationEdit);
        assertEquals("first line\nsecond", edit.getText().toString());
        // append keeps the existing text, so the result is the two given lines followed by
        // "third".
        edit.append("\nthird");
        a.findViewById(R.id.textAnnotationDone).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        assertEquals("first line\nsecond\nthird", Shadows.shadowOf(a).getResultIntent().getStringExtra("text_annotation"));

        // no memo yet (the viewer may hand in null): done gives "", back gives no data
        a = open(null).get();
        a.findViewById(R.id.textAnnotationDone).performClick();
        assertEquals("", Shadows.shadowOf(a).getResultIntent().getStringExtra("text_annotation"));
        a = open("kept").get();
        a.findViewById(R.id.textAnnotationBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a).getResultCode());
        assertNull(Shadows.shadowOf(a).getResultIntent());
    }
}
