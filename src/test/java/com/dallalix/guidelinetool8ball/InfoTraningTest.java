/*
 * Checks that the info screen's text, in the first child of the scroll view at the root of the
 * content view, mentions Set Table and double tapping.
 */
package com.dallalix.guidelinetool8ball;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTraningTest {
    @Test
    public void tellsHowTheToolIsUsed() {
        InfoTraning activity = Robolectric.setupActivity(InfoTraning.class);
        // The casts require a ViewGroup first in the content view and a TextView first inside it.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(shown.contains("Set Table") && shown.contains("Double tap"));
    }
}
