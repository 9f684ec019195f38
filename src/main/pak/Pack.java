import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's resource pack.
 *
 * Usage: java Pack.java <srcdir> <outdir>
 *
 * Reads <srcdir>/pak.list, one entry per line: "<pak name> <source path relative to srcdir>".
 * Line order is file number. Writes <outdir>/pack/<i> for entry i and the index
 * <outdir>/pack/resource0.pak (s16 0, s16 count, then per entry: writeUTF name, s64 0, s32 size).
 *
 * Text entries (.txt, .pnc, and scripts, which have no extension) are stored as FE FF + UTF-16BE,
 * every line ending in CR LF (the last line too); their sources are UTF-8. Other entries are
 * copied as they are. Every stored byte is (original + 8) mod 256.
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1], "pack");
        Files.createDirectories(out);

        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve("pak.list"), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                // Fields are split at whitespace, so neither name nor path may contain spaces;
                // fields past the second are ignored.
                entries.add(line.trim().split("\\s+"));
            }
        }

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(index);
        idx.writeShort(0);
        // Written as 16 bits, so only the low 16 bits of a larger count are kept.
        idx.writeShort(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String name = entries.get(i)[0];
            byte[] data = Files.readAllBytes(src.resolve(entries.get(i)[1]));
            // A name without '.' counts as a script and is converted to text too.
            if (name.endsWith(".txt") || name.endsWith(".pnc") || !name.contains(".")) {
                data = toText(data);
            }
            for (int k = 0; k < data.length; k++) {
                // Byte addition wraps, e.g. 0xFA is stored as 0x02.
                data[k] = (byte) (data[k] + 8);
            }
            Files.write(out.resolve(String.valueOf(i)), data);
            // writeUTF throws for a name longer than 65535 bytes in modified UTF-8.
            idx.writeUTF(name);
            idx.writeLong(0);
            // The size of the stored bytes, after text conversion and shift, not of the source
            // file.
            idx.writeInt(data.length);
        }
        idx.flush();
        Files.write(out.resolve("resource0.pak"), index.toByteArray());
        System.out.println("Pack: " + entries.size() + " entries -> " + out);
    }

    /** UTF-8 text with LF (or CR LF) line ends -> FE FF + UTF-16BE with CR LF after every line. */
    private static byte[] toText(byte[] utf8) {
        String text = new String(utf8, StandardCharsets.UTF_8);
        // A UTF-8 byte order mark decodes to U+FEFF and is dropped, so only the FE FF written
        // below heads the entry.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // CR LF is folded first so the LF to CR LF step below cannot give CR CR LF.
        text = text.replace("\r\n", "\n");
        // Empty text stays empty and is stored as FE FF alone; otherwise the last line gets its
        // line end.
        if (!text.isEmpty() && !text.endsWith("\n")) {
            text += "\n";
        }
        byte[] body = text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_16BE);
        byte[] result = new byte[body.length + 2];
        result[0] = (byte) 0xFE;
        result[1] = (byte) 0xFF;
        System.arraycopy(body, 0, result, 2, body.length);
        return result;
    }
}
