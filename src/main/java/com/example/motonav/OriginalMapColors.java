/*
 * Reduces an ARGB image to 16 colours. Pixels are counted in a histogram of 15-bit keys, 5 bits
 * per channel, and a box over all used keys is split by median cut until there are 16 boxes or
 * none can split. Each box becomes an RGB565 palette entry from its weighted mean, and a
 * key-to-index table then maps every pixel. Cancellation is checked every 16,384 pixels and before
 * each split, by throwing CancellationException.
 */
package com.example.motonav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Median-cut quantization of an image into a 16-color RGB565 palette. */
public final class OriginalMapColors {
    public static final class Result {
        public final byte[] indices;
        public final int[] palette;

        Result(byte[] indices, int[] palette) {
            this.indices = indices;
            this.palette = palette;
        }
    }

    private static final class Box {
        Integer[] keys;
        int axis, range, total;

        /**
         * The channel with the widest spread becomes the split axis; a single-colour box keeps
         * range 0 and axis 0. total is its pixel count.
         */
        Box(Integer[] keys, int[] histogram) {
            this.keys = keys;
            for (int axis = 0; axis < 3; axis++) {
                int min = 31, max = 0;
                for (int key : keys) {
                    int value = component(key, axis);
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
                if (max - min > range) {
                    range = max - min;
                    this.axis = axis;
                }
            }
            for (int key : keys) total += histogram[key];
        }

        double score() {
            // Wider, more populous boxes split first; single-key boxes score -1, so they are
            // picked only when nothing else can split, which ends the loop.
            return keys.length > 1 ? range * Math.sqrt(total) : -1;
        }
    }

    private static void cancelled(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean())
            throw new CancellationException();
    }

    private static int key(int argb) {
        // Keeps the top five bits of red, green and blue, with red in the high bits.
        return (((argb >>> 19) & 31) << 10) | (((argb >>> 11) & 31) << 5) | ((argb >>> 3) & 31);
    }

    private static int component(int key, int axis) {
        return (key >>> (10 - axis * 5)) & 31;
    }

    public static Result quantize(int[] argb, BooleanSupplier cancelled) {
        if (argb.length == 0) throw new IllegalArgumentException("Empty SDK image");
        int[] histogram = new int[32_768];
        for (int i = 0; i < argb.length; i++) {
            if ((i & 0x3fff) == 0) cancelled(cancelled);
            histogram[key(argb[i])]++;
        }
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < histogram.length; i++) if (histogram[i] != 0) colors.add(i);
        ArrayList<Box> boxes = new ArrayList<>();
        boxes.add(new Box(colors.toArray(new Integer[0]), histogram));
        while (boxes.size() < 16) {
            cancelled(cancelled);
            Box box = boxes.stream().max(Comparator.comparingDouble(Box::score)).get();
            if (box.keys.length < 2) break;
            final int axis = box.axis;
            Arrays.sort(box.keys, Comparator.comparingInt(key -> component(key, axis)));
            // Adds weights in axis order until half the box is covered; split stays between 1 and
            // length - 1, so both halves are non-empty. With weights 5, 1, 1, 1 the first key
            // reaches 4 and split is 1.
            int count = 0, split = 1;
            for (int i = 0; i < box.keys.length - 1; i++) {
                count += histogram[box.keys[i]];
                split = i + 1;
                if (count >= box.total / 2) break;
            }
            boxes.remove(box);
            boxes.add(new Box(Arrays.copyOfRange(box.keys, 0, split), histogram));
            boxes.add(new Box(Arrays.copyOfRange(box.keys, split, box.keys.length), histogram));
        }
        int[] palette = new int[16];
        byte[] quantized = new byte[32_768];
        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            long red = 0, green = 0, blue = 0;
            for (int key : box.keys) {
                long weight = histogram[key];
                red += component(key, 0) * weight;
                green += component(key, 1) * weight;
                blue += component(key, 2) * weight;
                quantized[key] = (byte) i;
            }
            int r = (int) ((red + box.total / 2) / box.total);
            int g = (int) ((green + box.total / 2) / box.total);
            int b = (int) ((blue + box.total / 2) / box.total);
            // Green widens from 5 to 6 bits by repeating its top bit: 31 becomes 63 and 16 becomes
            // 33.
            palette[i] = (r << 11) | ((g << 1 | g >>> 4) << 5) | b;
        }
        // Unused slots repeat the first colour; no pixel index points at them.
        for (int i = boxes.size(); i < 16; i++) palette[i] = palette[0];
        byte[] indices = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            if ((i & 0x3fff) == 0) cancelled(cancelled);
            indices[i] = quantized[key(argb[i])];
        }
        cancelled(cancelled);
        return new Result(indices, palette);
    }
}
