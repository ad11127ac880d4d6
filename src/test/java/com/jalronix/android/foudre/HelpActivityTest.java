/*
 * Drives HelpActivity under Robolectric in two ways. Opened bare, it shows a menu whose buttons
 * swap in a page. Opened with an int "help" extra, it shows that page straight away. Both tests
 * read the page text through the first child of linearLayoutHelp. They also check where back
 * leads: to the menu from a page opened through the menu, or to finishing from a page opened
 * directly.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Returns the text of the first child of linearLayoutHelp, cast to TextView; the tests call it
     * only after a page has replaced the menu.
     */
    private String content(Activity help) {
        ViewGroup content = help.findViewById(R.id.linearLayoutHelp);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /**
     * Builds HelpActivity with the page number in the "help" extra and runs setup, so the activity
     * is created, started and resumed before the test looks at it.
     */
    private Activity direct(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("help", page);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void menuOpensAPageAndBackReturnsToTheMenu() {
        Activity help = Robolectric.setupActivity(HelpActivity.class);
        ViewGroup menu = help.findViewById(R.id.linearLayoutHelp);
        // Fourteen children mark the menu; the same count after the first back shows the menu was
        // rebuilt in the same container.
        assertEquals(14, menu.getChildCount());

        help.findViewById(R.id.buttonexperthelp).performClick();
        assertEquals(help.getString(R.string.infomodeexpert), content(help));
        assertEquals("Help / Expert mode", ((TextView) help.findViewById(R.id.texttitrehelp)).getText().toString());

        // Back from a page reached through the menu only restores the menu; a second back then
        // finishes the activity.
        help.findViewById(R.id.buttonretourhelp).performClick();
        assertFalse(help.isFinishing());
        assertEquals(14, menu.getChildCount());
        help.findViewById(R.id.buttonretourhelp).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void directPagesCloseOnBack() {
        Activity expert = direct(1);
        assertEquals(expert.getString(R.string.infomodeexpert), content(expert));
        // Page 1 opened directly has no menu to return to, so back finishes it at once.
        expert.findViewById(R.id.buttonretourhelp).performClick();
        assertTrue(expert.isFinishing());

        Activity auto = direct(2);
        assertEquals(auto.getString(R.string.infomodeauto), content(auto));
        // Page 2 is closed through onKeyDown with the back key rather than the button, covering
        // the second path to finishing.
        auto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(auto.isFinishing());
    }
}
