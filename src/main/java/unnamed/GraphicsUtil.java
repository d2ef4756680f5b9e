package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{

	/* pseudo-random number generator */
	private static Random prng = null;


	/**
	 * Returns a random int.
	 *
	 * @param bound the upper bound
	 *
	 * @return the random int
	 */
	public static final int randomInt(int bound)
	{
		if (prng == null) {
			prng = new Random(System.currentTimeMillis());
		}

		// bound must be positive. A bound of 0 throws ArithmeticException.
		return Math.abs(prng.nextInt() % bound);
	}


	/**
	 * Fills the region with a gradient made of single-pixel lines.
	 *
	 * @param g the graphics context to use.
	 * @param horiz true to draw horizontal lines, false for vertical lines
	 * @param x0 the left position of the region to fill
	 * @param y0 the top position of the region to fill
	 * @param width the width of the region to fill
	 * @param height the height of the region to fill
	 * @param col0 the color to start of
	 * @param col1 the color to fade to
	 * @param shiftStart offset per line along the line direction
	 * @param shiftEnd offset per line across the line direction
	 * @param step 0 to shorten each line at both ends by its offset, 1 to keep
	 *        the full length
	 *
	 */
	public static final void fillGradient(Graphics g, boolean horiz, int x0,
			int y0, int width, int height, final int col0, final int col1,
			final int shiftStart, final int shiftEnd, final int step)
	{
		int i, r0, g0, b0, dr, dg, db;

		/* afterwards width is the line length and height the line count */
		if (!horiz) {
			i = width;
			width = height;
			height = i;
		}

		// Splits each colour into its 8-bit channels and ignores the top byte. For example,
		// 0x123456 gives r 0x12, g 0x34, b 0x56.
		r0 = (col0 << 8) >>> 24;
		g0 = (col0 << 16) >>> 24;
		b0 = (col0 << 24) >>> 24;
		dr = (col1 << 8) >>> 24;
		dg = (col1 << 16) >>> 24;
		db = (col1 << 24) >>> 24;

		if (height <= 0) {
			return;
		}

		for (i = 0; i < height; ++i) {
			int col = 0;
			// Colour is interpolated over the line count. With 5 lines, line i gets r0 +
			// i*(dr-r0)/4, so line 4 reaches col1 exactly. A single line uses col0 only, which
			// avoids dividing by zero.
			if (height != 1) {
				col = ((r0 + ((i * (dr - r0)) / (height - 1))) << 16)
						| ((g0 + ((i * (dg - g0)) / (height - 1))) << 8)
						| (b0 + ((i * (db - b0)) / (height - 1)));
			} else {
				col = (r0 << 16) | (g0 << 8) | b0;
			}

			g.setColor(col);

			// With step 0, line i is 2*i*shiftStart shorter than width. With step 1, every line
			// keeps the full width.
			if (horiz) {
				g.fillRect(x0 + (i * shiftStart), y0 + (shiftEnd * i),
						(width - (((1 - step) << 1) * (i * shiftStart))), 1);
			} else {
				g.fillRect(x0 + (shiftEnd * i), y0 + (i * shiftStart), 1,
						(width - (((1 - step) << 1) * (i * shiftStart))));
			}

		}
	}
}
