/*
 * Stand-in for the host server's PreviewWorker class, which is not to be had: it makes
 * a scaled-down PNG of any image that ImageIO can read.
 */
package crushftp.handlers;

import crushftp.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PreviewWorker {

	static final int SIZE = 120;

	/**
	 * Writes the preview under server setting previews_path (default "previews/"), mirroring the
	 * file's path, and returns true; false when the file is no image.
	 */
	public boolean doConvert(File f, Properties info, boolean unused) throws Exception {
		BufferedImage img = ImageIO.read(f);
		if (img == null)
			return false;
		double scale = Math.min(1.0, (double) SIZE / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale));
		int h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		small.createGraphics().drawImage(img, 0, 0, w, h, null);
		String previews = ServerStatus.server_settings.getProperty("previews_path", "previews/");
		File out = new File(previews, f.getAbsolutePath() + ".png");
		out.getParentFile().mkdirs();
		return ImageIO.write(small, "png", out);
	}
}
