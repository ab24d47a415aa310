/*
 * Keeps text in a char array with a separate count of used characters. It is filled from a String,
 * from another buffer, or from a stream holding a 16-bit length followed by one byte per
 * character, and the append methods extend it. Every append first checks room against the array
 * length and, when short, calls ensureCapacity, which copies the used part into a larger array.
 * toString copies only the used part out. After release the array is null, so the buffer cannot be
 * appended to or printed again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Growable character buffer for text
 */
public final class CharBuffer {
    public char[] chars;
    public int length;
    /**
     * Extra slack added to each growth request; it starts at 1 and ensureCapacity raises it by one
     * per reallocation until it reaches 16.
     */
    public int growth;

    static {
        Calendar.getInstance();
        new Date();
    }

    public final void release() {
        this.chars = null;
        System.gc();
    }

    public CharBuffer() {
        this.length = 0;
        this.growth = 1;
        this.ensureCapacity(8);
    }

    public CharBuffer(String text) {
        this.length = 0;
        this.growth = 1;
        this.ensureCapacity(text.length());
        this.appendString(text);
    }

    public CharBuffer(CharBuffer other) {
        this.length = 0;
        this.growth = 1;
        this.ensureCapacity(other.length);
        this.append(other);
    }

    /**
     * Each character is one unsigned byte from read(), so only codes 0 to 255 come back; the
     * length itself is a signed short.
     */
    public CharBuffer(DataInputStream stream) throws IOException {
        this.length = stream.readShort();
        this.growth = 1;
        this.chars = new char[this.length];

        for(int i = 0; i < this.length; ++i) {
            this.chars[i] = (char)stream.read();
        }

    }

    private void appendString(String text) {
        int count = text.length();
        // The test uses >= so the array grows even when the text would exactly fill it, keeping at
        // least one spare slot.
        if (this.length + count >= this.chars.length) {
            this.ensureCapacity(this.length + count + this.growth);
        }

        text.getChars(0, count, this.chars, this.length);
        this.length += count;
    }

    public final void append(CharBuffer other) {
        int count = other.length;
        if (this.length + count >= this.chars.length) {
            this.ensureCapacity(this.length + count + this.growth);
        }

        System.arraycopy(other.chars, 0, this.chars, this.length, count);
        this.length += count;
    }

    public final void appendInt(int value) {
        this.appendString(String.valueOf(value));
    }

    /** Appends a value zero-padded to the given number of characters. */
    public final void appendPadded(int value, int pad) {
        String digits = String.valueOf(value);
        for (int i = 0; i < pad - digits.length(); ++i) {
            this.appendChar('0');
        }
        this.appendString(digits);
    }

    public final void appendChar(char c) {
        if (this.length + 1 >= this.chars.length) {
            this.ensureCapacity(this.length + 1 + this.growth);
        }

        this.chars[this.length] = c;
        ++this.length;
    }

    /**
     * Example: the default constructor calls this with 8 on a null array, giving 8 slots and
     * growth 2. Appending the 8th character (length 7) then asks for 7 + 1 + 2 = 10 slots, and
     * growth becomes 3. Requests no larger than the current array do nothing.
     */
    private void ensureCapacity(int capacity) {
        if (this.chars == null || capacity > this.chars.length) {
            char[] grown = new char[capacity];
            if (this.length > 0) {
                System.arraycopy(this.chars, 0, grown, 0, this.length);
            }

            if (this.growth < 16) {
                ++this.growth;
            }

            this.chars = grown;
        }

    }

    public final String toString() {
        return new String(this.chars, 0, this.length);
    }
}
