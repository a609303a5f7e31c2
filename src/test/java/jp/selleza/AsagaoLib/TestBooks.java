package jp.selleza.AsagaoLib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Builds the small books and files that the tests read. */
public final class TestBooks {
	private TestBooks() {
	}

	/** Writes a zip of (name, content) pairs; a content is a String (UTF-8) or a byte[]. */
	public static File zip(File file, Object... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object c = entries[i + 1];
				out.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** An EPUB: mimetype, a container.xml naming opfPath, then the given entries. */
	public static File epub(File file, String opfPath, Object... entries) throws IOException {
		Object[] all = new Object[entries.length + 4];
		all[0] = "mimetype";
		all[1] = "application/epub+zip";
		all[2] = "META-INF/container.xml";
		all[3] = "<?xml version=\"1.0\"?><container version=\"1.0\""
				+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"" + opfPath + "\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>";
		System.arraycopy(entries, 0, all, 4, entries.length);
		return zip(file, all);
	}

	/** A PNG picture of the given size. */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
