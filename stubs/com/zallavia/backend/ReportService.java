// Stands in for the app's own backend: the PDF status report, built with PDFBox from the report
// data the app posts (ReportObject as JSON: userName, reportStartDate/EndDate, medications with
// their adherence, measurements).
package com.zallavia.backend;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportService extends ServiceHandler {

    public ReportService(BackendData data) {
        super(data);
    }

    @Override
    protected Object serve(Call call) throws Exception {
        requireUser(call);
        JSONObject report = call.jsonObject();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<String> lines = new ArrayList<String>();
        lines.add("Status report for " + report.optString("userName", ""));
        // the app sends the report dates in seconds (ReportEmailHelper)
        lines.add(day.format(new Date(report.optLong("reportStartDate") * 1000)) + " - "
                + day.format(new Date(report.optLong("reportEndDate") * 1000)));
        lines.add("");
        JSONArray meds = report.optJSONArray("medications");
        for (int i = 0; meds != null && i < meds.length(); i++) {
            JSONObject med = meds.getJSONObject(i);
            JSONArray adherence = med.optJSONArray("adherence");
            int total = adherence == null ? 0 : adherence.length();
            int taken = 0;
            for (int j = 0; j < total; j++) {
                // st is 1 for a taken dose (ReportEmailHelper)
                if (adherence.getJSONObject(j).optInt("st") == 1) {
                    taken++;
                }
            }
            lines.add(med.optString("name", "") + " " + med.optString("dosage", "") + ": " + taken + " of " + total + " doses taken");
        }
        JSONArray vitals = report.optJSONArray("measurements");
        for (int i = 0; vitals != null && i < vitals.length(); i++) {
            JSONObject v = vitals.getJSONObject(i);
            JSONArray items = v.optJSONArray("items");
            lines.add(v.optString("name", "") + ": " + (items == null ? 0 : items.length()) + " measurements");
        }
        return new Raw("application/pdf", pdf(lines));
    }

    static byte[] pdf(List<String> lines) throws Exception {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 12);
            cs.setLeading(16);
            cs.newLineAtOffset(50, 740);
            for (String line : lines) {
                cs.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                cs.newLine();
            }
            cs.endText();
            cs.close();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos);
            return bos.toByteArray();
        } finally {
            doc.close();
        }
    }
}
