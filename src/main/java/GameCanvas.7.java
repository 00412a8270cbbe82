/*
 * Shows a splash canvas while a resource blob is decrypted and checked with a built-in SHA-1 keyed
 * by two transformed strings, then hands control to the MIDlet once a fixed tick budget runs out.
 * The constructor loads resources and shows the canvas, startThread runs the frame loop, paint
 * transforms one string per frame, and when the loop ends startCount is raised and the game is
 * started. The static strings and tickA are also read by the verifyHash methods, so their results
 * depend on how far the frame loop has run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements java.lang.Runnable {

	private long tickB;

	public static boolean paused = false;
	private static long tickA;

	private int bs;

	private Image bufferImage;
	private static String[] strings;
	private static byte[] data;
	private static MIDlet midlet;

	/** Number of times the start-up loop has finished. */
	private static int startCount;

	public static Displayable getCurrentDisplayable()
	{
		// Returns null both when nothing is displayed and until run has finished its loop at least
		// once.
		return (Display.getDisplay( midlet ).getCurrent() == null) ? null : (startCount < 1) ? null : Display.getDisplay( midlet ).getCurrent();
	}
	private void markStarted()
	{
		startCount++;
	}

	private int stringIndex = 0;
	private static int expectedHash2 = -598366446;
	private static long expectedHash3 = -1938690742;
	private static long expectedHash13 = 987902690;

	private final byte[] cipherTable = new byte[256];
	private int cipherI;
	private int cipherJ;

	private byte magic = 2;

	private byte[] loadData() {
		try
		{
			byte[] buf = new byte[16];
			// Two 8-byte transformed strings are concatenated into the 16-byte key; each must
			// yield at least 8 bytes or arraycopy throws and null is returned.
			String str = transformText( "g6;73a7c" );
			byte[] strBuf = str.getBytes();
			System.arraycopy( strBuf, 0, buf, 0, 8 );
			str = transformText( "24affa4e" );
			strBuf = str.getBytes();
			System.arraycopy( strBuf, 0, buf, 8, 8 );
			return verifyAndUnwrap( buf, data );
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		int offset = 0;
		try
		{
			data = loadData();
			for (int i=0; i<strings.length; i++)
			{
				// Each string starts as the decimal text of one big-endian int from the decrypted
				// payload, four bytes per entry, and is transformed later in paint.
				strings[i] = "" + (((data[offset] & 0xFF) << 24) |
					((data[offset+1] & 0xFF) << 16) |
					((data[offset+2] & 0xFF) << 8) |
					(data[offset+3] & 0xFF));
				offset += 4;
			}
			// Everything from byte 80 onward is treated as encoded image data; any exception,
			// including a null payload from loadData, ends the MIDlet.
			bufferImage = Image.createImage( data, 80, data.length - 80 );
			data = null;
			if (bufferImage == null)
				midlet.notifyDestroyed();
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private byte[] byteBuf;
	private int[] intBuf;
	private int bufferLength;

	private long byteCount;

	private int stateA;
	private int stateB;
	private int stateC;
	private int cursorRow;
	private int cursorCol;

	private static void writeInt( byte[] b, int offset, int i )
	{
		b[offset] = (byte) (i >>> 24);
		b[offset+1] = (byte) (i >>> 16);
		b[offset+2] = (byte) (i >>> 8);
		b[offset+3] = (byte) i;
	}

	private static int readInt( byte[] b, int offset )
	{
		return ((b[offset] & 0xFF) << 24) | ((b[offset+1] & 0xFF) << 16) |
			((b[offset+2] & 0xFF) << 8) | ((b[offset+3] & 0xFF));
	}

	/** Starts a new SHA-1 computation. */
	private final void resetState()
	{
		byteCount = (long) 0;
		stateA = 0x67452301;
		stateB = 0xefcdab89;
		cursorCol = 0;
		stateC = 0x98badcfe;
		cursorRow = 0x10325476;
		cursorCol = 0xc3d2e1f0;
		bufferLength = 0;
		byteBuf = new byte[64];
		intBuf = new int[80];
	}

	/** SHA-1 compression of one 64-byte block. */
	private void processBlock( byte[] buf, int offset )
	{
		int[] b = intBuf;
		int k = 0;
		int i = offset;
		while (k < 16)
		{
			// No mask is needed on the first byte because the shift by 24 pushes its sign-extended
			// bits out of the int.
			b[k] = (buf[i] << 24) |
				   ((buf[i+1] & 0xFF) << 16) |
				   ((buf[i+2] & 0xFF) << 8) |
				   (buf[i+3] & 0xFF);
			k++;
			i += 4;
		}

		for (k = 16; k < 80; k++)
		{
			int tmp = b[k-3] ^ b[k-8] ^ b[k-14] ^ b[k-16];
			b[k] = (tmp << 1) | (tmp >>> 31);
		}

		int a = stateA;
		int b1 = stateB;
		int c = this.stateC;
		int d = cursorRow;
		int e = cursorCol;
		int temp;

		for (k = 0; k < 20; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                ((b1 & c) | ((~b1) & d)) + e + b[k] + 0x5A827999;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 20; k < 40; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                (b1 ^ c ^ d) + e + b[k] + 0x6ED9EBA1;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 40; k < 60; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                ((b1 & c) | (b1 & d) | (c & d)) + e + b[k] + 0x8F1BBCDC;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		for (k = 60; k < 80; k++)
		{
            temp = ((a << 5) | (a >>> 27)) + 
                (b1 ^ c ^ d) + e + b[k] + 0xCA62C1D6;
			e = d;
            d = c;
            c = (b1 << 30) | (b1 >>> 2);
            b1 = a;
            a = temp;
		}

		stateA += a;
		stateB += b1;
		this.stateC += c;
		cursorRow += d;
		cursorCol += e;
		// byteCount counts bits, so each 64-byte block adds 512.
		this.byteCount += (long) 512;
	}

	private final byte[] digest()
	{
		byte[] buf = new byte[20];
		finishDigest( buf, 0 );
		return buf;
	}

	private final void finishDigest( byte[] buf, int offset )
	{
		byte[] src = byteBuf;
		if (src != null)
		{
			int i = bufferLength;
			// Total message length in bits is the full blocks already counted plus the buffered
			// bytes times eight.
			long temp = byteCount + ((long) i << 3);
			src[i++] = (byte) 0x80;
			// When the 0x80 marker leaves no room for the 8-byte length, for example with 60 bytes
			// buffered and i now 61, the block is zero-filled and processed, and the length goes
			// into a fresh block.
			if (i > 56)
			{
				while (i < 64)
					src[i++] = 0;
				processBlock( src, 0 );
				i = 0;
			}
			while (i < 56)
				src[i++] = 0;
			writeInt( src, 56, (int) (temp >> 32) );
			writeInt( src, 60, (int) temp );
			processBlock( src, 0 );
			// Dropping the buffers means a second call skips padding and only rewrites the final
			// state.
			byteBuf = null;
			intBuf = null;
		}

		writeInt( buf, offset, stateA );
		writeInt( buf, offset+4, stateB );
		writeInt( buf, offset+8, this.stateC );
		writeInt( buf, offset+12, cursorRow );
		writeInt( buf, offset+16, cursorCol );
	}

	private final void update( byte[] data, int offset, int length )
	{
		int i = 0;
		// A partial buffer is completed first; with 10 bytes buffered and 100 incoming, 54 fill
		// the block, then the remaining 46 are buffered since they are under 64.
		if ((bufferLength > 0) && (length >= (i = 64 - bufferLength)))
		{
			System.arraycopy( data, offset, byteBuf, bufferLength, i );
			processBlock( byteBuf, 0 );
			bufferLength = 0;
			offset += i;
			length -= i;
		}

		while (length >= 64)
		{
			processBlock( data, offset );
			offset += 64;
			length -= 64;
		}

		System.arraycopy( data, offset, byteBuf, bufferLength, length );
		bufferLength += length;
	}

	private byte[] verifyAndUnwrap( byte[] key, byte[] buf )
	{
		int fileLen = buf.length;
		// The blob must be at least 36 bytes: an 8-byte header, an 8-byte inner header and a
		// 20-byte digest, and its first byte must equal magic.
		if ((fileLen >= 36) && (buf[0] == magic))
		{
			resetState();
			// Header bytes 1 to 7 plus the key are hashed and the digest seeds the cipher, so a
			// different key or header yields different plaintext.
			update( buf, 1, 7 );
			update( key, 0, key.length );
			initCipherState( digest() );
			byte[] data = new byte[fileLen - 8];
			cipherBlock( buf, 8, data, 0, fileLen - 8 );
			resetState();
			update( buf, 0, 8 );
			// The check covers the raw 8-byte header and all decrypted bytes except the trailing
			// 20, which hold the expected digest; with fileLen 100 that is 72 bytes hashed and a
			// digest at data[72..91].
			update( data, 0, fileLen - 28 );
			byte[] digest = digest();
			int i = 0;
			while (i < 20)
			{
				if (digest[i] != data[(fileLen - 28) + i])
					throw new IllegalArgumentException();
				i++;
			}

			int outLen = readInt( data, 0 );
			int i2 = readInt( data, 4 );
			byte[] out = new byte[outLen];
			// The second inner int must be -1; the payload after it is fileLen-36 bytes, 64 for a
			// 100-byte blob, copied into an array sized by the first int.
			if (i2 == -1)
			{
				System.arraycopy( data, 8, out, 0, fileLen - 36 );
				return out;
			}
			else
				throw new IllegalArgumentException();
		}
		else
			throw new IllegalArgumentException();
	}

	/** Tick interval (in milliseconds). */
	private int frameDelay;

	/** Per-frame update; does nothing. */
	private void tick()
	{
	}

	private static final void DrawEffect( Graphics g, String text, int px, int py )
	{
		// Drawing black copies one pixel up, left, right and down before the white copy gives the
		// text an outline; anchor 20 is TOP|LEFT.
		g.setColor(0);
		g.drawString( text, px, py-1, 20 );
		g.drawString( text, px-1, py, 20 );
		g.drawString( text, px+1, py, 20 );
		g.drawString( text, px, py+1, 20 );
		g.setColor(16777215);
		g.drawString( text, px, py, 20 );
	}

	/** Creates the canvas, loads its resources and shows it. */
	public GameCanvas( MIDlet midlet )
	{
		frameDelay = 64;
		// With 64 ms per frame and a limit of 2048, the loop ends after 32 shown frames with tickA
		// at exactly 2048.
		tickB = 2048L;
		tickA = 0L;
		GameCanvas.midlet = midlet;
		loadResources();
		setFullScreenMode( true );
		Display.getDisplay( midlet ).setCurrent( this );
	}

	/**
	 * Fails with ClassCastException if the MIDlet is not XYKD_Nokia_N73; run discards that
	 * exception.
	 */
	public void startGame() throws Exception
	{
		((XYKD_Nokia_N73) midlet).startGame();
		((XYKD_Nokia_N73) midlet).restartGame();
	}

	/** Runs the frame loop until the tick limit is reached, then starts the game. */
	public void run()
	{
		// tickA only advances while the canvas is shown, so hidden time does not count toward the
		// limit.
		while (tickA < tickB)
		{
			// If we're currently shown, proceed with the loop.
			if (isShown())
			{
				long started = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				// See how long we took.
				int duration = (int)(System.currentTimeMillis() - started);
				// If the frame finished early...
				if (duration < frameDelay)
					try
					{
						// Wait for next tick.
						Thread.sleep( frameDelay - duration );
					} catch (Exception ex) {}
				// Adds the nominal frame time rather than the measured one, so the tick total is
				// independent of real elapsed time.
				tickA += frameDelay;
			}
		}
		// Must come after the loop so paint stops its splash drawing and getCurrentDisplayable
		// begins returning the display before the game is started.
		markStarted();
		try
		{
			startGame();
		} catch (Exception e) {}
	}

	/** Starts the main thread. */
	public void startThread()
	{
		(new Thread(this)).start();
	}

	/** Until started, transforms one string per frame and draws the image on a black background. */
	public void paint( Graphics g )
	{
		if (startCount < 1)
		{
			// Only the first 20 entries are transformed, one per painted frame.
			if (stringIndex < 20)
			{
				strings[stringIndex] = transformText( strings[stringIndex] );
				stringIndex++;
			}

			g.setColor(0);
			g.fillRect( 0, 0, getWidth(), getHeight() );
			g.setColor(16777215);
			if (bufferImage != null)
				g.drawImage( bufferImage, getWidth() / -2, getHeight() / -2, 3 );
			return;
		}
	}

	/** Returns true when the hash of strings[2], less the tick counter, differs from the expected value. */
	public static boolean verifyHash2()
	{
		// tickA is subtracted, so after a full loop the comparison is against the hash minus 2048.
		return expectedHash2 != hashString( strings[2] ) - tickA;
	}

	/** Returns true when the hash of strings[13], less the tick counter, differs from the expected value. */
	public static boolean verifyHash13()
	{
		return expectedHash13 != hashString( strings[13] ) - tickA;
	}

	/** Returns true when the hash of strings[3], less the tick counter, differs from the expected value. */
	public static boolean verifyHash3()
	{
		return expectedHash3 != hashString( strings[3] ) - tickA;
	}
}
