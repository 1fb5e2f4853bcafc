/*
 * Draws text from a bitmap font strip, where every glyph sits side by side in one image, with
 * inline icon images loaded from numbered files; separate static helpers wrap text in the
 * platform's small font and draw digit and symbol sprites. The constructor reads the strip image,
 * a UTF-8 character list and a one-byte-per-glyph width table, then builds a 256-slot lookup from
 * character to glyph and a table of each glyph's x position in the strip. layoutText splits text
 * into words, wraps them greedily to a width and hands each finished line to drawLine, which
 * places the glyphs and icons. wrappedHeight runs the same layout without drawing, to measure
 * height. The icon tables are static and null until loadIcons runs, and layoutText reads them
 * whenever an icon tag closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private static final char SPACE_CHAR = (" ").charAt(0);
	private static final char NEWLINE_CHAR = ("\n").charAt(0);
	/**
	 * "^" opens an icon tag and "`" opens a plain tag; "~" closes either, and the digits between
	 * them are the tag's number.
	 */
	public static final char ICON_OPEN_CHAR = ("^").charAt(0);
	private static final char DIGIT_MIN_CHAR =("0").charAt(0);
	private static final char DIGIT_MAX_CHAR = ("9").charAt(0);
	private static final char TAG_OPEN_CHAR = ("`").charAt(0);
	private static final char TAG_CLOSE_CHAR = ("~").charAt(0);

	 /**
	  * Each holds a plain tag numbered 0, which layout keeps inside the line and drawLine draws
	  * nothing for.
	  */
	 public String openTag = "`0~";
	 public String closeTag = "`0~";
	 public String altTag = "`0~";

	/**
	 * Shared by every instance and loaded only once, by the first font constructed; drawDigits
	 * needs it, so some font must be built before drawDigits is called.
	 */
	private static SpriteSheet digitSprite = null;
	/**
	 * Never assigned in this class, yet drawIcons reads it, so it must be set before drawIcons
	 * runs.
	 */
	public static SpriteSheet symbolSprite = null;
	/**
	 * Pixel width of each glyph, in the same order as the character list.
	 */
	private byte[] charWidths;
	private int lineHeight;
	/**
	 * Maps a glyph index (0..255) to the character's position in the list, or -1 when the font
	 * lacks it.
	 */
	private int[] charIndex;
	private Image fontImage;
	/**
	 * The left x of each glyph in fontImage, as a running sum of widths: widths 4, 5, 3 give
	 * offsets 0, 4, 9.
	 */
	private int[] charOffsets;

	/**
	 * Holds the images ico0.png, ico1.png and so on, in file order; the two arrays below hold each
	 * one's size at the same index.
	 */
	private static Vector icons;
	private static int[] iconWidths;
	private static int[] iconHeights;

	/**
	 * Added after each glyph or icon, so neighbouring glyphs overlap by 2 px: in layoutText a word
	 * with glyphs 6 and 5 wide measures 6 - 2 + 5 = 9.
	 */
	private int charSpacing = -2;

	public int lineSpacing = 1;
	public int spaceWidth = 5;

	/**
	 * Added to the small font's height between wrapped lines, so each line steps one pixel less
	 * than the font height.
	 */
	private static int lineGap = -1;

	private int pendingCount = 0;

	/**
	 * Character list skips three leading bytes and drops its last two bytes before UTF-8
	 * decoding; width file holds one byte per character in the same order.
	 */
	public BitmapFont(String imagePath, String characterSource, String widthSource, int[] extra) {
		String chars;
		// Any failure below makes the constructor return early, which leaves the later tables
		// unset.
		if (digitSprite == null) {
			digitSprite = GameState.loadSprite("menu/digits.png", 8, 11);
		}

		try {
			fontImage = Image.createImage(imagePath);
		}
		catch (Exception ex) {
			return;
		}
		try {
			InputStream is = getClass().getResourceAsStream(characterSource);
			is.read();
			is.read();
			is.read();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[128];
			int n;
			// Reads until read reports 0 or -1 bytes, collecting the whole list.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			// The last two bytes are the line end.
			chars = new String(bos.toByteArray(), 0, bos.size() - 2, "UTF-8");
			is.close();
		}
		catch (Exception ex) {
			return;
		}

		// Counts decoded characters, not bytes, so multi-byte Cyrillic entries take one slot each.
		int n = chars.length();
		charWidths = new byte[n];

		try {
			InputStream is = getClass().getResourceAsStream(widthSource);
			is.read(charWidths);
			is.close();
		}
		catch (Exception ex) {
			return;
		}

		// 256 slots cover codes up to 127 and the Cyrillic range that toGlyphIndex maps onto
		// 128..255.
		charIndex = new int[256];
		for (int i = 0; i < charIndex.length; i++) {
			charIndex[i] = -1;
		}

		for (int i = 0; i < n; i++) {
			int ci = toGlyphIndex(chars.charAt(i));
			// A character whose index exceeds 255 gets no slot, so measuring and drawing skip it.
			if (ci > 255) {
				new StringBuffer().append("").append(ci).append(": ").append(chars.charAt(i)).append(" ").append((int) chars.charAt(i)).toString();
			}
			else {
				charIndex[ci] = i;
			}
		}

		// The strip is a single row, so the image height is also the line height.
		lineHeight = fontImage.getHeight();

		charOffsets = new int[charWidths.length];
		charOffsets[0] = 0;
		for (int i = 1; i < charWidths.length; i++) {
			charOffsets[i] = charOffsets[i - 1] + (int) charWidths[i - 1];
		}
	}

	public static void loadIcons() {
		icons = new Vector();

		// Probes ico0.png, ico1.png and so on, and stops at the first file that fails to load, so
		// any icons after a gap in the numbering are never loaded.
		int i = 0;
		Image img = null;
		while (true) {
			try {
				img = Image.createImage(new StringBuffer().append("/font/icons/ico").append(i).append(".png").toString());
				icons.addElement(img);
			}
			catch (Exception ex) {
				break;
			}
			i++;
		}

		// With no icons, the size arrays are left as they were, and since every index fails the
		// check against icons.size(), no icon tag draws.
		if (icons.size() > 0) {
			iconWidths = new int[icons.size()];
			iconHeights = new int[icons.size()];
			for (i = 0; i < icons.size(); i++) {
				img = (Image) icons.elementAt(i);
				iconWidths[i] = img.getWidth();
				iconHeights[i] = img.getHeight();
			}
		}
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	// Characters from U+0401 on (Cyrillic) are mapped into the 128..255 range
	private static int toGlyphIndex(char c) {
		// Example: U+0410 (1040) gives 128 + 1040 - 1025 = 143. Codes from 256 to 1024, and from
		// 1153 up, fall outside 0..255, so glyphIndex rejects them.
		if (c >= 1025) {
			return (128 + c) - 1025;
		}
		return c;
	}

	private int glyphIndex(char c) {
		int idx = toGlyphIndex(c);
		if (idx < 0 || idx > 255) {
			return -1;
		}
		return charIndex[idx];
	}

	/**
	 * Adds charSpacing after every mapped character, the last one included, and does not interpret
	 * tags: glyphs 6 and 5 wide give 6 - 2 + 5 - 2 = 7.
	 */
	public final int measureWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			int idx = glyphIndex(s.charAt(i));
			if (idx != -1) {
				w += charWidths[idx] + charSpacing;
			}
		}
		return w;
	}

	// "^N~" draws icon N, "`N~" is a tag that is skipped when drawing
	private boolean drawLine(Graphics g, String line, int x, int y, int lineWidth, int align, boolean dryRun) {
		// A line lying wholly above or below the screen is culled and returns false, which tells
		// the caller that nothing of it was visible.
		if (y + lineHeight < 0 || y > GameState.screenHeight) {
			return false;
		}
		// Align 1 makes x the right edge and align 2 makes it the centre; any other value leaves x
		// as the left edge.
		if (align == 1) {
			x -= lineWidth;
		}
		else if (align == 2) {
			x -= lineWidth / 2;
		}
		// Dry runs stop after the cull test, so g is never touched and may be null.
		if (dryRun) {
			return true;
		}
		int cursorX = x;
		boolean inTag = false;
		boolean isIcon = false;
		String iconStr = "";
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (inTag) {
				if (ch >= DIGIT_MIN_CHAR && ch <= DIGIT_MAX_CHAR) {
					iconStr = new StringBuffer().append(iconStr).append(ch).toString();
					// On the line's last character the loop does not continue, so a tag at the
					// very end closes even without "~".
					if (i < line.length() - 1) continue;
				}

				int iconId = Integer.parseInt(iconStr);
				if (isIcon && iconId < icons.size()) {
					// Centres the icon on the line: an icon 16 high on a 12 px line gives yOff 2,
					// so it is drawn at y - 3.
					int yOff = (iconHeights[iconId] - lineHeight) / 2;
					g.drawImage((Image) icons.elementAt(iconId),
							cursorX,
							y - yOff - 1,
							0);
					cursorX += iconWidths[iconId] + charSpacing;
				}

				inTag = false;
				// When a non-digit other than "~" ended the tag, the index steps back so that
				// character is handled as ordinary text, e.g. the "a" in "^3a".
				if (i < line.length() - 1 && ch != TAG_CLOSE_CHAR) {
					i--;
				}
			}
			else if (ch == ICON_OPEN_CHAR || ch == TAG_OPEN_CHAR) {
				isIcon = ch == ICON_OPEN_CHAR;
				inTag = true;
				iconStr = "";
			}
			else if (ch == SPACE_CHAR) {
				cursorX += this.spaceWidth;
			}
			else if (ch != TAG_CLOSE_CHAR) {
				int glyph = this.glyphIndex(ch);
				if (glyph != -1) {
					g.drawRegion(this.fontImage, this.charOffsets[glyph], 0, this.charWidths[glyph], this.lineHeight, 0, cursorX, y, 0);
					cursorX += this.charWidths[glyph] + charSpacing;
				}
			}
		}
		return true;
	}

	public final int drawText(Graphics g, String text, int x, int y, int wrapWidth, int align) {
		return layoutText(g, text, x, y, wrapWidth, align, false);
	}

	/**
	 * pending holds the word being read and lineSoFar the words already placed on the current
	 * line, and each is paired with its own pixel width.
	 */
	private int layoutText(Graphics g, String text, int x, int y, int wrapWidth, int align, boolean dryRun) {
		String pending = "";
		String lineSoFar = "";
		int pendingWidth = 0;
		int lineSoFarWidth = 0;
		// The height starts at one line; each line break that follows adds lineHeight +
		// lineSpacing.
		int totalHeight = this.lineHeight;
		boolean needSpaceBetween = false;
		boolean inTag = false;
		boolean isIcon = false;
		boolean anyVisible = false;
		String iconStr = "";
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (inTag) {
				if (ch >= DIGIT_MIN_CHAR && ch <= DIGIT_MAX_CHAR) {
					iconStr = new StringBuffer().append(iconStr).append(ch).toString();
					if (i < text.length() - 1) continue;
				}
				int iconIdx = Integer.parseInt(iconStr);
				if (isIcon) {
					// An icon number past the loaded icons is dropped from the text altogether, so
					// it takes no width.
					if (iconIdx < icons.size()) {
						if (pendingWidth > 0) {
							pendingWidth += charSpacing;
						}
						pendingWidth += (int) iconWidths[iconIdx];
						pending = new StringBuffer().append(pending).append(ICON_OPEN_CHAR).append(iconStr).append(TAG_CLOSE_CHAR).toString();
					}
				} else {
					// A plain tag stays in the word at zero width, so drawLine still sees it and
					// skips it.
					pending = new StringBuffer().append(pending).append(TAG_OPEN_CHAR).append(iconStr).append(TAG_CLOSE_CHAR).toString();
				}
				inTag = false;
				if (i < text.length() - 1 && ch != TAG_CLOSE_CHAR) {
					i--;
				}
				continue;
			}
			if (ch == ICON_OPEN_CHAR || ch == TAG_OPEN_CHAR) {
				isIcon = ch == ICON_OPEN_CHAR;
				inTag = true;
				iconStr = "";
				continue;
			}
			if (ch == SPACE_CHAR) {
				// A space with no word pending, such as a leading or repeated space, goes straight
				// onto the line and clears needSpaceBetween, since the gap is already present.
				if (pendingWidth == 0) {
					lineSoFar = new StringBuffer().append(lineSoFar).append(ch).toString();
					if (lineSoFarWidth > 0) {
						lineSoFarWidth += charSpacing;
					}
					lineSoFarWidth += spaceWidth;
					needSpaceBetween = false;
				} else {
					if (lineSoFarWidth > 0) {
						String testLine;
						int testWidth = lineSoFarWidth + pendingWidth + charSpacing;
						if (needSpaceBetween) {
							testWidth += spaceWidth + charSpacing;
							testLine = new StringBuffer().append(lineSoFar).append(" ").append(pending).toString();
						} else {
							testLine = new StringBuffer().append(lineSoFar).append(pending).toString();
						}
						// A negative wrapWidth turns wrapping off.
						if (wrapWidth < 0 || testWidth <= wrapWidth) {
							lineSoFar = testLine;
							lineSoFarWidth = testWidth;
						} else {
							// The full line is drawn, and the word starts the next line whole; a
							// word wider than wrapWidth is never split.
							boolean drawn = drawLine(g, lineSoFar, x, y, lineSoFarWidth, align, dryRun);
							anyVisible = anyVisible || drawn;
							y += lineHeight + lineSpacing;
							totalHeight += lineHeight + lineSpacing;
							lineSoFar = pending;
							lineSoFarWidth = pendingWidth;
						}
					} else {
						lineSoFar = pending;
						lineSoFarWidth = pendingWidth;
					}
					// The next word must be preceded by one space when it joins this line.
					needSpaceBetween = true;
					pending = "";
					pendingWidth = 0;
				}
			} else if (ch == NEWLINE_CHAR) {
				// A newline flushes the line and any pending word, using the same fit test, onto
				// one or two lines.
				boolean drawn;
				if (pendingWidth == 0) {
					drawn = drawLine(g, lineSoFar, x, y, lineSoFarWidth, align, dryRun);
					anyVisible = anyVisible || drawn;
				} else if (lineSoFarWidth > 0) {
					int w = lineSoFarWidth + pendingWidth + charSpacing;
					String testLine;
					if (needSpaceBetween) {
						w += spaceWidth + charSpacing;
						testLine = new StringBuffer().append(lineSoFar).append(" ").append(pending).toString();
					} else {
						testLine = new StringBuffer().append(lineSoFar).append(pending).toString();
					}
					if (wrapWidth >= 0 && w > wrapWidth) {
						drawn = drawLine(g, lineSoFar, x, y, lineSoFarWidth, align, dryRun);
						anyVisible = anyVisible || drawn;
						y += lineHeight + lineSpacing;
						totalHeight += lineHeight + lineSpacing;
						drawn = drawLine(g, pending, x, y, pendingWidth, align, dryRun);
						anyVisible = anyVisible || drawn;
					} else {
						drawn = drawLine(g, testLine, x, y, w, align, dryRun);
						anyVisible = anyVisible || drawn;
					}
				} else {
					drawn = drawLine(g, pending, x, y, pendingWidth, align, dryRun);
					anyVisible = anyVisible || drawn;
				}
				// Each newline advances one line, even when the line is empty.
				y += lineHeight + lineSpacing;
				totalHeight += lineHeight + lineSpacing;
				lineSoFar = "";
				lineSoFarWidth = 0;
				pending = "";
				pendingWidth = 0;
				needSpaceBetween = false;
			} else {
				// A stray "~" outside a tag is ignored, and characters the font lacks are dropped.
				if (ch != TAG_CLOSE_CHAR) {
					int ci = this.glyphIndex(ch);
					if (ci == -1) continue;
					pending = new StringBuffer().append(pending).append(ch).toString();
					if (pendingWidth > 0) {
						pendingWidth += charSpacing;
					}
					pendingWidth += this.charWidths[ci];
				}
			}
		}

		// Whatever remains after the loop is flushed as at a newline, but without adding a further
		// line of height.
		boolean finalResult;
		boolean finalDrawn;
		if (pendingWidth == 0) {
			finalDrawn = drawLine(g, lineSoFar, x, y, lineSoFarWidth, align, dryRun);
			finalResult = anyVisible || finalDrawn;
		} else if (lineSoFarWidth > 0) {
			int w = lineSoFarWidth + pendingWidth + charSpacing;
			String testLine;
			if (needSpaceBetween) {
				w += spaceWidth + charSpacing;
				testLine = new StringBuffer().append(lineSoFar).append(" ").append(pending).toString();
			} else {
				testLine = new StringBuffer().append(lineSoFar).append(pending).toString();
			}
			if (wrapWidth >= 0 && w > wrapWidth) {
				finalDrawn = drawLine(g, lineSoFar, x, y, lineSoFarWidth, align, dryRun);
				anyVisible = anyVisible || finalDrawn;
				y += lineHeight + lineSpacing;
				totalHeight += lineHeight + lineSpacing;
				finalDrawn = drawLine(g, pending, x, y, pendingWidth, align, dryRun);
				finalResult = anyVisible || finalDrawn;
			} else {
				finalDrawn = drawLine(g, testLine, x, y, w, align, dryRun);
				finalResult = anyVisible || finalDrawn;
			}
		} else {
			finalDrawn = drawLine(g, pending, x, y, pendingWidth, align, dryRun);
			finalResult = anyVisible || finalDrawn;
		}
		// Returns -1 only when a real draw had all its lines culled; a dry run always gets the
		// height.
		return finalResult || dryRun ? totalHeight : -1;
	}

	public final int wrappedHeight(String text, int width) {
		// y is 0, so the culling in drawLine only affects the unused result; the returned height
		// covers every line.
		return layoutText(null, text, 0, 0, width, 0, true);
	}

	private static int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int align, boolean dryRun) {
		Font font = GameState.smallFont;
		// Maps align to Graphics anchors: 24 is RIGHT|TOP, 17 is HCENTER|TOP, and 0 is treated as
		// TOP|LEFT.
		int anchor = (align == 1) ? 24 : (align == 2) ? 17 : 0;
		String currentLine = "";
		String currentWord = "";
		int height = font.getHeight();
		int currentLineWidth = 0;
		int currentWordWidth = 0;
		char ch = 0;

		// Goes one step past the end, treating it as a newline so that the last word and line are
		// flushed.
		for (int i = 0; i <= text.length(); i++) {
            ch = (i == text.length()) ? NEWLINE_CHAR : text.charAt(i);

			if (ch == SPACE_CHAR || ch == NEWLINE_CHAR) {
				int newWidth = currentWordWidth + currentLineWidth;
				String candidateLine;
				// No space width is added when either the line or the word is empty.
				if (currentWordWidth == 0 || currentLineWidth == 0) {
					candidateLine = currentLine + currentWord;
				} else {
					candidateLine = currentLine + " " + currentWord;
					newWidth += font.charWidth(SPACE_CHAR);
				}

				// A maxWidth of 0 or below turns wrapping off; an overflowing word starts the next
				// line whole.
				if (newWidth > maxWidth && maxWidth > 0) {
					if (!dryRun) {
						g.drawString(currentLine, x, y, anchor);
					}
					y += font.getHeight() + lineGap;
					height += font.getHeight() + lineGap;
					currentLine = currentWord;
					currentLineWidth = currentWordWidth;
				}

				else {
					currentLine = candidateLine;
					currentLineWidth = newWidth;
				}

				if (ch == NEWLINE_CHAR) {
					if (!dryRun) {
						g.drawString(currentLine, x, y, anchor);
					}
					// The synthetic end-of-text newline adds no height, so three lines with a 12
					// px font give 12 + 11 + 11 = 34.
					if (i != text.length()) {
						y += font.getHeight() + lineGap;
						height += font.getHeight() + lineGap;
					}
					currentLine = "";
					currentLineWidth = 0;
				}
				currentWord = "";
				currentWordWidth = 0;
			} else {
				currentWord += ch;
				currentWordWidth += font.charWidth(ch);
			}
		}
		return height;
	}

	public static void drawWrappedText(Graphics g, String s, int x, int y, int width, int align) {
		drawWrapped(g, s, x, y, width, align, false);
	}

	public static int staticWrappedHeight(String s, int width) {
		return drawWrapped(null, s, 0, 0, width, 0, true);
	}

	public static int textWidth(String s) {
		return GameState.smallFont.stringWidth(s);
	}

	public static void drawDigits(Graphics g, String text, int x, int y, int anchor) {
		// Shifts left by the run's overlapped width, so x marks its right end: "123" with 8 px
		// frames moves left by 24 - 4 = 20.
		x -= text.length() * digitSprite.frameWidth - ((text.length() - 1) << 1);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int frame = -1;
			// Digits use frames 0..9 and '+', '-' and '/' use frames 10, 11 and 12; other
			// characters draw nothing and do not advance x.
			if (ch >= '0' && ch <= '9') {
				frame = ch - '0';
			} else if (ch == '+') {
				frame = 10;
			} else if (ch == '-') {
				frame = 11;
			} else if (ch == '/') {
				frame = 12;
			}
			if (frame != -1) {
				digitSprite.frameIndex = frame;
				digitSprite.setPosition(x, y);
				digitSprite.draw(g);
				x += digitSprite.frameWidth - 2;
			}
		}
	}

	/**
	 * "^N~" draws icon N centred on y; characters outside tags draw symbolSprite frames, '0' as
	 * frame 9 and '1'..'9' as frames 0..8, each step overlapping the last by 4 px.
	 */
	public static void drawIcons(Graphics g, String s, int x, int y, int iconHeight) {
		boolean inTag = false;
		String iconId = "";
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == ICON_OPEN_CHAR) {
				inTag = true;
				iconId = "";
			}

			else if (ch == TAG_CLOSE_CHAR) {
				inTag = false;
				Image icon = (Image) icons.elementAt(Integer.parseInt(iconId));
				int offsetY = y - (icon.getHeight() >> 1);
				g.drawImage(icon, x, offsetY, 0);
				x += icon.getWidth();
				// After an icon, y moves to the icon's top plus half a symbol frame: with y 50, an
				// icon 20 high and a 10 px frame, y becomes 45.
				y = offsetY + (symbolSprite.frameHeight >> 1);
			}

			else if (!inTag) {
				if (ch == DIGIT_MIN_CHAR) {
					symbolSprite.frameIndex = 9;
				} else {
					symbolSprite.frameIndex = ch - '1';
				}
				symbolSprite.setPosition(x, y);
				symbolSprite.draw(g);
				x += symbolSprite.frameWidth - 4;
			}

			else {
				iconId = new StringBuffer().append(iconId).append(ch).toString();
			}
		}
	}
}
