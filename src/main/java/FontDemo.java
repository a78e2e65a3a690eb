/*
 * Renders a sample of styled, wrapped text into a 240x320 PNG. setUpDevice installs a
 * MicroEmulator J2SE device and has to run before Image.createImage is called. main loads a sprite
 * font and a pic font from the paths in args, or from the sample defaults, and wraps the text to
 * fit. It then draws the text, prints its measured size and its lines, and copies the pixels from
 * the MIDP Image into a BufferedImage so that ImageIO can write the file.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

// ---------------------------------------------------------------
// Example: draws wrapped text with a sprite font and a pic font
// on a 240x320 Image and writes it as a PNG
// ---------------------------------------------------------------
public final class FontDemo
{
	// MicroEmulator's J2SE device, headless, so that Image and Graphics work
	public static void setUpDevice()
	{
		final FontManager fontManager = new J2SEFontManager();
		// The context supplies only the display, the font manager and resource loading; its
		// display component and input method are null.
		EmulatorContext context = new EmulatorContext()
		{
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return FontDemo.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	public static void main(String[] args) throws Exception
	{
		String fontFile = args.length > 0 ? args[0] : "samples/font.bin";
		String picFile  = args.length > 1 ? args[1] : "samples/cjk12.pic";
		String text     = args.length > 2 ? args[2]
			: "^0Sprite fonts in ^1gold^0, ^2green^0 and ^Hhighlight^h.\r"
			+ "Pic font: ^b\u4E2D\u6587 ^B\u5B57\u4F53^b \u4F60\u597D!";
		String outFile  = args.length > 3 ? args[3] : "out.png";
		setUpDevice();

		BitmapFont font = new BitmapFont();
		font.load(Files.readAllBytes(new File(fontFile).toPath()), 0);
		// module 0 is the space, then one module per character from '!' on
		int modules = font.frameCounts[0] & 0xFF;
		font.charMap = new byte[256];
		for (int ch = 33; ch < 256 && ch - 32 < modules; ch++)
			font.charMap[ch] = (byte) (ch - 32);

		PicFont picFont = new PicFont();
		picFont.load(new FileInputStream(picFile));
		BitmapFont.picFont = picFont;

		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// 232 leaves a 4-pixel margin on each side of the 240-pixel image, matching the x of 4
		// passed to drawString.
		String wrapped = font.wrapToWidth(text, 232);
		font.drawString(g, wrapped, 4, 4, 0);

		// The results come back in the static fields textWidth and textHeight rather than as a
		// return value, and they cover the unwrapped text.
		font.measureText(text, false);
		System.out.println("textWidth " + BitmapFont.textWidth + ", textHeight " + BitmapFont.textHeight);
		System.out.println(BitmapFont.countLines(wrapped) + " lines:");
		System.out.println(wrapped);

		int[] rgb = new int[240 * 320];
		// A scan length of 240 lays the rows end to end. TYPE_INT_RGB then drops the alpha byte
		// when the pixels are stored.
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(out, "png", new File(outFile));
		System.out.println("wrote " + outFile);
	}
}
