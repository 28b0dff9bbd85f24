// Stand-in for barteksc's AndroidPdfViewer library: checks that a file is a PDF and counts its
// pages; it draws one blank sheet per page instead of rendering them.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    /** A page object; "/Type /Pages" is the page tree, not a page. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Paint paint = new Paint();
    private int pageCount;
    private int spacingPx;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pageHeight = getWidth() * 297 / 210;
        for (int i = 0; i < pageCount; i++) {
            int top = i * (pageHeight + spacingPx);
            canvas.drawRect(0, top, getWidth(), top + pageHeight, paint);
        }
    }

    /**
     * Collects the listeners and spacing for one file; load() reads it.
     */
    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private int spacing;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Reads the file: one that does not start with %PDF, or cannot be read, goes to the error
         * listener; otherwise its pages are counted and the load listener gets the count.
         */
        public void load() {
            String content;
            try {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!content.startsWith("%PDF")) throw new IOException("Not a PDF file: " + file.getName());
            } catch (IOException e) {
                if (onErrorListener != null) onErrorListener.onError(e);
                return;
            }
            int pages = 0;
            Matcher matcher = PAGE.matcher(content);
            while (matcher.find()) pages++;
            pageCount = pages;
            spacingPx = (int) (spacing * getResources().getDisplayMetrics().density);
            invalidate();
            if (onLoadCompleteListener != null) onLoadCompleteListener.loadComplete(pages);
        }
    }
}
