/*
 * Saves a PDF report sent as a raw byte stream, then reports on it. consumeResponseStream clears
 * the reports directory and copies the stream into one fixed file. handleResponse reads the shared
 * pdfFile field, so it needs the stream step to have run first. It gives SUCCESS with an OK code
 * when a file was written and FAILED_INCREMENT_COUNTER with an error code otherwise.
 */
package com.zallavia.android.base.client.net.response.handlers;

import android.content.Context;

import com.zallavia.android.base.client.net.response.PdfResponse;
import com.zallavia.android.base.client.net.response.Response;
import com.zallavia.android.base.client.net.response.WebServiceRequestHandler;
import com.zallavia.android.base.dataobjects.WebServiceQueueItem;
import com.zallavia.android.base.helpers.ExcelHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.WebServiceHelper.REQUEST_RESULT;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PdfReportHandler extends WebServiceRequestHandler {

    public static final String tag = "queueService.PdfReportHandler";
    /**
     * Shared between the two calls: set by consumeResponseStream and read by handleResponse; null
     * when creating or writing the file failed.
     */
    private File pdfFile;

    @Override
    public void prepareBeforeCall(WebServiceQueueItem itemDetails, Context context) {
        //nop
    }

    @Override
    public void consumeResponseStream(InputStream is, Context context) {
        // Earlier files in the reports directory are deleted first, so only this report is kept.
        ExcelHelper.deleteFilesFromDir(ExcelHelper.getReportsDirectory(context));
        pdfFile = new File(ExcelHelper.getReportsDirectory(context), "ExampleApp-status-report.pdf");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pdfFile);
        } catch (FileNotFoundException fe) {
            Mlog.e(tag, "error creating report file on disk", fe);
            // Clearing the field makes handleResponse report failure for this call.
            pdfFile = null;
        }

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(is);
            // Copies in 1024-byte chunks; read returns -1 at end of stream, and each write covers
            // only the bytesRead filled, so a short last chunk adds no stale bytes.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            Mlog.e(tag, "error writing reponse to file", e);
            pdfFile = null;
        } finally {
            // Both streams are closed whether or not the copy worked, and close errors are ignored
            // so they do not change pdfFile.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //nop
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    //nop
                }
            }

        }
    }

    @Override
    public REQUEST_RESULT handleResponse(WebServiceQueueItem itemDetails, String response, Context context) {
        // The body is not parsed here; the outcome depends only on pdfFile.
        Mlog.v("queueService", itemDetails.getRequestType() + " response: " + response);
        REQUEST_RESULT result = REQUEST_RESULT.FAILED_INCREMENT_COUNTER;

        PdfResponse handlerResponse = new PdfResponse();
        handlerResponse.setResultCode(Response.RESULTCODE_ERROR);
        // pdfFile is cleared when creating or writing the file fails, so only a complete write reports SUCCESS.
        handlerResponse.file = pdfFile;

        if (pdfFile != null) {
            result = REQUEST_RESULT.SUCCESS;
            handlerResponse.setResultCode(Response.RESULTCODE_OK);
        }

        result.setResponseDetails(handlerResponse);
        return result;
    }

    @Override
    public Response getDefaultResponse() {
        return new PdfResponse();
    }

}
