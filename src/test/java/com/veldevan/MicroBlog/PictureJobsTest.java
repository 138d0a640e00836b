/*
 * Writes a two-frame GIF with ImageIO into the file TwitterService.getImagePath gives for a URL,
 * then opens OriginalPic on that URL. It samples the centre pixel of the page's gifPicture view
 * until both frame colours have been seen. GraphicsMode NATIVE has Robolectric draw real pixels,
 * which the colour check needs.
 */
package com.veldevan.MicroBlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.veldevan.MicroBlog.service.TwitterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Issue 7: OriginalPic plays a GIF from the picture cache through GifView and the gifjni decoder. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest extends Host {

	/** Writes a GIF with one solid 40x20 frame of each colour, 0.1 s apart. */
	static void writeGif(File file, int... colours) throws Exception {
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			w.setOutput(out);
			// A write sequence lets each colour become its own frame in one file.
			w.prepareWriteSequence(null);
			for (int c : colours) {
				BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 40; x++)
					for (int y = 0; y < 20; y++)
						img.setRGB(x, y, c);
				// Each frame's default metadata gets a GraphicControlExtension with a delay of 10
				// hundredths of a second, which is the 0.1 s between frames.
				IIOMetadata md = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
				String format = md.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(format);
				IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
				// With disposal "none", each frame stays drawn until the next one replaces it.
				gce.setAttribute("disposalMethod", "none");
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", "FALSE");
				gce.setAttribute("delayTime", "10");
				gce.setAttribute("transparentColorIndex", "0");
				root.appendChild(gce);
				md.setFromTree(format, root);
				w.writeToSequence(new IIOImage(img, null, md), null);
			}
			w.endWriteSequence();
		}
	}

	/** The colour at the centre of what the view draws. */
	static int centre(View v) {
		// Before layout the view has no size; returning 0 matches neither colour, so the polling
		// goes on.
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return 0;
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// The alpha is forced to opaque so the pixel can be compared with Color.RED and
		// Color.BLUE, which both carry full alpha.
		return bmp.getPixel(v.getWidth() / 2, v.getHeight() / 2) | 0xFF000000;
	}

	@Test
	public void originalPicPlaysBothFramesOfACachedGif() throws Exception {
		String url = "http://img.microblog.example/orignal/hill.gif";
		Intent in = new Intent(RuntimeEnvironment.getApplication(), OriginalPic.class)
				.putExtra(OriginalPic.URL_LIST, new String[] { url });
		// Only create runs here; the GIF is written before start, so the picture is in the cache
		// when the page begins loading it.
		ActivityController<OriginalPic> c = Robolectric.buildActivity(OriginalPic.class, in).create();
		// the picture is in the app's cache when the page starts loading it
		File gif = new File(TwitterService.getImagePath(url));
		gif.getParentFile().mkdirs();
		writeGif(gif, 0xFF0000, 0x0000FF);
		OriginalPic page = c.start().resume().visible().get();
		Set<Integer> shown = new HashSet<Integer>();
		// Colours are collected across polls, because each poll sees whichever frame is current;
		// the test passes once both red and blue have been seen.
		assertTrue(Host.runUntil(() -> {
			shown.add(centre(page.gifPicture));
			return shown.contains(Color.RED) && shown.contains(Color.BLUE);
		}, 10000));
		// While the GIF plays, the still-picture view stays hidden.
		assertEquals(View.GONE, page.bigPicture.getVisibility());
	}
}
