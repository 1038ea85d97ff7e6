/*
 * Rewrites Arabic text into positional letter forms using the allchar table, where column 1 of a
 * row holds a case code and later columns hold shaped characters. Each scanner (mreshape,
 * reshape_browser, reshape_reverse) slides a window of previous, current and next characters over
 * a space-padded copy of the text. It works out joining from the case bits of the neighbours and
 * appends one shaped character per step, merging Lam with Alef into one. reshape, reshapeBrowser
 * and reshapeBitmap return the input unchanged when getsdk() reports above 10, unless reshape or
 * reshapeBrowser get a true first flag.
 */
package com.cylanex.manager.views.aViews;

public class Reshaper {

	public static final char NOTUSED_CHAR = (char) 0x000f;
	public final static char TASHKEEL = (char) 0x000A;
	public final static char TANWEEN = (char) 0x000C;

	/**
	 * The low four bits of a case code select one of these classes; bit 0x80 on the previous
	 * character sets joinleft, and bit 0x800 on the next character adds 2 to the shape offset.
	 */
	public final static char NOTARABIC_CHAR = (char) 0x0000;
	public final static char RIGHT_LEFT_CHAR = (char) 0x0001;
	public final static char RIGHT_LEFT_CHAR_MASK = (char) 0x0880;

	public final static char RIGHT_LEFT_CHAR_LAM = (char) 0x0003;
	public final static char RIGHT_NOLEFT_CHAR = (char) 0x0004;
	public final static char RIGHT_NOLEFT_CHAR_MASK = (char) 0x0800;
	public final static char RIGHT_NOLEFT_CHAR_ALEF = (char) 0x0006;
	public final static char LEFT_CHAR_MASK = (char) 0x0080;
	public final static char NORIGHT_NOLEFT_CHAR = (char) 0x0007;
	public final static char TATWEEL_CHAR = (char) 0x0008;

	/**
	 * Rows are indexed by c - 0x621; column 1 is the case code and column pshape + 2 is the shaped
	 * form.
	 */
	private static final char allchar[][] = {};

	/**
	 * Characters outside 0x621..0x6D2, including the padding spaces, give NOTARABIC_CHAR, so the
	 * scanners copy them unchanged.
	 */
	public static int getCase(char c) {

		if (c >= (char) 0x621 && c <= (char) 0x6d2) {
			return allchar[c - (char) 0x621][1];
		}

		return NOTARABIC_CHAR;
	}

	/**
	 * Has no range check; the scanners reach it only after getCase returned a class other than
	 * NOTARABIC_CHAR, which happens only inside 0x621..0x6D2. A pshape of 0..3 maps to columns
	 * 2..5.
	 */
	public static char getShape(char c, int pshape) {

		return allchar[c - (char) 0x621][pshape + 2];
	}

	private static StringBuilder mreshape(String text) {

		// The padding keeps i, i+1 and i+2 inside buf, so char_current is text[i] and the first
		// and last letters see a space as neighbour.
		String buf = " " + text + " ";

		int i = 0;
		int len = text.length();

		// last character seen before a Tashkeel
		char char_saved = ' ';
		char char_prev;
		int case_prev;
		char char_current;
		int case_current;
		char char_next;
		int case_next;

		boolean joinleft;
		StringBuilder newshap = new StringBuilder();

		while (i < len) {

			char_prev = buf.charAt(i);
			char_current = buf.charAt(i + 1);
			char_next = buf.charAt(i + 2);

			case_current = getCase(char_current);
			case_next = getCase(char_next);
			case_prev = getCase(char_prev);

			// Skip Tashkeel
			if (case_prev == TASHKEEL) {
				// Marks are looked through: joining uses the letter saved before the mark, so a
				// letter after a mark still connects to the one before it.
				case_prev = getCase(char_saved);
				char_prev = char_saved;
			}

			// joinleft adds 1 to the offset; for example, a previous case with bit 0x80 and a next
			// case with bit 0x800 give shape 3, which is column 5.
			joinleft = ((case_prev & LEFT_CHAR_MASK) == LEFT_CHAR_MASK);

			switch (case_current & 0xf) {
			case NOTARABIC_CHAR:
			case NOTUSED_CHAR:
				newshap.append(char_current);
				break;
			case RIGHT_LEFT_CHAR_LAM:
				if ((case_next & 0xf) == RIGHT_NOLEFT_CHAR_ALEF) {
					// Lam-Alef ligature, the Alef is consumed with the Lam
					newshap.append(getShape(char_next, joinleft ? 3 : 2));
					// Adding two and continuing skips the i++ below, so the Lam and the Alef
					// produce one output character.
					i += 2;
					continue;
				}
				// fall through
			case RIGHT_LEFT_CHAR: {
				int shape = joinleft ? 1 : 0;
				if ((case_next & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK)
					shape += 2;
				else if (case_next != TANWEEN)
					if (case_next == TASHKEEL) {
						// When the next character is a mark, the character after that mark decides
						// whether 2 is added.
						char char_lookaheed = buf.charAt(i + 3);
						int case_lookahead = getCase(char_lookaheed);
						if ((case_lookahead & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK)
							shape += 2;
					}
				newshap.append(getShape(char_current, shape));
				break;
			}
			case RIGHT_NOLEFT_CHAR:
			case RIGHT_NOLEFT_CHAR_ALEF:
				newshap.append(getShape(char_current, joinleft ? 1 : 0));
				break;
			case TASHKEEL:
			case TANWEEN:
				newshap.append(getShape(char_current, 0));
				// Remembers the letter before this mark for the joining check in the next step.
				char_saved = char_prev;
				break;
			case NORIGHT_NOLEFT_CHAR:
			case TATWEEL_CHAR:
			default:
				newshap.append(getShape(char_current, 0));

			}

			i++;
		}

		return newshap;
	}

	public static String reshape(String text, boolean... regex) {
		
		// Here the text is returned as is when getsdk() is above 10, unless regex[0] is true; an
		// empty varargs array counts as false.
		if(PhoneInfoTool.getsdk()>10 && (regex.length<=0 || !regex[0]))
			return text;

		return mreshape(text).toString();
	}

	public static String[] reshape(String[] text) {

		for (int i = 0; i < text.length; i++) {
			// Each element is replaced in place, so the caller's array is changed and is also the
			// return value.
			text[i] = reshape(text[i]);
		}

		return text;
	}

	public static String reshapeBitmap(String text) {

		if (PhoneInfoTool.getsdk() > 10)
			return text;

		String t = mreshape(text).toString();

		// Consecutive spaces give empty tokens, which both branches below drop through their
		// length checks.
		String[] splite = t.split(" ");

		StringBuilder newText = new StringBuilder();

		for (int i = 0; i < splite.length; i++) {

			if (splite[i].length() > 0 && splite[i].charAt(0) >= 0x20 && splite[i].charAt(0) <= 0x7e) {
				newText.append(splite[i] + " ");
			} else if (splite[i].length() > 0) {

				// Reversing, appending and reversing again puts a space and the reversed word in
				// front of what is already there; "ab " followed by word "xy" becomes " yxab ".
				newText.reverse();
				newText.append(splite[i] + " ");
				newText.reverse();
			}

		}

		return newText.toString();
	}
	
	public static String reshapeBrowser(String text, boolean... regex) {
		
		if(PhoneInfoTool.getsdk()>10 && (regex.length<=0 || !regex[0]))
			return text;

		return reshape_browser(text);
	}
	
	private static String reshape_browser(String text) {
		String buf = " " + text + " ";

		int i = 0;
		int len = text.length();

		// last character seen before a Tashkeel
		char char_saved = ' ';
		char char_prev;
		int case_prev;
		char char_current;
		int case_current;
		char char_next;
		int case_next;

		boolean joinleft;
		StringBuilder newshap = new StringBuilder();

		while (i < len) {

			char_prev = buf.charAt(i);
			char_current = buf.charAt(i + 1);
			char_next = buf.charAt(i + 2);

			// Arabic comma is written as a Latin comma
			if(char_current == (char)0x60c) {
				newshap.append(',');
				i++;
				continue;
			}
			
			case_current = getCase(char_current);
			case_next = getCase(char_next);
			case_prev = getCase(char_prev);

			// Skip Tashkeel
			if (case_prev == TASHKEEL) {
				case_prev = getCase(char_saved);
				char_prev = char_saved;
			}

			joinleft = ((case_prev & LEFT_CHAR_MASK) == LEFT_CHAR_MASK);

			switch (case_current & 0xf) {
			case NOTARABIC_CHAR:
			case NOTUSED_CHAR:
				newshap.append(char_current);
				break;
			case RIGHT_LEFT_CHAR_LAM:
				if ((case_next & 0xf) == RIGHT_NOLEFT_CHAR_ALEF) {
					// Lam-Alef ligature, the Alef is consumed with the Lam
					newshap.append(getShape(char_next, joinleft ? 3 : 2));
					i += 2;
					continue;
				}
				// fall through
			case RIGHT_LEFT_CHAR: {
				int shape = joinleft ? 1 : 0;
				// This gives the same result as the nested test in mreshape, written as one
				// condition.
				if ((case_next & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK
						|| case_next != TANWEEN && case_next == TASHKEEL
						&& (getCase(buf.charAt(i + 3)) & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK)
					shape += 2;

				newshap.append(getShape(char_current, shape));
				break;
			}
			case RIGHT_NOLEFT_CHAR:
			case RIGHT_NOLEFT_CHAR_ALEF:
				newshap.append(getShape(char_current, joinleft ? 1 : 0));
				break;
			case TASHKEEL:
			case TANWEEN:
				newshap.append(getShape(char_current, 0));
				char_saved = char_prev;
				break;
			case NORIGHT_NOLEFT_CHAR:
			case TATWEEL_CHAR:
			default:
				newshap.append(getShape(char_current, 0));

			}

			i++;
		}

		return newshap.toString();
	}
	
	public static String reshape_reverse(String text) {

		// Reads the text in reverse direction: char_next is the character before and char_prev the
		// one after. The three trailing spaces keep i+3 inside buf.
		String buf= " " + text + "   ";

		int i = 0;
		int len = text.length();

		char char_prev;
		int case_prev;
		char char_current;
		int case_current;
		char char_next;
		int case_next;
		boolean joinleft;
		StringBuilder newshap = new StringBuilder();
		
		while ( i < len) {
			char_prev = buf.charAt(i+2);
			char_current = buf.charAt(i+1);
			char_next = buf.charAt(i);
			case_current = getCase(char_current);
			case_next = getCase(char_next);
			case_prev = getCase(char_prev);

			// If the following character is a mark, joining comes from the character one further
			// on.
			if (case_prev == TASHKEEL)
				case_prev = getCase(buf.charAt(i+3));
			
			joinleft = ((case_prev & 0x80) == 0x80);
			int case_current_div16 = case_current & 0x0F;
			switch (case_current_div16) {
			case NOTARABIC_CHAR:
			case NOTUSED_CHAR:
				newshap.append(char_current);
				break;
			case RIGHT_LEFT_CHAR:
			// Lam is shaped like the other two-sided letters here because the ligature is handled
			// at the Alef.
			case RIGHT_LEFT_CHAR_LAM: {
				int shape = joinleft ? 1 : 0;
				if ((case_next & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK
						|| case_next != TANWEEN && case_next == TASHKEEL
						&& (getCase(buf.charAt(i + 3)) & RIGHT_NOLEFT_CHAR_MASK) == RIGHT_NOLEFT_CHAR_MASK)
					shape += 2;
				newshap.append(getShape(char_current, shape));
				break;
			}
			case RIGHT_NOLEFT_CHAR_ALEF:
				// The ligature is detected at the Alef when the character after it is Lam. Offset
				// 2 or 3 comes from the character beyond the Lam, and adding two skips the Lam as
				// well.
				if ((case_prev & 0x0F) == RIGHT_LEFT_CHAR_LAM) {
					// Lam-Alef ligature, joining depends on the character before the Lam
					newshap.append(getShape(
								char_current,
								((getCase(buf.charAt(i+3)) & 0x80) == 0x80 ? 1 : 0) + 2));
					i += 2;
					continue;
				} else {
					newshap.append(getShape(char_current, joinleft ? 1 : 0));
				}
				break;
			case RIGHT_NOLEFT_CHAR:
				newshap.append(getShape(char_current, joinleft ? 1 : 0));
				break;
			case NORIGHT_NOLEFT_CHAR:
			default:
				newshap.append(getShape(char_current, 0));

			}

			++i;

		}

		return newshap.toString();
	}
	
}
