/*
 * Page sizes come from PDFBox crop boxes, and every path opens as a PDF, unlike MuPDF, which also
 * opens XPS, EPUB and images.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for MuPDF's document: page count and page bounds read with PDFBox. */
public class Document {

    private final List<Rect> pages = new ArrayList<>();
    private boolean needsPassword;

    Document(String path) {
        try (PDDocument document = PDDocument.load(new File(path))) {
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                pages.add(new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()));
            }
        } catch (InvalidPasswordException e) {
            needsPassword = true;
        } catch (Exception e) {
            throw new RuntimeException("Cannot open document " + path, e);
        }
    }

    public static PDFDocument openDocument(String path) {
        return new PDFDocument(path);
    }

    public boolean needsPassword() {
        return needsPassword;
    }

    public int countPages() {
        return pages.size();
    }

    public Page loadPage(int number) {
        return new Page(pages.get(number));
    }

    /** MuPDF frees the native document here; this stand-in holds no native memory. */
    public void destroy() {
    }
}
