// Stand-in for com.shockwave.pdfium.PdfDocument (PdfiumAndroid, the fork the app was built on): an open document,
// here an Apache PDFBox PDDocument with the pages opened through PdfiumCore.openPage.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.HashMap;
import java.util.Map;

public class PdfDocument {
    final PDDocument pdDocument;
    final PDFRenderer renderer;
    final ParcelFileDescriptor parcelFileDescriptor;
    final Map<Integer, PDPage> openPages = new HashMap<>();

    PdfDocument(PDDocument pdDocument, ParcelFileDescriptor fd) {
        this.pdDocument = pdDocument;
        this.renderer = new PDFRenderer(pdDocument);
        // like Pdfium's renderPageBitmap without its renderAnnot flag: page content only
        this.renderer.setAnnotationsFilter(annotation -> false);
        this.parcelFileDescriptor = fd;
    }

    /** An outline entry; the fork lists them flat in document order, each with its depth (0 = top level). */
    public static class Bookmark {
        private final String title;
        private final long pageIdx;
        private final int depth;

        Bookmark(String title, long pageIdx, int depth) {
            this.title = title;
            this.pageIdx = pageIdx;
            this.depth = depth;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public int getDepth() {
            return depth;
        }
    }

    /** A link annotation: bounds in page coordinates (left, top, right, bottom; PDF y grows upwards), and either a target page or a URI. */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public RectF getBounds() {
            return bounds;
        }
    }
}
