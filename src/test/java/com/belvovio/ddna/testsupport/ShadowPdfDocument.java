/*
 * Replaces PdfDocument's native page and output code so that PDFs can be made under Robolectric.
 * startPage wraps a new TextCanvas in a real PdfDocument.Page, appends the canvas to pages and
 * makes the page the document's current one, so the app's drawing lands in the canvas as text
 * lines. writeTo pairs the i-th page info of the real document with the i-th canvas, so both lists
 * must grow in step. It writes each canvas's lines into a PDFBox page of that page's size.
 */
package com.belvovio.ddna.testsupport;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PDF back end of android.graphics.pdf.PdfDocument (native Skia code the
 * Robolectric host lacks): each page is a canvas that keeps the text drawn on it, line by line,
 * and writeTo writes those lines as a PDF with PDFBox.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument real;
    /**
     * One canvas per startPage call, in call order; writeTo reads it by page index.
     */
    private final List<TextCanvas> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        // Page's constructor isn't public, so it is found by its (Canvas, PageInfo) signature and
        // opened by reflection.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        TextCanvas canvas = new TextCanvas();
        pages.add(canvas);
        PdfDocument.Page started = page.newInstance(canvas, info);
        // This replacement skips the code that would set the real document's current page, so the
        // field is set here by name.
        ReflectionHelpers.setField(real, "mCurrentPage", started);
        return started;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            List<PdfDocument.PageInfo> infos = real.getPages();
            for (int i = 0; i < infos.size(); i++) {
                PDPage page = new PDPage(new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 7);
                    // PDF y counts up from the bottom, so the text origin sits 20 units in from
                    // the left and 20 below the top.
                    content.newLineAtOffset(20, infos.get(i).getPageHeight() - 20);
                    for (String line : pages.get(i).lines) {
                        // Lines are cut into 130-character pieces, each shown on its own line: a
                        // 300-character line gives pieces starting at 0, 130 and 260, the last one
                        // 40 long.
                        for (int start = 0; start < line.length(); start += 130) {
                            // Each offset is relative to the previous line's start, so every piece
                            // drops 9 units and the first sits 29 below the top.
                            content.newLineAtOffset(0, -9);
                            // Characters outside printable ASCII and 0xA0-0xFF become "?", because
                            // the standard Helvetica encoding used here can't show them.
                            content.showText(line.substring(start, Math.min(line.length(), start + 130))
                                    .replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
                        }
                    }
                    content.endText();
                }
            }
            pdf.save(out);
        }
    }

    /** Keeps the drawn text; runs drawn on one baseline make one line, a space between views. */
    static class TextCanvas extends Canvas {

        final List<String> lines = new ArrayList<>();
        private final ArrayDeque<float[]> saved = new ArrayDeque<>();
        /**
         * NaN compares unequal to everything, so the first text drawn on a canvas always opens a
         * new line.
         */
        private float dx, dy, lastX = Float.NaN, lastY = Float.NaN;

        @Override
        public int save() {
            saved.push(new float[]{dx, dy});
            return saved.size();
        }

        @Override
        public void restore() {
            float[] offset = saved.pop();
            dx = offset[0];
            dy = offset[1];
        }

        @Override
        public void restoreToCount(int count) {
            // save returns the depth after its push, so restoreToCount(1) after two saves pops
            // both and brings back the offset from before the first save.
            while (saved.size() >= count)
                restore();
        }

        @Override
        public void translate(float x, float y) {
            dx += x;
            dy += y;
        }

        @Override
        public boolean getClipBounds(Rect bounds) {
            // A huge clip here, and no rejection below, keep views from skipping their text as
            // off-screen.
            bounds.set(-100000, -100000, 100000, 100000);
            return true;
        }

        @Override
        public boolean quickReject(float left, float top, float right, float bottom) {
            return false;
        }

        private void text(CharSequence text, float y) {
            if (lines.isEmpty() || y + dy != lastY)
                lines.add(text.toString());
            else
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + (dx != lastX ? " " : "") + text);
            lastX = dx;
            lastY = y + dy;
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            text(text.subSequence(start, end), y);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                                boolean isRtl, Paint paint) {
            text(text.subSequence(start, end), y);
        }
    }
}
