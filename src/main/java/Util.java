import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Slot pools, int-array queues, random numbers, integer trigonometry and array streaming.
 */
final class Util {
    /** Shared random source. */
    private static final Random RANDOM = new Random();

    /** Sine of 0..90 degrees, x 256. */
    private static final int[] SINES = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100,
        104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171,
        175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224,
        226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252,
        253, 254, 254, 255, 255, 255, 256, 256, 256, 256};

    private Util() {
    }

    /**
     * Gives the first free entry (-1979) the type; returns its index, or -1 if the pool is full.
     */
    static int allocSlot(final int[] types, final int type) {
        // The lowest free index is always taken first.
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == -1979) {
                types[i] = type;
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks every entry free.
     */
    static void clearSlots(final int[] types) {
        for (int i = types.length - 1; i >= 0; --i) {
            types[i] = -1979;
        }
    }

    /**
     * Random number from 0 to n - 1.
     */
    static int random(final int n) {
        // The mask clears the sign bit so the remainder is never negative. n of zero or below
        // gives 0.
        return n > 0 ? (RANDOM.nextInt() & 0x7fffffff) % n : 0;
    }

    /**
     * Sine of any angle in degrees, x 256.
     */
    static int sin(final long degrees) {
        // The second modulo moves negative angles into 0..359. For example, -30 becomes 330, which
        // gives -SINES[30] = -128.
        final int angle = (int) (((degrees % 360L) + 360L) % 360L);
        if (angle <= 90) {
            return SINES[angle];
        }
        if (angle <= 180) {
            return SINES[180 - angle];
        }
        if (angle <= 270) {
            return -SINES[angle - 180];
        }
        return -SINES[360 - angle];
    }

    /**
     * Cosine of any angle in degrees, x 256.
     */
    static int cos(final long degrees) {
        // For example, cos 0 = sin 90 = 256.
        return sin(degrees + 90L);
    }

    /**
     * The queue's i-th entry (-1979 if there is none).
     */
    static int queuePeek(final int[] queue, final int i) {
        // An index past the end gives -1979; a negative index throws.
        return i < queue.length ? queue[i] : -1979;
    }

    /**
     * Appends a value at the first free entry; false if the queue is full.
     */
    static boolean queueAdd(final int[] queue, final int value) {
        // Together with queueRemove, this keeps entries packed at the front, so the first free
        // entry follows the last value.
        return allocSlot(queue, value) >= 0;
    }

    /**
     * Removes the first entry equal to value and closes the gap.
     */
    static void queueRemove(final int[] queue, final int value) {
        for (int i = 0; i < queue.length; ++i) {
            if (queue[i] == value) {
                // Later entries move one place left and the last place is freed. Only the first
                // match is removed.
                for (int j = i + 1; j < queue.length; ++j) {
                    queue[j - 1] = queue[j];
                }
                queue[queue.length - 1] = -1979;
                return;
            }
        }
    }

    /**
     * Writes every element.
     */
    static void writeArray(final int[] array, final DataOutputStream dataOutputStream) throws IOException {
        // No length is written, so the reader needs an array of the same length. Each element
        // takes 4 bytes.
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeInt(array[i]);
        }
    }

    /**
     * Reads every element into the existing array.
     */
    static void readArray(final int[] array, final DataInputStream dataInputStream) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            array[i] = dataInputStream.readInt();
        }
    }
}
