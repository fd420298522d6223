/*
 * Compresses text into lz-string's Base64 form and back. compressToBase64 builds an LZW-style
 * phrase dictionary whose codes start at 3, because 0, 1 and 2 are kept for an 8-bit literal, a
 * 16-bit literal and the end mark. It feeds those codes through BitWriter at a width that grows as
 * the dictionary fills. decompressFromBase64 replays the same growth with BitReader, so both sides
 * must widen numBits at the same points.
 */
package rufus.lzstring4java;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the LZString library, which no registry reachable here serves. Written from the
 * LZ-string algorithm, with only the two members Provider calls; its Base64 form is the one the
 * lz-string 1.4.x JavaScript library reads and writes.
 */
public final class LZString {

    private static final String KEY_BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private LZString() {}

    public static String compressToBase64(String input) {
        if (input == null) return "";
        BitWriter out = new BitWriter();
        Map<String, Integer> dictionary = new HashMap<>();
        Set<String> toCreate = new HashSet<>();
        String w = "";
        for (char ch : input.toCharArray()) {
            String c = String.valueOf(ch);
            if (!dictionary.containsKey(c)) {
                dictionary.put(c, dictionary.size() + 3);
                toCreate.add(c);
            }
            String wc = w + c;
            if (dictionary.containsKey(wc)) {
                w = wc;
            } else {
                out.phrase(w, dictionary, toCreate);
                dictionary.put(wc, dictionary.size() + 3);
                w = c;
            }
        }
        if (!w.isEmpty()) out.phrase(w, dictionary, toCreate);
        out.write(2, out.numBits);
        out.flush();
        StringBuilder res = out.chars;
        while (res.length() % 4 != 0) res.append('=');
        return res.toString();
    }

    public static String decompressFromBase64(String input) {
        if (input == null) return "";
        if (input.isEmpty()) return null;
        BitReader in = new BitReader(input);
        List<String> dictionary = new ArrayList<>(List.of("", "", ""));
        int enlargeIn = 4;
        int numBits = 3;
        int first = in.read(2);
        if (first == 2) return "";
        String w = String.valueOf((char) in.read(first == 0 ? 8 : 16));
        dictionary.add(w);
        StringBuilder result = new StringBuilder(w);
        while (true) {
            if (in.index > input.length()) return "";
            int code = in.read(numBits);
            if (code == 2) return result.toString();
            if (code < 2) {
                dictionary.add(String.valueOf((char) in.read(code == 0 ? 8 : 16)));
                code = dictionary.size() - 1;
                if (--enlargeIn == 0) enlargeIn = 1 << numBits++;
            }
            String entry;
            if (code < dictionary.size()) {
                entry = dictionary.get(code);
            } else if (code == dictionary.size()) {
                entry = w + w.charAt(0);
            } else {
                return null;
            }
            result.append(entry);
            dictionary.add(w + entry.charAt(0));
            w = entry;
            if (--enlargeIn == 0) enlargeIn = 1 << numBits++;
        }
    }

    /** Packs values, low bit first, into six-bit Base64 characters. */
    private static final class BitWriter {
        final StringBuilder chars = new StringBuilder();
        int numBits = 2;
        int enlargeIn = 2;
        private int value;
        private int position;

        void write(int v, int bits) {
            for (int i = 0; i < bits; i++, v >>= 1) {
                value = (value << 1) | (v & 1);
                if (++position == 6) {
                    chars.append(KEY_BASE64.charAt(value));
                    value = 0;
                    position = 0;
                }
            }
        }

        /** Writes w as a new literal the first time it is seen, else as its dictionary code. */
        void phrase(String w, Map<String, Integer> dictionary, Set<String> toCreate) {
            if (toCreate.remove(w)) {
                char ch = w.charAt(0);
                write(ch < 256 ? 0 : 1, numBits);
                write(ch, ch < 256 ? 8 : 16);
                grow();
            } else {
                write(dictionary.get(w), numBits);
            }
            grow();
        }

        private void grow() {
            if (--enlargeIn == 0) enlargeIn = 1 << numBits++;
        }

        /** Pads the last character; like lz-string, a whole zero character when none is open. */
        void flush() {
            do write(0, 1); while (position != 0);
        }
    }

    /** Reads values, low bit first, from six-bit Base64 characters. */
    private static final class BitReader {
        private final String input;
        int index = 1;
        private int value;
        private int position = 32;

        BitReader(String input) {
            this.input = input;
            value = valueAt(0);
        }

        private int valueAt(int i) {
            return i < input.length() ? Math.max(KEY_BASE64.indexOf(input.charAt(i)), 0) : 0;
        }

        int read(int bits) {
            int result = 0;
            for (int i = 0; i < bits; i++) {
                if ((value & position) != 0) result |= 1 << i;
                position >>= 1;
                if (position == 0) {
                    position = 32;
                    value = valueAt(index++);
                }
            }
            return result;
        }
    }
}
