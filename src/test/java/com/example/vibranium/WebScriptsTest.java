/*
 * Builds WebScripts from the application and checks the text of its bundles. documentStart must
 * hold each handler name in quotes, the bridge, the logo and the Android branches of two
 * user-agent tests. documentEnd's part past documentStart must hold the horizontal-scroll fix and
 * four extra scripts, and no __ATOM_ text may be left anywhere.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebScriptsTest {
    @Test
    public void bundlesHoldTheBridgeAndEachScriptAdaptedForAndroid() {
        WebScripts scripts = new WebScripts(RuntimeEnvironment.getApplication());
        String start = scripts.documentStart;
        for (String name : WebScripts.HANDLERS) assertTrue(name, start.contains("\"" + name + "\""));
        assertTrue(start.contains("__atomBridge") && start.contains("brand-logo.png"));
        // Equal first and last indexes mean the early hide script occurs at most once; a second
        // copy would give a larger last index.
        assertEquals(start.indexOf("__atom_earlyHideUiScript"), start.lastIndexOf("__atom_earlyHideUiScript"));
        assertTrue(start.contains("__atom_nativeEvents") && !start.contains("__atom_fixHorizontalScroll"));
        assertTrue(start.contains("if (/Android.*Mobile/.test(userAgent)) return true; if (/iPhone|iPod/.test(userAgent)"));
        assertTrue(start.contains("if (/Android/.test(userAgent)) return true; if (/iPhone|iPod|iPad/.test(userAgent)"));
        assertTrue(start.contains("(document.head || document.documentElement).appendChild(style)"));

        // Cuts documentEnd at documentStart's length, so the checks below see only the text past
        // that prefix.
        String end = scripts.documentEnd.substring(start.length());
        assertTrue(end.contains("__atom_fixHorizontalScroll") && end.contains("margin-top: 0 !important;"));
        assertFalse(end.contains("54px"));
        for (String extra : new String[]{"social-visibility.js", "login-text-colors.js", "courses-layout.js", "profile-text-colors.js"})
            assertTrue(extra, end.contains("__atom_" + extra));
        // Both sign-in providers must be listed as enabled.
        assertTrue(end.contains("[['google', true], ['apple', true]]"));
        assertFalse(scripts.documentEnd.contains("__ATOM_"));
        assertTrue(scripts.logout.contains("atomAuth") && scripts.detectPdf.contains("vsp_"));
    }
}
