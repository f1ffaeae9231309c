package com.cognos.developer.schemas.bibus._3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Part of the report server stand-in (no report engine can be had here): the output of a report run,
 * made from the request. It lists the report's name, search path, output locale and each parameter
 * with its values: a one-page PDF (made with PDFBox), CSV or SpreadsheetML, all Base64 encoded as
 * the server sends them, or plain XML or HTML (HTML also for XLWA).
 */
final class ReportOutput {
    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 12;
    private static final float LEADING = 16;

    private ReportOutput() {
    }

    /**
     * The report's stored specification plays no part here, so two runs with the same name, path,
     * locale and parameters give the same output; the real server runs the specification against
     * its data.
     */
    static String render(String format, String name, String searchPath, String locale, ParameterValue[] parameters)
            throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] { "report", name });
        rows.add(new String[] { "searchPath", searchPath });
        rows.add(new String[] { "locale", locale });
        for (ParameterValue parameter : parameters == null ? new ParameterValue[0] : parameters) {
            StringBuilder values = new StringBuilder();
            for (ParmValueItem item : parameter.getValue() == null ? new ParmValueItem[0] : parameter.getValue()) {
                values.append(values.length() > 0 ? ";" : "").append(((SimpleParmValueItem) item).getUse());
            }
            rows.add(new String[] { parameter.getName(), values.toString() });
        }
        if ("PDF".equals(format)) {
            return Base64.getEncoder().encodeToString(pdf(rows));
        } else if ("CSV".equals(format)) {
            StringBuilder csv = new StringBuilder();
            for (String[] row : rows) {
                csv.append(csvField(row[0])).append(',').append(csvField(row[1])).append("\r\n");
            }
            return encode(csv.toString());
        } else if ("spreadsheetML".equals(format)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>"
                    + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                    + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"")
                    .append(escape(name)).append("\"><Table>");
            for (String[] row : rows) {
                xml.append("<Row><Cell><Data ss:Type=\"String\">").append(escape(row[0]))
                        .append("</Data></Cell><Cell><Data ss:Type=\"String\">").append(escape(row[1]))
                        .append("</Data></Cell></Row>");
            }
            return encode(xml.append("</Table></Worksheet></Workbook>").toString());
        } else if ("XML".equals(format)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><report>");
            for (String[] row : rows) {
                xml.append("<value name=\"").append(escape(row[0])).append("\">").append(escape(row[1])).append("</value>");
            }
            return xml.append("</report>").toString();
        } else if ("HTML".equals(format) || "XLWA".equals(format)) {
            StringBuilder html = new StringBuilder("<html><head><title>").append(escape(name))
                    .append("</title></head><body><table>");
            for (String[] row : rows) {
                html.append("<tr><th>").append(escape(row[0])).append("</th><td>").append(escape(row[1])).append("</td></tr>");
            }
            return html.append("</table></body></html>").toString();
        }
        throw new IOException("Unknown output format " + format);
    }

    private static byte[] pdf(List<String[]> rows) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, FONT_SIZE);
                content.setLeading(LEADING);
                content.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
                for (String[] row : rows) {
                    // The standard font writes Latin-1 only.
                    content.showText((row[0] + ": " + row[1]).replaceAll("[^\\x20-\\xFF]", "?"));
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String csvField(String value) {
        String text = value == null ? "" : value;
        return text.matches(".*[\",\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
