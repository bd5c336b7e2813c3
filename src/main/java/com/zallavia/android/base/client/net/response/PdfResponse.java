/*
 * Web service response carrying the File of a generated PDF.
 */
package com.zallavia.android.base.client.net.response;

import java.io.File;

public class PdfResponse extends Response {

	public File file;

	public PdfResponse() {}

}
