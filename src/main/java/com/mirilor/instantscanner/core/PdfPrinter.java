/*
 * Sends a list of image files to the Android print framework as a PDF, one image per page. In
 * onLayout, PdfPrintAdapter creates a PrintedPdfDocument sized to the chosen paper. onWrite hands
 * the work to a WriteThread, which draws each requested page with drawImageFit, writes the
 * document to the framework's descriptor and closes it. Layout and write share the pdfDocument
 * field, so each write depends on a layout having run before it.
 */
package com.mirilor.instantscanner.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;

import com.mirilor.instantscanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfPrinter {

	public static void print(Context context, ArrayList<String> docPaths,String docName) {
		PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		// The job is named after the app name with " Document" appended, and no initial print
		// attributes are given.
		pm.print(context.getString(R.string.app_name)+" Document",new PdfPrintAdapter(context, docPaths,docName), null);
	}
	private static void drawImageFit(Canvas canvas, String docPath, int pageWidth, int pageHeight) throws IOException {
		File f = new File(docPath);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		int imageWidth = o.outWidth;
		int imageHeight = o.outHeight;
		float imageRatio = (float) imageWidth / (float) imageHeight;
		float pageRatio = (float) pageWidth / (float) pageHeight;


		// choose whether the image fills the page height or the page width
		boolean isFit = imageRatio > 1 ?
				!(pageRatio < 1) && imageRatio < pageRatio : !(pageRatio < 1) || imageRatio < pageRatio;
		int drawWidth, drawHeight;
		int left = 0, top = 0;

		// Apart from a square image on a square page, where both branches give the same size, the
		// test above equals imageRatio < pageRatio. Example: a 1000x2000 image (0.5) on a 595x842
		// page (about 0.707) fills the height at 421x842, with left = 87 and top = 0.
		if (isFit) {  //scale image fit height of page

			drawHeight = pageHeight;
			drawWidth = (int) (pageHeight / (float) imageHeight * (float) imageWidth);

		} else {    //scale image fit width of page

			drawWidth = pageWidth;
			drawHeight = (int) (pageWidth / (float) imageWidth * (float) imageHeight);

		}

		left = (pageWidth - drawWidth) / 2;
		top = (pageHeight - drawHeight) / 2;

		// decode a subsampled bitmap close to the drawn size
		BitmapFactory.Options scaleOpts = new BitmapFactory.Options();
		// The decoder subsamples by a power of two and rounds this value down. Example: min(1000 /
		// 421, 2000 / 842) = 2 decodes a 500x1000 bitmap, which the destination rect then
		// stretches to 421x842.
		scaleOpts.inSampleSize = Math.min(o.outWidth / drawWidth, o.outHeight / drawHeight);
		Bitmap bitmap;
		try (FileInputStream in = new FileInputStream(f)) {
			bitmap = BitmapFactory.decodeStream(in, null, scaleOpts);
		}
		Rect rect = new Rect(left, top, drawWidth + left, drawHeight + top);
		canvas.drawBitmap(bitmap, null, rect, null);
		// The decoded pixels are released right after drawing, before the next page is decoded.
		bitmap.recycle();
		System.gc();

	}
	public static class PdfPrintAdapter extends PrintDocumentAdapter {

		private Context context;
		private ArrayList<String> filePaths;
		private PrintedPdfDocument pdfDocument;
		private int pageWidth;
		private int pageHeight;
		private String title;
		private int pageCount;



		public PdfPrintAdapter(Context context, ArrayList<String> filePaths,String title) {
			this.context = context;
			this.filePaths = filePaths;
			// The page count is fixed from the list size here, and layout fails when it is zero.
			pageCount = filePaths.size();
			this.title = title;
			if(TextUtils.isEmpty(this.title)) {
				// PrintDocumentInfo.Builder does not accept an empty name, so a blank title
				// becomes a single space.
				this.title = " ";
			}


		}



		private void drawPage(PdfDocument.Page page, int pageIndex) {

			try {
				Canvas canvas = page.getCanvas();
				String filePath = filePaths.get(pageIndex);
				// An IOException while reading leaves this page blank, and the write goes on with
				// the other pages.
				drawImageFit(canvas, filePath, this.pageWidth, pageHeight);
			} catch (IOException e) {
				e.printStackTrace();
			}


		}

		class WriteThread extends Thread {

			PageRange[] ranges;
			ParcelFileDescriptor descriptor;
			CancellationSignal cancellationSignal;
			WriteResultCallback writeCallback;

			public WriteThread(PageRange[] ranges, ParcelFileDescriptor descriptor, CancellationSignal cancellationSignal,
			                   WriteResultCallback writeCallback) {
				this.ranges = ranges;
				this.descriptor = descriptor;
				this.writeCallback = writeCallback;
				this.cancellationSignal = cancellationSignal;
			}

			@Override
			public void run() {
				// Pages are numbered from 0 in list order, and only those in a requested range are
				// started, so the output holds just the selected pages.
				for (int i = 0; i < pageCount; i++) {
					if (isInRange(ranges, i)) {
						PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
						PdfDocument.Page page = pdfDocument.startPage(newPage);
						// Cancellation is checked once per page, after the page is started; the
						// open page is finished before the document is closed and cleared.
						if (cancellationSignal.isCanceled()) {
							writeCallback.onWriteCancelled();
							pdfDocument.finishPage(page);
							pdfDocument.close();
							pdfDocument = null;
							return;
						}

						drawPage(page,i);
						pdfDocument.finishPage(page);
					}
				}
				try {
					pdfDocument.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
				} catch (IOException e) {
					writeCallback.onWriteFailed(e.toString());
					return;
				} finally {
					pdfDocument.close();
					pdfDocument = null;
				}
				writeCallback.onWriteFinished(ranges);
			}
		}

		private boolean isInRange(PageRange[] ranges, int page) {
			for (PageRange range : ranges) {
				// Both ends are inclusive: a range from 0 to 2 covers pages 0, 1 and 2.
				if (page >= range.getStart() && page <= range.getEnd()) {
					return true;
				}
			}
			return false;
		}



		@Override
		public void onLayout(PrintAttributes oldAttributes,
		                     PrintAttributes newAttributes,
		                     CancellationSignal cancellationSignal,
		                     LayoutResultCallback callback,
		                     Bundle extras) {
			// Create a new PdfDocument with the requested page attributes
			if(newAttributes != null && newAttributes.getMediaSize() != null) {
				// When the new attributes have no media size, the document and page size from the
				// previous layout remain.
				pdfDocument = new PrintedPdfDocument(context, newAttributes);
				// page size in points (1/72 inch) from thousandths of an inch
				pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
				// Example: a width of 8270 mils becomes 8270 * 72 / 1000 = 595 points, with the
				// remainder dropped by integer division.
				pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;

			}
			// Respond to cancellation request
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}

			// Compute the expected number of printed pages
			int pages = pageCount;
			// In the onLayoutFinished call below, the layout is reported as changed when there
			// were no old attributes or when they differ from the new ones.
			if (pages > 0) {
				// Return print information to print framework
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(pages)
						.build();
				// Content layout reflow is complete
				callback.onLayoutFinished(info, oldAttributes == null || !oldAttributes.equals(newAttributes));

			} else {
				// Otherwise report an error to the print framework
				callback.onLayoutFailed("Page count calculation failed.");
			}

		}

		@Override
		public void onWrite(PageRange[] ranges,
		                    ParcelFileDescriptor descriptor,
		                    CancellationSignal cancellationSignal,
		                    WriteResultCallback callback) {

			// The pages are decoded and drawn on the write thread, so that onWrite returns at once.
			new WriteThread(ranges,descriptor,cancellationSignal,callback).start();

		}


	}
}
