/*
 * Static helpers shared across a media streaming and player app, grouped by the data they work on.
 * The largest group reads, checks and skips typed binary values in a ByteBuffer: each value starts
 * with a type byte, and the readable bytes run from a caller-given offset up to the buffer's
 * current position, not its limit. Each reader comes in two forms that differ only in the
 * exception they throw (StreamerException or RendererException). Other groups cover six-way cost
 * counting over characters, run penalties and combination counts over byte grids, Android dialogs,
 * keyboard, network and storage, bitmap loading, table and column naming for SugarRecord classes,
 * session-based auth headers and stopping location updates. Two static fields hold shared state:
 * density is filled by dpToPx, and loadingDialog is filled by showLoadingDialog and later read by
 * dismissLoading.
 */
package app.media.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calvivex.app.BackgroundBatchedUpdates.LocationUpdatesBroadcastReceiver;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.google.android.gms.location.LocationServices;

import app.chat.AppConstants;
import app.player.RendererException;
import app.stream.StreamerException;
import app.service.ApiConstants;
import app.service.DismissOnClickListener;
import app.service.SessionManager;
import app.service.SharedDismissListener;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public final class MediaUtils {

    /**
     * Display density, cached by dpToPx on its first call; it stays 0 until then and is never
     * refreshed afterwards.
     */
    public static float density;

    /**
     * @return get directory for recorded video file
     */
    public static File getRecordingDir(Context context) {
        // A directory saved in preferences wins only if it exists and a file can be opened
        // read-write and locked in it. Otherwise the method falls back to a DCIM subfolder on
        // mounted external storage, and returns null when that storage is not mounted.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String dirByPreference = preferences.getString(context.getString(R.string.pref_custom_dir_key),
                null);
        if (dirByPreference != null) {
            File file = new File(dirByPreference);
            if (file.isDirectory()) {
                // A marker file inside the chosen directory is opened in "rw" mode, which creates
                // it if it is absent, so the check proves real write access and not just that the
                // directory exists.
                File check = new File(file, ".larix");
                boolean canWrite = false;
                try {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(check, "rw");
                    FileChannel channel = randomAccessFile.getChannel();
                    // Taking and at once releasing an exclusive channel lock confirms the file is
                    // fully usable. Any exception on the way leaves canWrite false, and the code
                    // drops through to the fallback.
                    channel.lock().release();
                    channel.close();
                    randomAccessFile.close();
                    canWrite = true;
                } catch (Exception ignore) {
                }
                if (canWrite) {
                    return file;
                }
            }
        }
        // The fallback folder is created on demand; the result of mkdirs is not checked, so the
        // returned File may still not exist.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File extDir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "LarixBroadcaster");
            if (!extDir.exists()) {
                extDir.mkdirs();
            }
            return extDir;
        }
        return null;
    }

    /**
     * Parses an ISO-8601 timestamp with Joda's lenient dateTimeParser and renders it as "Today - "
     * plus a 12-hour time with an AM/PM marker, such as "Today - 03:05PM". On other days the
     * prefix is an abbreviated month, a period and the day of the month.
     */
    public static String formatTimestamp(String timestamp) {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
        DateTime dateTime = null;
        try {
            dateTime = formatter.parseDateTime(timestamp);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Both the parsed value and LocalDate.now() are in the default time zone, so "today" means
        // the device's local calendar day.
        boolean isToday = dateTime.toLocalDate().equals(LocalDate.now());
        String text = isToday ? "Today - " : dateTime.toString("MMM. dd - ");
        text += dateTime.toString("hh:mma");
        return text;
    }

    /**
     * Only carriage return, '*' and '>' count here; a plain '\n' does not.
     */
    public static boolean isLineBreakChar(char c) {
        return c == '\r' || c == '*' || c == '>';
    }

    /**
     * True for code points 0x80 to 0xFF inclusive; computeLineBreak charges these characters more
     * in every counter.
     */
    public static boolean isLatin1Supplement(char c) {
        return c >= 0x80 && c <= 0xFF;
    }

    /**
     * The line-break characters plus space, ASCII digits and ASCII uppercase letters; lowercase
     * letters are excluded.
     */
    public static boolean isLineSafe(char c) {
        return isLineBreakChar(c) || c == ' ' ||
                (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Always throws. The message shows the character and its code as exactly four hex digits.
     */
    public static void throwIllegalCharacter(char c) {
        String hex = Integer.toHexString(c);
        String prefix = "0000";
        // Left-pads with zeros, so 'é' (0xE9) gives "e9" and then "00e9". A char's hex form never
        // exceeds four digits, so the substring length never goes negative.
        hex = prefix.substring(0, 4 - hex.length()) + hex;
        throw new IllegalArgumentException("Illegal character: " + c + " (0x" + hex + ')');
    }

    /**
     * Rounds the first six costs up into array1, finds their minimum (starting from the passed
     * ceiling) and marks in samples which indexes hit it. All three arrays need at least six
     * slots. Example: {1.5, 2, 2, 3, 2, 1.25} becomes {2, 2, 2, 3, 2, 2}; the result is 2 and
     * samples is {1, 1, 1, 0, 1, 1}.
     */
    public static int ceilAndCount(float[] array2, int[] array1, int ceiling, byte[] samples) {
        Arrays.fill(samples, (byte) 0);
        for (int i = 0; i < 6; ++i) {
            array1[i] = (int) Math.ceil(array2[i]);
            int value = array1[i];
            // A strictly lower value makes a new minimum, so earlier marks are wiped before this
            // index is marked.
            if (ceiling > value) {
                Arrays.fill(samples, (byte) 0);
                ceiling = value;
            }
            if (ceiling == value) {
                samples[i]++;
            }
        }
        return ceiling;
    }


    /**
     * Keeps six running cost counters, indexed 0 to 5, over the characters from i onward and
     * returns the index judged cheapest. Each character adds a fixed fractional cost to every
     * counter depending on its class. After four or more characters the counters are compared and
     * the method may return early; otherwise the choice is made once the input runs out. When i is
     * already at the end, version is returned unchanged.
     */
    public static int computeLineBreak(CharSequence sequence, int i, int version) {
        if (i >= sequence.length()) {
            return version;
        }
        char c;
        float[] cnt = new float[6];
        // With version 0, counter 0 starts free and the others start at 1 (counter 5 at 1.25). For
        // any other version every counter starts one higher, and the counter named by version is
        // reset to 0. The current index therefore always starts cheapest.
        if (version == 0) {
            cnt[0] = 0;
            cnt[1] = 1.0F;
            cnt[2] = 1.0F;
            cnt[3] = 1.0F;
            cnt[4] = 1.0F;
            cnt[5] = 1.25F;
        } else {
            cnt[0] = 1.0F;
            cnt[1] = 2.0F;
            cnt[2] = 2.0F;
            cnt[3] = 2.0F;
            cnt[4] = 2.0F;
            cnt[5] = 2.25F;
            cnt[version] = 0;
        }

        // eod is the index of the next character to read; eod - i is the number of characters
        // already counted.
        int eod = i + 0;
        while (true) {
            if (eod != sequence.length()) {
                c = sequence.charAt(eod);
                eod++;
            } else {
                break;
            }
            // Digit
            if (isDigit(c)) {
                // Digits add only half a unit, so two digits in a row cost 1 together. Any other
                // character first rounds counter 0 up, which means a lone digit still costs a
                // whole unit.
                cnt[0] += 0.5f;
            } else if (isLatin1Supplement(c)) {
                // Codes 0x80 to 0xFF cost 2 in counter 0, and any other non-digit costs 1, after
                // rounding up.
                cnt[0] = (float) Math.ceil(cnt[0]);
                cnt[0] += 2.0f;
            } else {
                cnt[0] = (float) Math.ceil(cnt[0]);
                cnt[0] += 1.0f;
            }

            // Upper
            boolean isUpper = c == ' ' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');

            // Counter 1 charges two thirds for space, digits and A-Z, four thirds for other
            // characters and eight thirds for 0x80 to 0xFF. Counter 2 below does the same, with
            // a-z in place of A-Z.
            if (isUpper) {
                cnt[1] += 0.6666667f;
            } else if (isLatin1Supplement(c)) {
                cnt[1] += 2.6666667f;
            } else {
                cnt[1] += 1.3333334f;
            }

            // Lower
            boolean isLower = c == ' ' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z');
            if (isLower) {
                cnt[2] += 0.6666667f;
            } else if (isLatin1Supplement(c)) {
                cnt[2] += 2.6666667f;
            } else {
                cnt[2] += 1.3333334f;
            }

            // Counter 3 is cheap only for isLineSafe characters and charges noticeably more than
            // counters 1 and 2 for anything else.
            if (isLineSafe(c)) {
                cnt[3] += 0.6666667f;
            } else if (isLatin1Supplement(c)) {
                cnt[3] += 4.3333335f;
            } else {
                cnt[3] += 3.3333333f;
            }

            // Counter 4 treats the ASCII range 0x20 to 0x5E (space through '^') as cheap.
            boolean isUpperBinary = c >= 0x20 && c <= 0x5E;
            if (isUpperBinary) {
                cnt[4] += 0.75f;
            } else if (isLatin1Supplement(c)) {
                cnt[4] += 4.25f;
            } else {
                cnt[4] += 3.25f;
            }

            // Counter 5 grows by exactly one per character whatever the character is.
            cnt[5] += 1.0f;
            // The lookahead check runs on every character once at least four have been read, so an
            // early return can come after the fourth character or any later one.
            if (eod - i >= 4) {
                int[] inc = new int[6];
                byte[] numChars = new byte[6];
                ceilAndCount(cnt, inc, Integer.MAX_VALUE, numChars);

                int skip = 0;
                for (int j = 0; j < 6; ++j) {
                    skip += numChars[j];
                }
                // Counter 0 wins only if its rounded cost is strictly lower than all five others;
                // a tie does not return 0 here.
                if (inc[0] < inc[5]
                        && inc[0] < inc[1]
                        && inc[0] < inc[2]
                        && inc[0] < inc[3]
                        && inc[0] < inc[4]) {
                    return 0;
                }

                // Returns 5 when counter 5 is cheaper than counter 0, or when none of counters 1
                // to 4 is at the minimum.
                if (inc[5] < inc[0] || (numChars[1] + numChars[2] + numChars[3] + numChars[4]) == 0) {
                    return 5;
                }

                // The checks for 4, 2 and 3 need that counter to be the only one at the minimum
                // (skip == 1).
                if (skip == 1 && numChars[4] > 0) {
                    return 4;
                }

                if (skip == 1 && numChars[2] > 0) {
                    return 2;
                }

                if (skip == 1 && numChars[3] > 0) {
                    return 3;
                }

                // Counter 1 must beat counters 0, 5, 4 and 2 by more than one unit. It then wins
                // outright if it is also below counter 3.
                if (inc[1] + 1 < inc[0] &&
                        inc[1] + 1 < inc[5] &&
                        inc[1] + 1 < inc[4] &&
                        inc[1] + 1 < inc[2]) {
                    if (inc[1] < inc[3]) {
                        return 1;
                    }
                    // On a tie with counter 3, the code scans onward from eod + 1. A line-break
                    // character reached before any non-line-safe character picks 3; otherwise it
                    // falls back to 1.
                    if (inc[1] == inc[3]) {
                        for (int k2 = eod + 1; k2 < sequence.length(); ++k2) {
                            char c2 = sequence.charAt(k2);
                            if (isLineBreakChar(c2)) {
                                return 3;
                            }
                            if (!isLineSafe(c2)) {
                                break;
                            }
                        }
                        return 1;
                    }
                }
            }
        }

        // Reached only when the input ends without an early return; the final ceilings decide.
        int[] inc = new int[6];
        byte[] numChars = new byte[6];
        int ceiling = ceilAndCount(cnt, inc, Integer.MAX_VALUE, numChars);

        int skip = 0;
        for (int j = 0; j < 6; ++j) {
            skip += numChars[j];
        }
        // At the end, counter 0 wins even when it merely ties the minimum. Example, version 0 and
        // "12": counter 0 ends at 1.0, the others round to 3, 3, 3, 3 and 4, so 0 is returned.
        if (inc[0] == ceiling) {
            return 0;
        }
        if (skip == 1 && numChars[5] > 0) {
            return 5;
        }
        if (skip == 1 && numChars[4] > 0) {
            return 4;
        }
        // If none of counters 0, 5, 4, 2 or 3 is the single winner, the result defaults to 1.
        return skip == 1 && numChars[2] > 0 ? 2 :
                skip == 1 && numChars[3] > 0 ? 3 : 1;
    }

    /**
     * Sums a penalty over runs of equal bytes along each row (isHorizontal) or column. Every run
     * of five or more adds 3 plus the length beyond five.
     */
    public static int computePenalty(ByteMatrix matrix, boolean isHorizontal) {
        int numInLine = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int numComplimentaryLines = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int totalPenalty = 0;

        for(int line = 0; line < numInLine; ++line) {
            byte prevColor = -1;
            int lineLength = 0;

            for(int curItem = 0; curItem < numComplimentaryLines; ++curItem) {
                // getArray is indexed [row][column], so horizontal scanning fixes the row and
                // vertical scanning fixes the column.
                byte curColor = isHorizontal ? array[line][curItem] : array[curItem][line];
                if (curColor == prevColor) {
                    ++lineLength;
                } else {
                    // A run is scored when the colour changes. A run of 7, for example, adds 3 + 2
                    // = 5.
                    if (lineLength >= 5) {
                        int penalty = lineLength - 5;
                        totalPenalty += 3 + penalty;
                    }

                    prevColor = curColor;
                    lineLength = 1;
                }
            }

            // The run still open at the end of the line is scored here, since no colour change
            // closes it.
            if (lineLength >= 5) {
                int penalty = lineLength - 5;
                totalPenalty += 3 + penalty;
            }
        }

        return totalPenalty;
    }

    // Calc how many variants can be made from line with length equal to lineSize
    // if blocks have width equal to blockSize and white gap is missing
    public static int countSequences(int[] blockSize, int lineSize, boolean isLeft) {
        // For every block but the last, and for each width from 1 up to that block's width minus
        // one, the code adds the number of ways the remaining width can be split among the
        // remaining blocks. It subtracts splits that break the isLeft rule or give a block more
        // than lineSize. Example: {2, 1} with lineSize 5 and isLeft false counts one split (first
        // block 1) and returns 1.
        int sumBlockSize = MediaUtils.sumArray(blockSize);
        int sz2 = blockSize.length;
        int pos1 = 0;
        int res = 0;
        for (int i = 0; i < sz2 - 1; i++) {
            // pos1 carries one bit per block. Bit i is set when block i starts and cleared by the
            // loop update after its first width, so pos1 == 0 only from the second width on, and
            // only when every earlier block also had its bit cleared.
            pos1 |= 1 << i;
            int currentSize;
            for (currentSize = 1; currentSize < blockSize[i]; currentSize++, pos1 &= ~(1 << i)) {
                int newRemain = sumBlockSize - currentSize;
                int newBlocks = sz2 - i; // Are there another blocks?
                // binomial(newRemain - 1, newBlocks - 2) counts the ways to split newRemain units
                // among newBlocks - 1 blocks of width at least one.
                int currentComb = MediaUtils.binomial(newRemain - 1,
                        newBlocks - 2);
                // With isLeft, once pos1 is zero, the splits counted by binomial(newRemain -
                // newBlocks, newBlocks - 2) are removed, but only when enough width remains for
                // them to exist.
                if (isLeft && pos1 == 0) {
                    if (newRemain - (newBlocks - 1) >= newBlocks - 1) {
                        // Magic, no GAP to right
                        currentComb -=
                                MediaUtils.binomial(newRemain - newBlocks, newBlocks - 2);
                    }
                }

                // Magic, only first or last
                if (sz2 - i - 1 <= 1) {
                    // When at most one block follows, the only oversized split is the one where
                    // that block takes all of newRemain, so at most one is removed.
                    if (newRemain > lineSize) {
                        currentComb -= 1;
                    }
                } else {
                    // Otherwise the code sums the splits where a given later block is wider than
                    // lineSize and multiplies by the number of later blocks, since any of them
                    // could be the oversized one.
                    int tmp = 0;
                    for (int lastSize = newRemain - (newBlocks - 2);
                         lastSize > lineSize; lastSize--) {
                        tmp += MediaUtils.binomial(newRemain - lastSize - 1, newBlocks - 3);
                    }
                    currentComb -= (sz2 - i - 1) * tmp;
                }

                res += currentComb;
            }
            // After the inner loop currentSize equals blockSize[i], so the width still to place
            // shrinks by this block's full width.
            sumBlockSize -= currentSize;
        }
        return res;
    }

    /**
     * Narrows a long to int and throws a RuntimeException instead of wrapping silently when the
     * value lies outside the int range.
     */
    public static int castToInt(long l) {
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            throw new RuntimeException("A cast to int has gone wrong. Please contact the mp4parser discussion group (" + l + ")");
        } else {
            return (int) l;
        }
    }

    /**
     * Computes n choose k by multiplying n down to the larger of k and n - k, dividing by 1, 2, 3
     * and so on along the way. Each partial product of j consecutive integers divides exactly by
     * j!, so every division is exact. Example (5, 2): 5/1 = 5, then 5*4/2 = 10.
     */
    public static int binomial(int n, int k) {
        int minDenom;
        int maxDenom;
        if (n - k > k) {
            minDenom = k;
            maxDenom = n - k;
        } else {
            minDenom = n - k;
            maxDenom = k;
        }
        int val = 1;
        int j = 1;
        // divide as early as possible to keep the product small
        for (int i = n; i > maxDenom; i--) {
            val *= i;
            if (j <= minDenom) {
                val /= j;
                j++;
            }
        }
        // Any divisors not yet used, when the product loop was shorter than the smaller
        // denominator, are applied here.
        while (j <= minDenom) {
            val /= j;
            j++;
        }
        return val;
    }

    /**
     * Writes four bytes big-endian: 0x01020304 at pos gives 01 02 03 04. The caller must leave
     * room for pos + 3.
     */
    public static void writeInt32(byte[] buff, int pos, int val) {
        buff[pos + 3] = (byte)val;
        val >>= 8;
        buff[pos + 2] = (byte)val;
        val >>= 8;
        buff[pos + 1] = (byte)val;
        val >>= 8;
        buff[pos] = (byte)val;
    }

    /**
     * Writes only the low 24 bits big-endian; any higher bits are dropped.
     */
    public static void writeUInt24(byte buff[], int pos, int val) {
        buff[pos] = (byte)(val >> 16);
        buff[pos + 1] = (byte)(val >> 8);
        buff[pos + 2] = (byte)val;
    }

    /**
     * A plain int sum with no overflow check; an empty array gives 0.
     */
    public static int sumArray(int[] array) {
        int sum = 0;
        for (int a: array) {
            sum += a;
        }
        return sum;
    }

    /**
     * Euclidean distance between two points, computed with FloatMath.
     */
    public static float pointDistance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return FloatMath.sqrt(dy * dy + dx * dx);
    }

    /**
     * Writes a string value: type byte 0x02, a 16-bit big-endian length, then the bytes from
     * getBytes() in the default charset. The length field keeps only the low 16 bits of
     * val.length().
     */
    public static void writeStringWithType(ByteBuffer buffer, String val) {
        buffer.put((byte)0x02);
        buffer.put((byte)(val.length() >> 8));
        buffer.put((byte)(val.length() & 0xFF));
        buffer.put(val.getBytes());
    }
    /**
     * Same layout as writeStringWithType but without the type byte, the form used for bare strings
     * such as keys.
     */
    public static void writeString(ByteBuffer buffer, String val) {
        buffer.put((byte)(val.length() >> 8));
        buffer.put((byte)(val.length() & 0xFF));
        buffer.put(val.getBytes());
    }

    /**
     * Byte-for-byte the same output as writeStringWithType.
     */
    public static void writeStringValue(ByteBuffer buffer, String val) {
        buffer.put((byte)0x02);
        buffer.put((byte)(val.length() >> 8));
        buffer.put((byte)(val.length() & 0xFF));
        buffer.put(val.getBytes());
    }

    /**
     * Byte-for-byte the same output as writeString.
     */
    public static void writeKeyName(ByteBuffer buffer, String val) {
        buffer.put((byte)(val.length() >> 8));
        buffer.put((byte)(val.length() & 0xFF));
        buffer.put(val.getBytes());
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. Values beyond the
     * int range follow Java's float-to-int clamping.
     */
    public static int round(float f) {
        return (int)(f + (f >= 0 ? 0.5f : -0.5f));
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Builds the loading dialog with context, sets a number of its fields and applies the loading
     * label to its TextView, making it visible or hiding it when the label is null. It shows
     * dialog.a only if that is not already showing, then keeps the object in loadingDialog for
     * dismissLoading. A BadTokenException, thrown when the window cannot be added, is only
     * printed.
     */
    public static void showLoadingDialog(Context context) {
        try  {
            d.j.a.e_2 dialog = new d.j.a.e_2(context);
            dialog.b(1);
            String label = context.getResources().getString(R.string.please_wait_loading);
            d.j.a.e_2.a_2 progressDialog = dialog.a;
            progressDialog.o = label;
            TextView labelView = progressDialog.m;
            if (labelView != null) {
                if (label != null) {
                    labelView.setText(label);
                    progressDialog.m.setVisibility(View.VISIBLE);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }
            dialog.a.setCancelable(true);
            dialog.a.setOnCancelListener(null);
            dialog.f = 2;
            dialog.b_4 = 0.5F;
            Dialog shownDialog = dialog.a;
            // This guard stops a second show() on a dialog that is already on screen.
            if (shownDialog == null || !shownDialog.isShowing()) {
                dialog.g = false;
                dialog.a.show();
            }
            loadingDialog = dialog;
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The last dialog made by showLoadingDialog. dismissLoading reads it but does not clear it.
     */
    public static d.j.a.e_2 loadingDialog;
    /**
     * Calls a() on the stored dialog only when its dialog.a exists and is showing. The listed
     * runtime exceptions are printed rather than passed on, so a call with nothing to dismiss does
     * nothing.
     */
    public static void dismissLoading() {
        try {
            d.j.a.e_2 dialog = loadingDialog;
            if (dialog != null) {
                Dialog shownDialog = dialog.a;
                if (shownDialog != null && shownDialog.isShowing()) {
                    loadingDialog.a();
                }
            }

        } catch (NullPointerException | WindowManager.BadTokenException| IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows an alert with a single neutral OK button. Any exception, such as one from
     * an invalid context, is printed and swallowed.
     */
    public static void showNoInternetDialog(Context context) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(context.getResources().getString(R.string.no_internet_access));
            alert.setTitle(context.getResources().getString(R.string.NetworkStatusTxt));
            alert.setNeutralButton(context.getResources().getString(R.string.okTxt), new DismissOnClickListener());
            alert.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). The OK button uses
     * the one shared listener instance, and a touch outside the dialog also cancels it.
     */
    public static AlertDialog createMessageDialog(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.okTxt), SharedDismissListener.instance);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Hides the soft keyboard for the focused view's window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // When nothing has focus, a new View created from the activity is used so that the call
        // still receives a view's window token.
        if (focus == null) {
            focus = new View(activity);
        }
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * True if either the Wi-Fi or the mobile network reports connected. Any exception, such as a
     * null NetworkInfo for a type the device lacks, leaves the result false.
     */
    public static boolean isNetworkConnected(ConnectivityManager manager) {
        boolean connected = false;
        try {
            boolean wifiConnected = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            boolean mobileConnected = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            connected = wifiConnected || mobileConnected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * True when no row in [from, to) of column c holds 1. The range is clamped to the grid's rows,
     * and an empty range returns true.
     */
    public static boolean isColumnClear(byte[][] m, int c, int from, int to) {
        int curFrom = Math.max(from, 0);
        int curTo = Math.min(to, m.length);
        for (int i = curFrom; i < curTo; i++) {
            if (m[i][c] == 1) {
                return false;
            }
        }
        return true;
    }
    /**
     * The one-dimensional form of isColumnClear, with the same clamping and the same result on an
     * empty range.
     */
    public static boolean isRangeClear(byte[] r, int from, int to) {
        int curFrom = Math.max(from, 0);
        int curTo = Math.min(to, r.length);
        for (int i = curFrom; i < curTo; i++) {
            if (r[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the flag in default shared preferences; apply() writes in the background, so the call
     * returns before the disk write finishes.
     */
    public static void setLocationUpdatesRequested(Context context, boolean requesting) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("location-updates-requested", requesting)
                .apply();
    }

    public static void showMessageDialog(String message,
                                         Context context) {
        // The dialog is themed through a ContextThemeWrapper and cannot be cancelled by back or
        // outside touches. The OK button has no listener, so pressing it only dismisses the
        // dialog, which is the AlertDialog default.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.okTxt), null);
        builder.create().show();
    }

    /**
     * Multiplies by the cached density and truncates toward zero. With density 2.75, 10 dp gives
     * 27 px.
     */
    public static int dpToPx(float dp, Context context) {
        // Zero means the density has not been read yet; later calls reuse the cached value even if
        // a different context is passed.
        if (density == 0.0f) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density);
    }

    /**
     * Compares the calling thread's Looper with the main Looper; any other thread, including one
     * with no Looper, throws IllegalStateException.
     */
    public static void assertMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /**
     * Hashes the US-ASCII bytes of in, where characters outside ASCII become the charset's
     * replacement byte. It returns 32 lowercase hex characters built by bytesToHex.
     */
    public static String md5(String in) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(in.getBytes("US-ASCII"));
        byte[] raw = digest.digest();
        return MediaUtils.bytesToHex(raw, 0, raw.length);
    }

    /**
     * Builds "Basic " plus the Base64 of "username:password" from the session.
     */
    public static String basicAuthHeader(Context applicationContext) {
        final String credentials = SessionManager.getInstance(applicationContext).getUsername()
                + ":"
                + SessionManager.getInstance(applicationContext).getPassword();
        // Base64.DEFAULT is 0, so the flags come down to NO_WRAP and the header value has no line
        // break in it.
        final String encodedCredentials = Base64.encodeToString(
                credentials.getBytes(),
                Base64.DEFAULT | Base64.NO_WRAP);
        return new StringBuilder("Basic ")
                .append(encodedCredentials)
                .toString();
    }

    /**
     * @param context Application context
     * @return Base API host without trailing slash
     */
    public static String getApiBaseUrl(final Context context) {
        final String host = SessionManager.getInstance(context).getHost();
        return host!=null && !host.isEmpty()
                ? "https://" + host + "/api/mobile"
                : ApiConstants.DEFAULT_BASE_URL;
    }

    /**
     * Lowercase hex, two characters per byte. An offset at or past the end gives "", and len is
     * cut to the bytes available. Example: {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes, int offset, int len) {
        if (offset >= bytes.length) return "";

        if (len > bytes.length - offset) {
            len = bytes.length - offset;
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for(int i = offset; i < offset + len; i++) {
            // For a Byte argument, %02x prints the byte's two's-complement form, so negative bytes
            // come out as two digits such as "ff".
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Reads a string from the app's manifest meta-data. Any failure returns null, including an
     * absent meta-data bundle or a missing key.
     */
    public static String getMetaData(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Moves the bytes from {@code offset} up to the buffer position to the start of the buffer.
     */
    public static void compactBuffer(ByteBuffer buffer, int offset) {
        // Example: offset 3 with position 10 moves the 7 bytes at 3..9 to 0..6 and sets position
        // to 7. When offset is at or past position, everything is discarded and position becomes
        // 0.
        int position = buffer.position();
        if (offset >= position) {
            ((Buffer) buffer).position(0);
            return;
        }
        int remaining = buffer.position() - offset;
        // The copy runs front to back, which is safe because the destination index is never
        // greater than the source index.
        for (int i = 0; i < remaining; i++) {
            buffer.put(i, buffer.get(offset + i));
        }
        ((Buffer) buffer).position(remaining);
    }

    /**
     * Reads a number value: type byte 0x00 followed by an 8-byte double at offset + 1. The double
     * is read in the buffer's byte order, which is big-endian unless it has been changed. Absolute
     * reads leave the position untouched.
     */
    public static double readNumber(final ByteBuffer buffer, final int offset)
            throws StreamerException {
        // Like every reader here, the code treats the bytes from offset up to position() as the
        // data available, so the buffer stays in writing mode while it is parsed.
        final int bufferLength = buffer.position() - offset;
        if (bufferLength < 9) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        if (buffer.get(offset) != 0x00) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer not number[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        return buffer.getDouble(offset + 1);
    }

    /**
     * Identical checks and result to readNumber, except that it throws RendererException.
     */
    public static double readNumberStrict(final ByteBuffer buffer, final int offset)
            throws RendererException {
        final int bufferLength = buffer.position() - offset;
        if (bufferLength < 9) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        if (buffer.get(offset) != 0x00) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer not number[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        return buffer.getDouble(offset + 1);
    }

    /**
     * Returns the byte at offset as 0 to 255. It needs at least one byte before position; the log
     * text reuses the number reader's message.
     */
    public static int readUnsignedByte(final ByteBuffer buffer, final int offset)
            throws StreamerException {
        final int bufferLength = buffer.position() - offset;
        if (bufferLength < 1) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        return buffer.get(offset) & 0xFF;
    }

    /**
     * Same as readUnsignedByte but throws RendererException.
     */
    public static int readUnsignedByteStrict(final ByteBuffer buffer, final int offset)
            throws RendererException {
        final int bufferLength = buffer.position() - offset;
        if (bufferLength < 1) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_number buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        return buffer.get(offset) & 0xFF;
    }

    /**
     * Reads an object key: a 16-bit big-endian length followed by that many bytes, decoded in the
     * default charset. A zero length means the object ends; it returns null if the third byte is
     * 0x09 and throws otherwise.
     */
    public static String readFieldName(final ByteBuffer buffer, final int offset)
            throws StreamerException {
        int bufferLength = buffer.position() - offset;
        if (bufferLength < 3) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_get_field_name buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        if (buffer.get(offset) == 0 && buffer.get(offset + 1) == 0) {
            if (buffer.get(offset + 2) != 0x09) {
                Log.e("RtmpHelper", "object end expected");
                throw new StreamerException();
            }
            return null;
        }
        // Example: 00 03 'f' 'o' 'o' gives length 3, which needs 5 bytes available, and returns
        // "foo".
        int stringLength = ((buffer.get(offset) & 0xff) << 8) | (buffer.get(offset + 1) & 0xff);
        if (2 + stringLength > bufferLength) {
            throw new StreamerException();
        }
        // Reads from the buffer's backing array at absolute indexes, so the buffer must be
        // array-backed; array() throws for buffers that are not.
        return new String(buffer.array(), offset + 2, stringLength);
    }

    /**
     * The RendererException form of readFieldName. It also checks the length against the data
     * available and logs when that fails.
     */
    public static String readFieldNameStrict(final ByteBuffer buffer, final int offset)
            throws RendererException {
        if (buffer.position() - offset < 3) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_get_field_name buffer too small[")
                    .append(buffer.position() - offset)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        // A zero length returns null here without checking that the third byte is 0x09.
        if (buffer.get(offset) == 0 && buffer.get(offset + 1) == 0) {
            buffer.get(offset + 3);
            return null;
        }
        int stringLength = ((buffer.get(offset) & 0xff) * 256) + (buffer.get(offset + 1) & 0xff);
        if (buffer.position() - offset < 2 + stringLength) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_get_field_name buffer too small[")
                    .append(buffer.position() - offset)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        return new String(buffer.array(), offset + 2, stringLength);
    }

    /**
     * Returns the number of bytes the value at offset takes up, including its type byte, or -1
     * when it is malformed, truncated, unknown or too deep. It throws only when no byte at all is
     * available. Example object {x: number}: 03, 00 01 'x', the 9 number bytes, 00 00 09, which is
     * 16 bytes in all.
     */
    public static int skipField(final ByteBuffer buffer, final int offset, final int counter, Integer keyCounter)
            throws StreamerException {
        // counter is the nesting depth and stops the recursion after ten levels. keyCounter caps
        // how many keys are counted along this path.
        if (counter > 10) { return -1; }
        if (keyCounter > 100000) { return -1; }
        int bufferLength = buffer.position() - offset;
        if (bufferLength < 1) {
            Log.e("RtmpHelper", "rtmp_skip_field_internal buffer too small["
                    + bufferLength + "]");
            throw new StreamerException();
        }
        byte dataType = buffer.get(offset);
        int position = offset + 1;
        int remaining = bufferLength - 1;
        int shift;
        // The type byte picks the layout, and the case comments name each type. Scalars return
        // their size at once; objects and arrays fall through to the key/value loop below.
        switch (dataType) {
            case 0x00: // number
                if (remaining < 8) { return -1; }
                // A number is 1 type byte plus 8 data bytes.
                return 9;
            case 0x01: // bool
                if (remaining < 1) { return -1; }
                return 2;
            case 0x02: // string
                if (remaining < 2) { return -1; }
                // A string takes 2 length bytes plus its data: for "ab", strLen is 4, and with the
                // type byte the result is 5.
                int strLen = ((buffer.get(position) & 0xff) * 256)
                        + (buffer.get(position + 1) & 0xff) + 2;
                if (strLen > remaining) { return -1; }
                return strLen + 1;
            case 0x03: // object
                // shift counts bytes already used: just the type byte for an object.
                shift = 1;
                break;
            case 0x08: // array
                if (remaining < 4) { return -1; }
                int arrayLength = ((buffer.get(position) & 0xff) * 16777216) +
                        ((buffer.get(position + 1) & 0xff) * 65536) +
                        ((buffer.get(position + 2) & 0xff) * 256) +
                        (buffer.get(position + 3) & 0xff);
                // The 4-byte count is only checked against the 10000 cap. The entries are then
                // read as key/value pairs up to the end marker, the same as for an object, and
                // shift starts at 5 for the type byte and the count.
                if (arrayLength > 10000) { return -1; }
                position += 4;
                remaining -= 4;
                shift = 5;
                break;
            case 0x0A: // rtmp arrays
                if (remaining < 4) { return -1; }
                int itemCount = ((buffer.get(position) & 0xff) * 16777216) +
                        ((buffer.get(position + 1) & 0xff) * 65536) +
                        ((buffer.get(position + 2) & 0xff) * 256) +
                        (buffer.get(position + 3) & 0xff);
                if (itemCount > 10000) { return -1; }
                // A 0x0A array is a plain run of itemCount values with no keys and no end marker.
                // Each item is sized by a recursive call, and any failure makes the whole call
                // return -1.
                int itemPosition = position + 4;
                shift = 5;
                Integer itemCounter = keyCounter;
                for (int i = 0; i < itemCount; i++) {
                    int arrayItemShift = MediaUtils.skipField(buffer, itemPosition, counter + 1, itemCounter);
                    if (arrayItemShift <= 0) { return -1; }
                    itemPosition += arrayItemShift;
                    shift += arrayItemShift;
                    itemCounter++;
                }
                return shift;
            // Any other type byte is unknown here and gives -1 rather than an exception.
            default:
                return -1;
        }
        // object and array: key/value pairs up to the object end marker
        while (remaining > 0) {
            // Each pass reads either the three-byte end marker 00 00 09 or a key followed by its
            // value. Running out of bytes before the marker returns -1.
            if (keyCounter > 100000) { return -1; }
            if (remaining < 3) { return -1; }
            // An empty key length opens the end marker, and the full three bytes are added to
            // shift.
            if (buffer.get(position) == 0 && buffer.get(position + 1) == 0) {
                if (0x09 != buffer.get(position + 2)) {
                    return -1;
                }
                return shift + 3;
            }
            // keyLength includes its two length bytes. The value that follows is sized by a
            // recursive call, one level deeper, and carries the updated key count.
            int keyLength = ((buffer.get(position) & 0xff) * 256)
                    + (buffer.get(position + 1) & 0xff) + 2;
            if (keyLength > remaining) { return -1; }
            keyCounter++;
            position += keyLength;
            shift += keyLength;
            remaining -= keyLength;
            int keyItemsShift = MediaUtils.skipField(buffer, position, counter + 1, keyCounter);
            if (keyItemsShift <= 0) {
                return -1;
            }
            position += keyItemsShift;
            shift += keyItemsShift;
            remaining -= keyItemsShift;
        }
        return -1;
    }

    /**
     * Reads a typed string: type byte 0x02, a 16-bit big-endian length, then the bytes. For 02 00
     * 03 'a' 'b' 'c', 6 bytes must be available and "abc" is returned.
     */
    public static String readString(final ByteBuffer buffer, final int offset) throws StreamerException {
        int remains = buffer.position() - offset;
        if (remains < 3) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_string buffer too small[")
                    .append(remains)
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        if (buffer.get(offset) != 0x02) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_string buffer not string[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
        int length = ((buffer.get(offset + 1) & 0xFF) << 8) | (buffer.get(offset + 2) & 0xFF);
        if (3 + length > remains) {
            throw new StreamerException();
        }
        return new String(buffer.array(), offset + 3, length);
    }

    /**
     * Big-endian 24-bit read at an absolute index, giving 0 to 16777215; the position does not
     * move. getUInt24 gives the same result.
     */
    public static int readUInt24(final ByteBuffer buffer, final int position) {
        final int b1 = (buffer.get(position) & 0xFF) << 16;
        final int b2 = (buffer.get(position + 1) & 0xFF) << 8;
        final int b3 = (buffer.get(position + 2) & 0xFF);
        return b1 | b2 | b3; // ReadUint24
    }

    public static int getUInt24(final ByteBuffer buffer, final int position) {
        final int b1 = (buffer.get(position) & 0xFF) << 16;
        final int b2 = (buffer.get(position + 1) & 0xFF) << 8;
        final int b3 = (buffer.get(position + 2) & 0xFF);
        return b1 | b2 | b3;
    }

    /**
     * Big-endian 32-bit read at an absolute index. A first byte of 0x80 or more gives a negative
     * int. getInt32 gives the same result.
     */
    public static int readInt32(final ByteBuffer buffer, final int position) {
        final int b1 = (buffer.get(position) & 0xFF) << 24;
        final int b2 = (buffer.get(position + 1) & 0xFF) << 16;
        final int b3 = (buffer.get(position + 2) & 0xFF) << 8;
        final int b4 = (buffer.get(position + 3) & 0xFF);
        return b1 | b2 | b3 | b4; // ReadUint32
    }

    public static int getInt32(final ByteBuffer buffer, final int position) {
        final int b1 = (buffer.get(position) & 0xFF) << 24;
        final int b2 = (buffer.get(position + 1) & 0xFF) << 16;
        final int b3 = (buffer.get(position + 2) & 0xFF) << 8;
        final int b4 = (buffer.get(position + 3) & 0xFF);
        return b1 | b2 | b3 | b4;
    }

    /**
     * Reads a 4-byte big-endian count at offset and returns -1 for counts above 10000.
     */
    public static int readArrayLength(final ByteBuffer buffer, final int offset)
            throws RendererException {
        final int remains = buffer.position() - offset;
        if (remains < 4) {
            Log.e("RtmpHelper", "rtmp_read_array_len buffer too small["
                    + remains + "]");
            throw new RendererException();
        }
        final int int32 = ((buffer.get(offset) & 0xFF ) * 16777216) +
                ((buffer.get(offset + 1) & 0xFF) * 65536) +
                ((buffer.get(offset + 2) & 0xFF) * 256) +
                (buffer.get(offset + 3) & 0xFF);
        if (int32 > 10000) { return -1; }
        return int32;
    }

    /**
     * Reads a boolean: type byte 0x01, then one byte where any nonzero value means true.
     */
    public static boolean readBoolean(final ByteBuffer buffer, final int offset)
            throws RendererException {
        final int bufferLength = buffer.position() - offset;
        if (bufferLength < 2) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_bool buffer too small[")
                    .append(bufferLength)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        if (buffer.get(offset) != 0x01) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_bool buffer not bool[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        return buffer.get(offset + 1) != 0;
    }

    /**
     * The RendererException form of readString, with the same layout and length check.
     */
    public static String readStringValueStrict(final ByteBuffer buffer, final int position)
            throws RendererException {
        final int remains = buffer.position() - position;
        if (remains < 3) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_string buffer too small[")
                    .append(remains)
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        if (buffer.get(position) != 0x02) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_string buffer not string[")
                    .append(buffer.get(position))
                    .append("]")
                    .toString());
            throw new RendererException();
        }
        final int stringLength = ((buffer.get(position + 1) & 0xFF) << 8) | (buffer.get(position + 2) & 0xFF);
        if (3 + stringLength > remains) {
            throw new RendererException();
        }
        return new String(buffer.array(), position + 3, stringLength);
    }

    /**
     * Checks that the byte at position is 0x05 and throws StreamerException otherwise. Only the
     * byte is checked; it is not read past.
     */
    public static void checkNullValue(final ByteBuffer buffer, final int position)
            throws StreamerException {
        if (buffer.get(position) != 0x05) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_null buffer not null[")
                    .append(buffer.get(position))
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
    }

    /**
     * Same check as checkNullValue but throws RendererException.
     */
    public static void checkNullValueStrict(final ByteBuffer buffer, final int position)
            throws RendererException {
        if (buffer.get(position) != 0x05) {
            Log.e("RtmpHelper", new StringBuilder("rtmp_read_string buffer not null[")
                    .append(buffer.get(position))
                    .append("]")
                    .toString());
            throw new RendererException();
        }
    }

    /**
     * Checks for the object type byte 0x03 at offset and throws StreamerException otherwise.
     */
    public static void checkObjectMarker(ByteBuffer buffer, int offset)
            throws StreamerException {
        if (buffer.get(offset) != 0x03) {
            Log.e("RtmpHelper", new StringBuilder("object not foubd[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new StreamerException();
        }
    }

    /**
     * Same check as checkObjectMarker but throws RendererException.
     */
    public static void checkObjectStart(ByteBuffer buffer, int offset)
            throws RendererException {
        if (buffer.get(offset) != 0x03) {
            Log.e("RtmpHelper", new StringBuilder("object not foubd[")
                    .append(buffer.get(offset))
                    .append("]")
                    .toString());
            throw new RendererException();
        }
    }

    /**
     * Follows the same rules and returns the same sizes as skipField, throwing RendererException
     * when no byte is available. Nested values recurse into this Strict form.
     */
    public static int skipFieldStrict(final ByteBuffer buffer, final int offset, final int counter, Integer keyCounter)
            throws RendererException {
        if (counter > 10) { return -1; }
        if (keyCounter > 100000) { return -1; }
        int remaining = buffer.position() - offset;
        if (remaining < 1) {
            Log.e("RtmpHelper", "rtmp_skip_field_internal buffer too small["
                    + remaining + "]");
            throw new RendererException();
        }
        byte dataType = buffer.get(offset);
        int position = offset + 1;
        int shift;
        remaining -= 1;
        switch (dataType) {
            case 0x00: // number
                if (remaining < 8) { return -1; }
                return 9;
            case 0x01: // bool
                if (remaining < 1) { return -1; }
                return 2;
            case 0x02: // string
                if (remaining < 2) { return -1; }
                int stringLength = ((buffer.get(position) & 0xff) * 256)
                        + (buffer.get(position + 1) & 0xff) + 2;
                if (stringLength > remaining) { return -1; }
                return stringLength + 1;
            case 0x03: // object
                shift = 1;
                break;
            case 0x08: // array
                if (remaining < 4) { return -1; }
                final int arrayLength = ((buffer.get(position) & 0xFF) * 16777216)
                        + ((buffer.get(position + 1) & 0xFF) * 65536)
                        + ((buffer.get(position + 2) & 0xFF) * 256)
                        + (buffer.get(position + 3) & 0xFF);
                if (arrayLength > 10000) { return -1; }
                position += 4;
                remaining -= 4;
                shift = 5;
                break;
            case 0x0A: // rtmp arrays
                if (remaining < 4) { return -1; }
                final int itemCount = ((buffer.get(position) & 0xFF) * 16777216)
                        + ((buffer.get(position + 1) & 0xFF) * 65536)
                        + ((buffer.get(position + 2) & 0xFF) * 256)
                        + (buffer.get(position + 3) & 0xFF);
                if (itemCount > 10000) { return -1; }
                int itemPosition = position + 4;
                shift = 5;
                Integer itemCounter = keyCounter;
                for (int i = 0; i < itemCount; i++) {
                    int arrayItemShift = MediaUtils.skipFieldStrict(buffer,
                            itemPosition, counter + 1, itemCounter);
                    if (arrayItemShift <= 0) { return -1; }
                    itemPosition += arrayItemShift;
                    shift += arrayItemShift;
                    itemCounter++;
                }
                return shift;
            default:
                return -1;
        }
        // object and array: key/value pairs up to the object end marker
        while (remaining > 0) {
            if (keyCounter > 100000) { return -1; }
            if (remaining < 3) { return -1; }
            if (buffer.get(position) == 0 && buffer.get(position + 1) == 0) {
                if (0x09 != buffer.get(position + 2)) { return -1; }
                return shift + 3;
            }
            final int keyLength = ((buffer.get(position) & 0xFF) * 256)
                    + (buffer.get(position + 1) & 0xFF) + 2;
            if (keyLength > remaining) { return -1; }
            keyCounter++;
            position += keyLength; shift += keyLength; remaining -= keyLength;
            final int keyItemsShift = MediaUtils.skipFieldStrict(buffer,
                    position, counter + 1, keyCounter);
            if (keyItemsShift <= 0) {
                return -1;
            }
            position += keyItemsShift;
            shift += keyItemsShift;
            remaining -= keyItemsShift;
        }
        return -1;
    }

    /**
     * Advances the buffer position past {@code bytes} if the buffer continues with them.
     */
    public static boolean skipIfMatches(ByteBuffer buffer, byte[] bytes) {
        // Unlike the readers above, this works between position and limit, so it expects a buffer
        // ready for reading. It returns false when fewer bytes remain than the pattern holds.
        if (buffer.limit() - buffer.position() < bytes.length) {
            return false;
        }
        boolean matches = true;
        for (int i = 0; i < bytes.length; i++) {
            if (buffer.get(buffer.position() + i) != bytes[i]) {
                matches = false;
                break;
            }
        }
        if (matches) {
            ((Buffer) buffer).position(buffer.position() + bytes.length);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the file is missing or any exception occurs; otherwise it returns whatever
     * decodeSampledBitmap produces.
     */
    public static Bitmap loadBitmapIfExists(String path) {
        try {
            File mediaFile = new File(path);
            if (mediaFile.exists()) {
                return decodeSampledBitmap(path);
            }
        } catch (Exception ignore) {}
        return null;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * The differences are squared in int arithmetic before the square root is taken as a double.
     */
    public static float pixelDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * Distance between the first two pointers of the event; the event must report at least two
     * pointers.
     */
    public static float getPinchSpan(MotionEvent event) {
        float xSpan = event.getX(0) - event.getX(1);
        float ySpan = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(xSpan * xSpan + ySpan * ySpan);
    }

    /**
     * Searches from position up to limit for the pattern. A partial match that runs into the limit
     * is reported at its start offset, so a pattern prefix sitting at the very end counts as
     * found. With an empty pattern the result is position, or -1 if nothing remains to read.
     */
    public static int indexOfBytes(ByteBuffer buffer, byte[] bytes) {
        for(int offset = buffer.position(); offset < buffer.limit(); offset++) {
                int count = 0;
                for (; count < bytes.length; count++) {
                    if (offset + count >= buffer.limit()) {
                        return offset;
                    }
                    if (buffer.get(offset + count) != bytes[count]) {
                        break;
                 }
                }
                if (count >= bytes.length) {
                    return offset;
                }
        }
        return -1;
    }

    /**
     * Maps a field's Java type to a SQL column type. SugarRecord subclasses map to INTEGER like
     * whole numbers, and date types map to INTEGER NULL.
     */
    public static String getColumnType(Class<?> type) {
        if (type.equals(Boolean.class) || type.equals(boolean.class)
                || type.equals(Integer.class) || type.equals(int.class)
                || type.equals(Long.class) || type.equals(long.class)
                || (!type.isPrimitive() && SugarRecord.class.isAssignableFrom(type))) {
            return "INTEGER";
        }
        if (type.equals(Date.class) || type.equals(java.sql.Date.class) || type.equals(Calendar.class)) {
            return "INTEGER NULL";
        }
        // "[B" is the JVM name of byte[], which maps to BLOB.
        if (type.getName().equals("[B")) {
            return "BLOB";
        }
        if (type.equals(Double.class) || type.equals(double.class)
                || type.equals(Float.class) || type.equals(float.class)) {
            return "FLOAT";
        }
        if (type.equals(String.class) || type.equals(char.class) || type.equals(BigDecimal.class)) {
            return "TEXT";
        }
        // Types not listed above get an empty string.
        return "";
    }

    public static String getTableName(Class<?> oClass)  {
        String first_part = oClass.getSimpleName();
        if (oClass.isAnnotationPresent(Table.class)) {
            Table table = oClass.getAnnotation(Table.class);
            if (!"".equals(table.name())) {
                return table.name();
            }
        }
        return toSnakeCase(first_part);
    }

    public static String getColumnName(Field field) {
        String first_part = field.getName();
        if (field.isAnnotationPresent(Column.class)) {
            Column column = field.getAnnotation(Column.class);
            return column.name();
        }
        return toSnakeCase(first_part);
    }

    /**
     * Produces upper snake case: "userId" gives "USER_ID" and "HTTPServer" gives "HTTP_SERVER". A
     * value equal to "_id" in any case returns "_id" in lowercase.
     */
    public static String toSnakeCase(String string) {
        if (string.equalsIgnoreCase("_id")) { return "_id"; }
        StringBuilder output = new StringBuilder();
        char[] charArray = string.toCharArray();
        char prevChar, nextChar;
        for (int i = 0; i < charArray.length; i++) {
            prevChar = (i > 0 ? charArray[i - 1] : (char) 0);
            char curChar = charArray[i];
            nextChar = (i < charArray.length - 1 ? charArray[i + 1] : (char) 0);
            // The first character and every lowercase letter or digit are uppercased. Characters
            // that are neither letters nor digits, after the first position, are dropped, so "a_b"
            // gives "AB".
            if (i == 0 || Character.isLowerCase(curChar) || Character.isDigit(curChar)) {
                output.append(Character.toUpperCase(curChar));
            } else if (Character.isUpperCase(curChar)) {
                // An uppercase letter gets an underscore before it when the character before is a
                // lowercase letter, or a letter or digit followed by lowercase. That keeps
                // acronyms together and splits them only before the next word.
                if (Character.isLetterOrDigit(prevChar) && (Character.isLowerCase(prevChar) || (nextChar > 0 && Character.isLowerCase(nextChar)))) {
                    output.append('_');
                }
                output.append(curChar);
            }
        }
        return output.toString();
    }

    /**
     * Converts milliseconds to whole seconds with Java integer division, which truncates toward
     * zero, and then adds a fixed offset in seconds.
     */
    public static long toMacTimestamp(Date date) {
        return (date.getTime() / 1000) + 2082844800;
    }

    /**
     * Saves the bitmap as a PNG named fileName + ".png" in the shared Pictures folder. Failures to
     * open or close the stream come back to the caller as IOException.
     */
    public static void saveBitmapToGallery(Bitmap originBitmap, String fileName,
                                           Context context) throws IOException {
        OutputStream fos;
        // From Android Q on, the image is inserted through MediaStore with a relative path. A null
        // Uri from insert makes requireNonNull throw NullPointerException.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString();
            File image = new File(imagesDir, fileName + ".png");
            fos = new FileOutputStream(image);
        }
        // PNG is lossless, so the quality value 90 has no effect on the output.
        originBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        Objects.requireNonNull(fos).close();
    }

    /**
     * Decodes in two passes so that a large image is not loaded at full size. Any exception is
     * printed, and then null is returned.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        Bitmap bitmap = null;
        int sampleSize = 1;
        int maxSize = 1024;
        BitmapFactory.Options options;

        File photo = new File(path);

        options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options; no pixels are loaded.
        options.inJustDecodeBounds = true;
        try {
            FileInputStream stream = new FileInputStream(photo);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // The sample size is 2 raised to the rounded number of halvings needed to bring the
            // longer side to 1024. For 4000x3000 that is 4, which gives 1000x750. Rounding can
            // leave the result above 1024: 2500 gives a factor of 2 and 1250.
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                sampleSize *= Math.pow(2, (int) Math.round(Math.log(maxSize
                        / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            options = new BitmapFactory.Options();
            // A fresh Options object is used so that the bounds-only flag from the first pass is
            // not carried over.
            options.inSampleSize = sampleSize;
            stream = new FileInputStream(photo);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // the map tabs' listeners

    /**
     * Stops the background batched location updates that MainActivity.requestBackgroundLocation
     * asked Play services for (through AppConstants.apiClient, null until then), as
     * ForegroundService.onDestroy does.
     */
    public static void stopLocationUpdates() {
        // AppConstants.apiClient must already be set, since its context is read first.
        Context context = AppConstants.apiClient.getContext();
        // The removal's PendingIntent is built from the same receiver class, action and request
        // code 0. PendingIntents match on these intent fields, not on the object itself.
        Intent updates = new Intent(context, LocationUpdatesBroadcastReceiver.class).setAction(MainActivity.PROCESS_UPDATES);
        LocationServices.FusedLocationApi.removeLocationUpdates(AppConstants.apiClient, PendingIntent.getBroadcast(context, 0,
                updates, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // The stored flag is cleared right after the removal request is sent, without waiting for
        // a result.
        setLocationUpdatesRequested(context, false);
    }
}
