/*
 * Both methods work on files by path. Merging appends the pages of every source, in list order, to
 * a new destination file. Overlaying loads the source, puts the template behind its pages and
 * writes the result.
 */
package obvatia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/** PDF helpers of the invoice e-mails: merging documents and laying a template (letterhead) under every page. */
public class PdfUtils {

	private PdfUtils() {
	}

	/** Writes the files, in their order, into one PDF. */
	public static void mergePdfFiles(String destination, List<String> files) throws IOException {
		PDFMergerUtility merger = new PDFMergerUtility();
		merger.setDestinationFileName(destination);
		for (String f : files) {
			merger.addSource(new File(f));
		}
		// The memory-only cache keeps the merge free of temporary files by holding all the content
		// in memory.
		merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
	}

	/** Lays the first page of the template under every page of the document and writes the result (the source may be the destination). */
	public static void overlayPdfWholeDocument(String source, String template, String destination) throws IOException {
		// The result is buffered and written only after the source document is closed, which lets
		// the destination equal the source.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = Loader.loadPDF(new File(source)); Overlay overlay = new Overlay()) {
			overlay.setInputPDF(doc);
			overlay.setAllPagesOverlayFile(template);
			overlay.setOverlayPosition(Overlay.Position.BACKGROUND);
			// The empty map gives no page-specific overlays, so the all-pages template applies to
			// every page.
			overlay.overlay(new HashMap<>()).save(out);
		}
		Files.write(new File(destination).toPath(), out.toByteArray());
	}
}
