// Part of the stand-in for the organisation's REST API server: writes a report's PDF.
package apiserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain PDF 1.4 file of A4 pages in Helvetica: each given page is a list of lines (the first one
 * larger); long lines wrap and a page that runs over goes on to the next one.
 */
final class Pdf {

    private static final int WIDTH = 90, LINES = 52;

    private Pdf() {
    }

    static byte[] make(List<List<String>> pages) {
        List<String> streams = new ArrayList<>();
        for (List<String> page : pages) {
            List<String> lines = new ArrayList<>();
            for (String line : page) {
                String rest = line;
                do {
                    int cut = Math.min(rest.length(), WIDTH);
                    if (cut < rest.length() && rest.lastIndexOf(' ', cut) > 0) cut = rest.lastIndexOf(' ', cut);
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut).trim();
                } while (!rest.isEmpty());
            }
            for (int from = 0; from < lines.size(); from += LINES) {
                StringBuilder s = new StringBuilder("BT /F1 14 Tf 16 TL 50 790 Td");
                for (int i = from; i < Math.min(lines.size(), from + LINES); i++) {
                    s.append(i == from ? " " : " T* ").append('(').append(escape(lines.get(i))).append(") Tj");
                    if (i == from) s.append(" /F1 11 Tf 14 TL T*");
                }
                streams.add(s.append(" ET").toString());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < streams.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + streams.size() + " >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < streams.size(); i++) {
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String stream = streams.get(i);
            object(out, offsets, "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        int xref = out.size();
        StringBuilder s = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) s.append(String.format("%010d 00000 n \n", offset));
        s.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, s.toString());
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    /** Latin-1 bytes, which WinAnsiEncoding shows alike; other characters become '?'. */
    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
