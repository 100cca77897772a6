/*
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native renderer Robolectric lacks (a host
 * part, not rebuilt). These shadows (named in src/test/resources/robolectric.properties) read the
 * page count and each page's MediaBox from the file; render() draws nothing, so a page stays as
 * the caller cleared it.
 */
package com.example.vibranium.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class PdfRendererStandIn {
    private static final Pattern OBJECT = Pattern.compile("\\bobj\\b(.*?)\\bendobj\\b", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private PdfRendererStandIn() {}

    @Implements(PdfRenderer.class)
    public static final class Renderer {
        @RealObject private PdfRenderer real;
        private ParcelFileDescriptor input;
        private final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            this.input = input;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                in.transferTo(bytes);
            }
            String text = bytes.toString(StandardCharsets.ISO_8859_1.name());
            if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
            // A page without its own MediaBox inherits the first one (its /Pages node's).
            int[] inherited = box(text, new int[]{612, 792});
            Matcher object = OBJECT.matcher(text);
            while (object.find())
                if (PAGE.matcher(object.group(1)).find()) sizes.add(box(object.group(1), inherited));
        }

        private static int[] box(String text, int[] fallback) {
            Matcher box = MEDIA_BOX.matcher(text);
            if (!box.find()) return fallback;
            return new int[]{
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Only the index is checked here; the real PdfRenderer also throws
            // IllegalStateException when another page is still open or the renderer is closed, and
            // this stub's Page.close() frees nothing.
            if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
            return Shadow.newInstance(PdfRenderer.Page.class,
                    new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
        }

        @Implementation
        protected void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static final class Page {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((Renderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Its arguments are not checked either, whereas the real render() throws
         * IllegalArgumentException for a destination bitmap that is not ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
