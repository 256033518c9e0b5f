package app.files;

import android.os.Build;

import app.database.FileUtils;

/**
 * Natural order for names: digit runs compare by numeric value, and a difference only in case puts
 * lowercase first. The strings and positions being compared live in fields, so one instance must
 * not run two comparisons at the same time.
 */
public class NaturalOrderComparator {

    private int compareBooleans(boolean b1, boolean b2) {
        // Same result as Boolean.compare: false orders before true. The manual branch covers SDKs
        // before KITKAT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return Boolean.compare(b1, b2);

        if (b1 && !b2) return 1;
        if (!b1 && b2) return -1;
        return 0;
    }

    /** Length of string being processed */
    private int leftLen, rightLen;

    /** Position of character being processed */
    private int rightPos, leftPos;

    /** Strings being processed */
    private String left, right;

    /**
     * Compares two strings which contain digits
     * @return <,=,> 0
     */
    private int compareDigitRuns() {
        // Called with leftPos and rightPos both on a digit. The do-while loops count that first
        // digit without testing it again.
        int bias = 0;

        // advance left to end of digits
        int fl = leftPos;
        do {
            ++fl;
        } while (fl < leftLen && Character.isDigit(left.charAt(fl)));
        // dl and dr include leading zeros; they are only used for the bias below.
        int dl = fl - leftPos;

        // skip leading zeros
        while (leftPos < fl && left.charAt(leftPos) == '0')
            ++leftPos;

        // advance right to end of digits
        int fr = rightPos;
        do {
            ++fr;
        } while (fr < rightLen && Character.isDigit(right.charAt(fr)));
        int dr = fr - rightPos;

        // skip leading zeros
        while (rightPos < fr && right.charAt(rightPos) == '0')
            ++rightPos;

        // compare length of digit runs
        int diff = (fl - leftPos) - (fr - rightPos);
        // Once leading zeros are skipped, a longer run is a larger number. For "a9" vs "a10", 1 -
        // 2 = -1, so "a9" comes first.
        if (diff != 0) return diff;

        // compare digits
        while (leftPos < fl && rightPos < fr) {
            // The runs have the same length, so the first differing digit decides.
            diff = left.charAt(leftPos++) - right.charAt(rightPos++);
            if (diff != 0) return diff;
        }

        // compare leading zeros (more == smaller)
        --leftPos;
        --rightPos;
        // The positions were stepped back one so that compareChunks' ++ lands just past the run.
        // For equal values, more leading zeros sorts first: "007" vs "7" gives dl = 3, dr = 1,
        // bias = -2.
        bias = dr - dl;

        return bias;
    }

    private boolean hasMoreParts(String[] items, int index) {
        // True when the part at index is followed by another part, that is, it names a directory.
        return index < items.length - 1;
    }

    protected int compareLongs(long x, long y) {
        // Returns -1, 0 or 1 like Long.compare; no subtraction is used, so large values cannot
        // overflow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return Long.compare(x, y);

        if (x > y) return 1;
        if (x < y) return -1;
        return 0;
    }

    /**
     * Compares slash-separated paths part by part; the first differing part decides. Fully equal
     * paths give 0.
     */
    public int comparePaths(String str1, String str2) {
        // split the paths into their parts
        String[] names1 = str1.split("/");
        String[] names2 = str2.split("/");

        int result = 0;
        int i = 0;
        while (i < names1.length) {
            // names2 is never indexed past its end: at its last part, more2 is false while more1
            // is still true, and the loop breaks.
            boolean more1 = hasMoreParts(names1, i);
            boolean more2 = hasMoreParts(names2, i);
            String part1 = names1[i];
            String part2 = names2[i];

            // directory of file itself
            if (more1 != more2) {
                // directories are further up in the hierarchy
                result = compareBooleans(!more1, !more2);
                break;
            }

            if (!part1.equals(part2)) {
                // check disregarding capital letters
                part1 = FileUtils.stripBookExtension(part1);
                part2 = FileUtils.stripBookExtension(part2);
                // If the stripped names differ only in case, they are compared case-sensitively so
                // that lowercase sorts first. Otherwise both are lowercased.
                if (!part1.equals(part2) && part1.equalsIgnoreCase(part2))
                    result = compareChunks(part1, part2);
                else
                    result = compareChunks(part1.toLowerCase(), part2.toLowerCase());
                break;
            }

            ++i;
        }
        return result;
    }

    private boolean isSpecialChar(char ch) {
        // True for ASCII space, punctuation and control characters; digits and letters return
        // false.
        if (ch < '0')           return true;
        if (':' <= ch && ch <= '@')  return true;
        if ('[' <= ch && ch <= '`')  return true;
        if ('{' <= ch && ch <= 127)  return true;
        return false;
    }

    private boolean isSeparatorChar(char ch) {
        if (ch == '(')  return true;
        if (ch == ',')  return true;
        if (ch == '-')  return true;
        if (ch == '.')  return true;
        if (ch == '[')  return true;
        if (ch == '_')  return true;
        if (ch == '~')  return true;
        return false;
    }

    /** Compare two Strings of any length.
     * @param str1 the first String
     * @param str2 the second String
     * @return \< 0 if \"1\" earlier in sequence<br>
     *         0 if strings equal<br>
     *         \> 0 if \"2\" earlier in sequence<br>
     */
    private int compareChunks(String str1, String str2) {
        // initialize
        left = str1;
        right = str2;
        leftLen = left.length();
        rightLen = right.length();
        rightPos = leftPos = 0;

        // We must do a character comparison to determine which string is first
        // For example, 'Joe' should be sorted before 'JOE", and '_Joe' before 'Joe' or 'JOE'.
        int result = 0;
        // Both positions move in step. A digit run that ties keeps them equal, because tied runs
        // have the same length.
        while (result == 0 && leftPos < leftLen && rightPos < rightLen) {
            int c1 = left.charAt(leftPos);
            int c2 = right.charAt(rightPos);

            boolean left_digit = Character.isDigit(c1);
            boolean right_digit = Character.isDigit(c2);
            if (left_digit && right_digit)  result = compareDigitRuns();
            else if (c1 == c2)              result = 0;
            // Check for an inversion in capitalization
            else if (Character.toUpperCase(c1) == Character.toUpperCase(c2) ||
                     Character.toLowerCase(c1) == Character.toLowerCase(c2)) {
                // The lowercase letter gets the lower value, so it is sorted first
                left_digit = Character.isLowerCase(c1);
                right_digit = Character.isLowerCase(c2);
                if (left_digit) c1 -= 1000000; // order lowercase letters first
                if (right_digit) c2 -= 1000000; // order lowercase letters first
                // Subtracting 1000000 puts a lowercase letter below its uppercase form: for 'j' vs
                // 'J', 106 - 1000000 - 74 < 0.
                result = c1 - c2;
            } else {
                c1 = Character.toLowerCase(c1);
                c2 = Character.toLowerCase(c2);
                // Digit handling
                if (left_digit) c1 -= 1000000;
                else
                if (leftPos == 0 && isSpecialChar((char) c1))
                    c1 -= 2000000;
                else
                if (leftPos > 0 && isSeparatorChar((char) c1) && Character.isDigit(left.charAt(leftPos-1)))
                    c1 += 1000000;
                // Digit handling
                if (right_digit) c2 -= 1000000;
                else
                if (rightPos == 0 && isSpecialChar((char) c2))
                    c2 -= 2000000;
                else
                if (rightPos > 0 && isSeparatorChar((char) c2) && Character.isDigit(right.charAt(rightPos-1)))
                    c2 += 1000000;

                // Ranks: a special first character (-2000000) < a digit (-1000000) < any other
                // character < a separator right after a digit (+1000000). For "1-a" vs "1a", '-'
                // follows '1', so "1a" sorts first.
                result = c1 - c2;
            }
            ++leftPos;
            ++rightPos;
        }
        // When every compared character ties, the shorter string sorts first.
        return result == 0 ? leftLen - rightLen : result;
    }
}
