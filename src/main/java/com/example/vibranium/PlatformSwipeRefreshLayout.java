/*
 * Pull-to-refresh around the WebView supplied by currentWebView. On each ACTION_DOWN,
 * dispatchTouchEvent starts a new gesture number and asks the page, through an asynchronous
 * scrollProbe script, whether the touched point sits in something that scrolls or takes touches.
 * The child-scroll-up callback blocks refresh until that probe answers "false" and the WebView
 * itself also cannot scroll up. onInterceptTouchEvent adds a second gate: the finger must travel
 * deliberateDrag below startY. The gesture counter, bumped on down, pointer-down, up and cancel,
 * makes late probe answers harmless.
 */
package com.example.vibranium;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.function.Supplier;

/** Native pull-to-refresh that deliberately arms only when WebView cannot scroll up.
 * Touch-started JavaScript probes are invalidated when a new gesture starts; an uncertain
 * probe counts as scrollable, preferring no gesture over a conflicting refresh. */
final class PlatformSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * gesture is a generation counter. A probe callback applies its answer only if the counter
     * still equals the value captured at its own ACTION_DOWN.
     */
    private final Supplier<WebView> currentWebView; private int gesture;
    /**
     * pageCanScrollUp starts true and scrollProbeReady false, both of which block refresh.
     * initializingDown is true only while super handles an ACTION_DOWN in onInterceptTouchEvent.
     */
    private boolean pageCanScrollUp = true, scrollProbeReady, initializingDown;
    private float startY; private final float deliberateDrag;

    PlatformSwipeRefreshLayout(Context context, Supplier<WebView> currentWebView) {
        super(context); this.currentWebView = currentWebView;
        // 48dp in pixels. For example, density 2.75 gives 132 px of downward travel before any
        // intercept.
        deliberateDrag = 48f * getResources().getDisplayMetrics().density;
        // The pull needed to trigger a refresh is 96dp, which is 264 px at density 2.75.
        setDistanceToTriggerSync(Math.round(96 * getResources().getDisplayMetrics().density));
        // Returning true means the child can scroll up, which keeps the layout from starting a
        // refresh.
        setOnChildScrollUpCallback((parent, child) -> {
            // While the down event is being intercepted, this reports no scroll so the base class
            // processes the down. From the first move on, the probe state decides.
            if (initializingDown) return false;
            WebView web = currentWebView.get();
            // Refresh is allowed only when the probe has answered "false", a WebView exists, and
            // it cannot scroll up natively.
            return !scrollProbeReady || pageCanScrollUp || web == null
                    || web.canScrollVertically(-1);
        });
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new touch starts blocked until its own probe answers.
            startY = event.getY(); scrollProbeReady = false; pageCanScrollUp = true;
            final int gesturePhase = ++gesture; final WebView web = currentWebView.get();
            int toolType = event.getToolType(0);
            // Stylus and eraser input skips the probe and fails closed,
            // so refresh cannot fight an existing WebView gesture.
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS
                    || toolType == MotionEvent.TOOL_TYPE_ERASER) {
                scrollProbeReady = true;
            } else if (web != null && web.getWidth() > 0 && web.getHeight() > 0) {
                int[] parentWindow = new int[2]; int[] webWindow = new int[2];
                getLocationInWindow(parentWindow); web.getLocationInWindow(webWindow);
                // Moves the touch from this layout's coordinates into the WebView's, then divides
                // by its size. For example, y=300 with the WebView 100 px lower in the window and
                // 1000 px tall gives (300+0−100)/1000 = 0.2.
                web.evaluateJavascript(scrollProbe((event.getX() + parentWindow[0] - webWindow[0])
                        / web.getWidth(), (event.getY() + parentWindow[1] - webWindow[1])
                        / web.getHeight()), result -> {
                    // An answer that arrives after this gesture ended, or after another began, is
                    // dropped.
                    if (gesturePhase != gesture) return;
                    // Anything except an affirmative top is treated as scrollable.
                    pageCanScrollUp = !"false".equals(result); scrollProbeReady = true;
                }); } }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger cancels the pending probe and fixes the gesture as scrollable, so
            // multi-touch cannot start a refresh until the next ACTION_DOWN.
            gesture++; pageCanScrollUp = true; scrollProbeReady = true; }  // no new favorable probe
        boolean handled = super.dispatchTouchEvent(event);
        // The counter is bumped after super has handled up or cancel with the current state, so
        // any probe answer still in flight is discarded.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) gesture++;
        return handled; }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initializingDown = true;
            try { return super.onInterceptTouchEvent(event); }
            finally { initializingDown = false; } }
        // A move less than deliberateDrag below the down point is never intercepted and stays with
        // the WebView. Any upward move, where the difference is negative, is also never
        // intercepted.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - startY < deliberateDrag) return false;
        return super.onInterceptTouchEvent(event); }

    /**
     * Clamps both ratios to 0..1 and maps them onto the visual viewport, or the window size when
     * it is absent. It walks from the hit element up through its ancestors, returning true for a
     * canvas, an iframe, editable content, touch-action none or pan-x, or an overflow-scrollable
     * ancestor scrolled more than 1 px. Otherwise it is true only when the document itself is
     * scrolled past 1 px.
     */
    static String scrollProbe(float xRatio, float yRatio) {
        return "(function(){var v=window.visualViewport;var e=document.elementFromPoint((v?v.offsetLeft:0)+"
                + Math.max(0f, Math.min(1f, xRatio)) + "*(v?v.width:innerWidth),(v?v.offsetTop:0)+" +
                Math.max(0f, Math.min(1f, yRatio)) + "*(v?v.height:innerHeight));" +
                "for(;e;e=e.parentElement){var s=getComputedStyle(e);if(e.tagName==='CANVAS'||e.tagName==='IFRAME'||e.isContentEditable||/(^|\\s)(none|pan-x)(\\s|$)/.test(s.touchAction))return true;" +
                "if(e.scrollHeight>e.clientHeight+1&&e.scrollTop>1&&/(auto|scroll|overlay)/.test(s.overflowY))return true;}" +
                "return (window.scrollY||document.documentElement.scrollTop||document.body.scrollTop||0)>1;})()"; }
}
