/*
 * Opens a resource package file, checks its header, index and name table, and builds a map from
 * normalized resource paths to offset, length and name-length records. The file stays open
 * afterwards, so resource and icon can read bytes on demand until close. The constructor then
 * reads the manifest resource, either as JSON or as a compiled binary of length-prefixed strings,
 * to fill packageName and iconPath. It closes the file itself on any error.
 */
package com.cyvevel.rtos.bridge;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Validating reader for the Glyphix CR binary package. */
final class GlyphixPackage implements Closeable {
    final String packageName;
    final String iconPath;
    /**
     * Each value is {offset, length, nameLength} as read from the index.
     */
    private final Map<String, long[]> entries = new HashMap<>();
    private final RandomAccessFile file;

    GlyphixPackage(File source) throws Exception {
        file = new RandomAccessFile(source, "r");
        try {
            var size = file.length();
            // Accepts files from 32 bytes, so the header fits, up to 32 MiB.
            if (size < 32 || size > 32L * 1024 * 1024) throw new IOException("Invalid package size");
            var header = new byte[32];
            file.readFully(header);
            var headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (headerBuffer.getInt() != 0x00005243) throw new IOException("Expected Glyphix CR package");
            int count = headerBuffer.getInt();
            // The checks use longs, so count * 16 cannot overflow; for example, count 100 needs at
            // least 32 + 1600 = 1632 bytes.
            if (count < 1 || count > 16_384 || 32L + count * 16L > size)
                throw new IOException("Invalid resource count");
            var rawIndex = new byte[Math.multiplyExact(count, 16)];
            file.readFully(rawIndex);
            var index = ByteBuffer.wrap(rawIndex).order(ByteOrder.LITTLE_ENDIAN);
            var records = new long[count][3];
            // Resource names follow the index directly, in index order, and namesEnd adds up their
            // lengths to find where the name table ends.
            long namesEnd = 32L + rawIndex.length;
            for (int i = 0; i < count; i++) {
                index.getInt(); // unused field
                var offset = Integer.toUnsignedLong(index.getInt());
                var length = Integer.toUnsignedLong(index.getInt());
                int nameLength = index.getInt();
                // Comparing length with size - offset avoids an overflowing offset + length sum,
                // and checking offset <= size first keeps the subtraction non-negative.
                if (nameLength < 1 || nameLength > 1024 || offset > size || length > size - offset)
                    throw new IOException("Invalid resource range");
                namesEnd += nameLength;
                if (namesEnd > size) throw new IOException("Truncated resource names");
                records[i] = new long[]{offset, length, nameLength};
            }
            for (var record : records) {
                // For example, two records with name lengths 10 and 14 give namesEnd = 32 + 32 +
                // 24 = 88, so every resource must start at offset 88 or later.
                if (record[0] < namesEnd) throw new IOException("Resource overlaps index");
                var rawName = new byte[(int) record[2]];
                // There is no seek here because the file pointer still sits just past the index,
                // so names are read back to back in record order.
                file.readFully(rawName);
                String path = normalize(utf8(rawName));
                // Duplicates are detected after normalization, so "/a.png" and "a.png" collide.
                if (entries.put(path, record) != null) throw new IOException("Duplicate resource");
            }
            byte[] rawManifest = resource("manifest.json", 64 * 1024);
            // A leading '{' selects the JSON manifest; anything else is parsed as the compiled
            // form.
            if (rawManifest.length > 0 && rawManifest[0] == '{') {
                var manifest = new JSONObject(utf8(rawManifest));
                packageName = manifest.getString("package");
                iconPath = normalize(manifest.getString("icon"));
            } else {
                var buffer = ByteBuffer.wrap(rawManifest).order(ByteOrder.LITTLE_ENDIAN);
                // The 18 bytes cover the 16 bytes before the first string plus that string's
                // 2-byte length.
                if (buffer.remaining() < 18 || buffer.getInt() != 0x0168B5AE)
                    throw new IOException("Unsupported compiled manifest version");
                // Strings begin at offset 16; bytes 4 to 15 are not read.
                buffer.position(16);
                packageName = string(buffer);
                // two strings before the icon path are skipped
                string(buffer);
                string(buffer);
                iconPath = normalize(string(buffer));
            }
            // The name needs at least two dot-separated segments of letters, digits or
            // underscores: "com.example" passes and "example" fails.
            if (!packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+") || packageName.length() > 150)
                throw new IOException("Invalid package name");
        } catch (Exception exception) {
            // Closing here matters because a throwing constructor returns no object whose close
            // could be called.
            file.close();
            throw exception;
        }
    }

    private static String string(ByteBuffer buffer) throws Exception {
        if (buffer.remaining() < 2) throw new EOFException("Truncated manifest");
        // Each string is a little-endian unsigned 16-bit length followed by that many UTF-8 bytes,
        // from 1 to 4096 of them.
        int length = Short.toUnsignedInt(buffer.getShort());
        if (length < 1 || length > 4096 || length > buffer.remaining())
            throw new IOException("Invalid manifest string");
        var bytes = new byte[length];
        buffer.get(bytes);
        return utf8(bytes);
    }

    private static String utf8(byte[] bytes) throws CharacterCodingException {
        // REPORT makes malformed bytes raise CharacterCodingException instead of being replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    private static String normalize(String value) throws IOException {
        // Only one leading slash is stripped, so "//a" keeps an empty first segment and is
        // rejected.
        if (value.startsWith("/")) value = value.substring(1);
        // The -1 limit keeps trailing empty parts, so "res/" and "a//b" fail just like "." and
        // ".." segments, while "/res/icon.png" becomes "res/icon.png".
        if (value.isEmpty() || value.contains("\\") || value.indexOf('\0') >= 0 || value.contains(":")
                || Arrays.stream(value.split("/", -1)).anyMatch(part ->
                part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IOException("Invalid resource path");
        }
        return value;
    }

    byte[] resource(String path, int maxBytes) throws IOException {
        long[] record = entries.get(path);
        // Empty resources count as missing, and maxBytes caps the allocation, for example 64 KiB
        // for the manifest.
        if (record == null || record[1] == 0 || record[1] > maxBytes)
            throw new IOException("Missing or oversized resource: " + path);
        var data = new byte[(int) record[1]];
        // Seeking first makes each read independent of where earlier reads left the file pointer.
        file.seek(record[0]);
        file.readFully(data);
        return data;
    }

    byte[] icon() throws IOException {
        // Icons may be up to 4 MiB.
        return resource(iconPath, 4 * 1024 * 1024);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
