/*
 * Static helpers for the UI: a bounded random int, loading a PNG from the resource root, wrapping
 * text to a pixel width with a given font, and extracting the text between two markers. Only
 * randomInt uses the shared Random.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Utils {

    private static Random random = new Random();

	/**
	 * Clearing the sign bit makes the result fall in 0 to range - 1; range must be positive, since
	 * 0 throws ArithmeticException.
	 */
	public static int randomInt(int range) {
    	return (random.nextInt() & 0x7FFFFFFF) % range;
    }

    /**
     * The name gets a leading "/" and a ".png" suffix; if loading fails, a message is printed and
     * null is returned.
     */
    public static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage("/" + filename + ".png");
        } catch (IOException e) {
            System.out.println("不能装载图片：" + filename);
        }
        return img;
    }

    /**
     * end carries over as the first guess for the next line's length, then shrinks or grows one
     * character at a time until the prefix fits width, or the rest is taken whole once end reaches
     * its length.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector<Object> lines = new Vector<Object>();
        int end, newline;
        end = 1;
        String rest;
        String line;
        rest = text;
        while (!rest.equals("")) {
            // A newline after the first character ends the line there, but only when the text
            // before it fits; otherwise width wrapping applies.
            if ((newline = rest.indexOf('\n')) > 0 && font.stringWidth(rest.substring(0, newline)) < width) {
                line = rest.substring(0, newline);
                lines.addElement(line);
                rest = rest.substring(newline + 1);
                end = newline + 1;
                continue;
            }
            if (end >= rest.length()) {
                end = rest.length();
            } else if (font.stringWidth(rest.substring(0, end)) > width) {
                while (end < rest.length() && font.stringWidth(rest.substring(0, end)) > width) {
                    end--;
                }
            } else {
                while (end < rest.length() && font.stringWidth(rest.substring(0, end + 1)) <= width) {
                    end++;
                }
            }
            line = rest.substring(0, end);
            lines.addElement(line);
            rest = rest.substring(end);
        }
        String[] wrapped = new String[lines.size()];
        for (int i = 0; i < wrapped.length; i++) {
            // Lines are trimmed, so spaces left at a break are removed.
            wrapped[i] = lines.elementAt(i).toString().trim();
        }
        return wrapped;
    }

    /**
     * Takes the text between the first left and the next right after it; an empty left means the
     * start and an empty right means the end. For "a[b]c" with "[" and "]" the result is "b"; if
     * either marker is missing, the result is "".
     */
    public static String substringBetween(String text, String left, String right, int i) {
        int leftIndex = !left.equals("") ? text.indexOf(left) : 0;
        int rightIndex = !right.equals("") ? text.indexOf(right, leftIndex + left.length()) : text.length();
        String result = "";
        if (leftIndex != -1 && rightIndex != -1) {
            result = text.substring(leftIndex + left.length(), rightIndex);
        }
        return result.trim();
    }
}
