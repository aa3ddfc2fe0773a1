package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import cyraria.arpg.sword.HostRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private static final int A = 0xFF000001, B = 0xFF000002, C = 0xFF000003, D = 0xFF000004, E = 0xFF000005, F = 0xFF000006;

	/** Draws the 2x3 image A B / C D / E F at 1,1 under the transform and reads back the w x h result. */
	private static int[] drawn(int transform, int w, int h) {
		Image src = Image.createRGBImage(new int[] { A, B, C, D, E, F }, 2, 3, true);
		Image dst = Image.createImage(5, 5);
		dst.getGraphics().drawRegion(src, 0, 0, 2, 3, transform, 1, 1, 0);
		int[] out = new int[w * h];
		dst.getRGB(out, 0, w, 1, 1, w, h);
		return out;
	}

	@Test
	public void drawRegionAppliesTheEightMidpTransforms() {
		assertArrayEquals(new int[] { A, B, C, D, E, F }, drawn(0, 2, 3));
		assertArrayEquals(new int[] { E, F, C, D, A, B }, drawn(1, 2, 3));
		assertArrayEquals(new int[] { B, A, D, C, F, E }, drawn(2, 2, 3));
		assertArrayEquals(new int[] { F, E, D, C, B, A }, drawn(3, 2, 3));
		assertArrayEquals(new int[] { A, C, E, B, D, F }, drawn(4, 3, 2));
		assertArrayEquals(new int[] { E, C, A, F, D, B }, drawn(5, 3, 2));
		assertArrayEquals(new int[] { B, D, F, A, C, E }, drawn(6, 3, 2));
		assertArrayEquals(new int[] { F, D, B, E, C, A }, drawn(7, 3, 2));
	}

	@Test
	public void drawRegionAnchorsTheTransformedRegion() {
		Image src = Image.createRGBImage(new int[] { A, B, C, D, E, F }, 2, 3, true);
		Image dst = Image.createImage(5, 5);
		// rotated it is 3 wide and 2 high; BOTTOM|RIGHT at 4,3 puts it at 1,1
		dst.getGraphics().drawRegion(src, 0, 0, 2, 3, 5, 4, 3, Graphics.BOTTOM | Graphics.RIGHT);
		int[] out = new int[6];
		dst.getRGB(out, 0, 3, 1, 1, 3, 2);
		assertArrayEquals(new int[] { E, C, A, F, D, B }, out);
	}
}
