/*
 * A growable byte buffer whose arr may be longer than its content, with length marking how many
 * leading bytes count. Appends grow arr through ensure, while reset and copy only rewind length
 * and leave old bytes in place. indexOf and the line-copy helpers search the content for a UTF-8
 * key and append the rest of that line to another buffer.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: arr holds the bytes, the first length of them are the content.
 */
public final class ByteArray {
    public byte[] arr;
    public int length;

    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        // A capacity of zero or less still gets a one-byte array.
        arr = new byte[Math.max(capacity, 1)];
    }

    public ByteArray(String text) {
        arr = text.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public ByteArray(byte[] data, int offset, int len) {
        // The slice is copied, so the buffer never shares the caller's array.
        arr = Arrays.copyOfRange(data, offset, offset + len);
        length = len;
    }

    public int length() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void reset() {
        length = 0;
    }

    private void ensure(int extra) {
        if (length + extra > arr.length) {
            // Grows to the larger of double the capacity and the size needed. For example, with
            // arr 64, length 60 and extra 100, the new size is 160.
            arr = Arrays.copyOf(arr, Math.max(arr.length * 2, length + extra));
        }
    }

    public ByteArray append(byte[] data, int offset, int len) {
        ensure(len);
        System.arraycopy(data, offset, arr, length, len);
        length += len;
        return this;
    }

    public ByteArray append(byte[] data) {
        return append(data, 0, data.length);
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, 0, other.length);
    }

    public ByteArray append(String text) {
        // String.valueOf turns a null text into the bytes of "null" instead of throwing.
        return append(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray append(char c) {
        return append(String.valueOf(c));
    }

    public ByteArray append(long value) {
        return append(Long.toString(value));
    }

    public ByteArray appendByte(int b) {
        ensure(1);
        arr[length++] = (byte) b;
        return this;
    }

    public void copy(byte[] data) {
        // Bytes past the new length stay in arr but no longer count as content.
        length = 0;
        append(data);
    }

    public void copy(ByteArray other) {
        length = 0;
        append(other);
    }

    public byte[] getBytes() {
        // Only the content is returned, trimmed to length, as a new array.
        return Arrays.copyOf(arr, length);
    }

    public int indexOf(String key, int from) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = Math.max(from, 0); i <= length - k.length; i++) {
            for (int j = 0; j < k.length; j++) {
                if (arr[i + j] != k[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Appends to out the line that starts with key, key included, up to the '\r' (at most max bytes). */
    public void getStrUptoSlashR(ByteArray key, ByteArray out, int max) {
        copyLine(indexOf(key.toString(), 0), out, max);
    }

    /** Appends to out the text after key up to the '\r' (at most max bytes); nothing when key is absent. */
    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int i = indexOf(key, 0);
        // The value starts right after the key's bytes. In "Via: x\r" with key "Via: ", the copy
        // starts at "x".
        copyLine(i < 0 ? -1 : i + key.getBytes(StandardCharsets.UTF_8).length, out, max);
    }

    private void copyLine(int start, ByteArray out, int max) {
        if (start < 0) return;
        int end = start;
        while (end < length && arr[end] != '\r' && arr[end] != '\n' && end - start < max) end++;
        out.append(arr, start, end - start);
    }

    @Override
    public String toString() {
        return new String(arr, 0, length, StandardCharsets.UTF_8);
    }
}
