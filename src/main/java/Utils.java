import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Utils {

    private static Random random = new Random();

	/**
	 * Masking off the sign bit keeps the result from 0 up to range - 1. A range of 0 throws
	 * ArithmeticException.
	 */
	public static int randomInt(int range) {
    	return (random.nextInt() & 0x7FFFFFFF) % range;
    }

    /**
     * Adds a leading slash and a .png extension. Returns null when the image cannot be loaded.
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
     * Breaks text into lines that fit width pixels, preferring a newline when the text before it
     * fits. end is carried over from the previous line as the starting guess for the next. Each
     * line is trimmed.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector<Object> lines = new Vector<Object>();
        int end, tmpend;
        end = 1;
        String tmp;
        String line;
        tmp = text;
        while (!tmp.equals("")) {
            if ((tmpend = tmp.indexOf('\n')) > 0 && font.stringWidth(tmp.substring(0, tmpend)) < width) {
                line = tmp.substring(0, tmpend);
                lines.addElement(line);
                tmp = tmp.substring(tmpend + 1);
                end = tmpend + 1;
                continue;
            }
            if (end >= tmp.length()) {
                end = tmp.length();
            } else if (font.stringWidth(tmp.substring(0, end)) > width) {
                while (end < tmp.length() && font.stringWidth(tmp.substring(0, end)) > width) {
                    end--;
                }
            } else {
                while (end < tmp.length() && font.stringWidth(tmp.substring(0, end + 1)) <= width) {
                    end++;
                }
            }
            line = tmp.substring(0, end);
            lines.addElement(line);
            tmp = tmp.substring(end);
        }
        String[] wrap = new String[lines.size()];
        for (int i = 0; i < wrap.length; i++) {
            wrap[i] = lines.elementAt(i).toString().trim();
        }
        return wrap;
    }

    /**
     * An empty left marker means start of text, and an empty right marker means end of text.
     * Finding neither marker gives an empty string. right is searched for after the end of left.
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
