// Packs app folders into a prepkg package (libapps.so): java tools/AppPacker.java <appsDir> <outFile>

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppPacker {

    /**
     * Skin folders are named width x height in decimal, one to five digits each, such as
     * "480x800"; matches() requires the whole name to fit.
     */
    private static final Pattern SKIN_NAME = Pattern.compile("(\\d{1,5})x(\\d{1,5})");

    /**
     * Bytes per table row: three ints (the path's pool index, the file's offset and its length)
     * plus one zero byte, 4 + 4 + 4 + 1 = 13.
     */
    private static final int ENTRY_SIZE = 13;

    record Entry(String path, Path file, long length) {
    }

    record Skin(short width, short height, List<Entry> entries) {
    }

    record App(String name, List<Skin> skins) {
    }

    /**
     * Only directories directly under appsDir become apps, in name order; plain files there are
     * skipped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/AppPacker.java <appsDir> <outFile>");
            System.exit(2);
        }
        Path appsDir = Path.of(args[0]);
        List<App> apps = new ArrayList<>();
        for (Path appDir : sortedChildren(appsDir)) {
            if (Files.isDirectory(appDir)) {
                apps.add(new App(appDir.getFileName().toString(), readSkins(appDir)));
            }
        }
        write(apps, new File(args[1]));
    }

    // Sized skins if every direct child is a folder named <W>x<H>; otherwise the folder is one 0x0 skin.
    static List<Skin> readSkins(Path appDir) throws IOException {
        List<Path> children = sortedChildren(appDir);
        // An empty folder starts with sized false, so it becomes one 0x0 skin with no entries.
        boolean sized = !children.isEmpty();
        for (Path child : children) {
            // One non-matching child, such as a file "readme.txt" beside "480x800", makes the
            // whole folder one 0x0 skin whose paths then begin with "480x800/".
            sized &= Files.isDirectory(child) && skinSize(child) != null;
        }
        List<Skin> skins = new ArrayList<>();
        if (!sized) {
            skins.add(new Skin((short) 0, (short) 0, readEntries(appDir)));
            return skins;
        }
        for (Path child : children) {
            short[] size = skinSize(child);
            skins.add(new Skin(size[0], size[1], readEntries(child)));
        }
        // Sorted numerically, so "1080x1920" ends up after "720x1280" even though name order put
        // it first.
        skins.sort(Comparator.comparingInt((Skin s) -> s.width()).thenComparingInt(s -> s.height()));
        return skins;
    }

    static short[] skinSize(Path dir) {
        Matcher m = SKIN_NAME.matcher(dir.getFileName().toString());
        if (!m.matches()) {
            return null;
        }
        int w = Integer.parseInt(m.group(1));
        int h = Integer.parseInt(m.group(2));
        // A size above 32767 gives null, which makes readSkins treat the folder as unsized.
        return w <= Short.MAX_VALUE && h <= Short.MAX_VALUE ? new short[] {(short) w, (short) h} : null;
    }

    static List<Entry> readEntries(Path skinDir) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(skinDir)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Paths are relative to the skin folder and use '/' on every platform, such as
                // "img/a.png".
                String rel = skinDir.relativize(p).toString().replace(File.separatorChar, '/');
                entries.add(new Entry(rel, p, Files.size(p)));
            }
        }
        // Sorting by path makes the packed order independent of the order Files.walk returns.
        entries.sort(Comparator.comparing(Entry::path));
        return entries;
    }

    static List<Path> sortedChildren(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList());
        }
    }

    static void write(List<App> apps, File outFile) throws IOException {
        // Layout: app index at 0; per skin its file bytes then its table; constant pool; 16-byte tail.
        Map<String, Integer> pool = new LinkedHashMap<>();
        // The first pass only computes offsets. It starts after the 4-byte app count, and each app
        // adds its name length, name bytes, skin count and 12 bytes per skin. For one app "ab"
        // with one skin that is 4 + 4 + 2 + 4 + 12 = 26, so the first file's bytes start at 26.
        long pos = 4;
        for (App app : apps) {
            pos += 4 + app.name().getBytes(StandardCharsets.UTF_8).length + 4 + 12L * app.skins().size();
        }
        // Identity keys keep two equal records in different skins, with the same path, file and
        // length, apart, so each keeps its own offset and table.
        Map<Skin, long[]> tables = new IdentityHashMap<>();
        Map<Entry, Long> offsets = new IdentityHashMap<>();
        for (App app : apps) {
            for (Skin skin : app.skins()) {
                for (Entry e : skin.entries()) {
                    // A path gets the next pool index the first time it appears; the same path in
                    // a later skin reuses that index.
                    pool.putIfAbsent(e.path(), pool.size());
                    offsets.put(e, pos);
                    pos += e.length();
                }
                long tableStart = pos;
                pos += (long) ENTRY_SIZE * skin.entries().size();
                // Each skin's table is its start and end offset, and the two differ by 13 times
                // its entry count.
                tables.put(skin, new long[] {tableStart, pos});
            }
        }
        long indexOffset = pos;
        // Every offset is later written as an int, and all of them are below indexOffset, so
        // checking this one value covers them all.
        if (indexOffset > Integer.MAX_VALUE) {
            throw new IOException("Package too large: offsets must fit in an int");
        }
        outFile.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)))) {
            out.writeInt(apps.size());
            for (App app : apps) {
                byte[] name = app.name().getBytes(StandardCharsets.UTF_8);
                out.writeInt(name.length);
                out.write(name);
                out.writeInt(app.skins().size());
                for (Skin skin : app.skins()) {
                    out.writeShort(skin.width());
                    out.writeShort(skin.height());
                    out.writeInt((int) tables.get(skin)[0]);
                    out.writeInt((int) tables.get(skin)[1]);
                }
            }
            for (App app : apps) {
                for (Skin skin : app.skins()) {
                    for (Entry e : skin.entries()) {
                        try (InputStream in = Files.newInputStream(e.file())) {
                            // The file's bytes must match the size read in the first pass, or
                            // every offset computed after it would be off.
                            if (in.transferTo(out) != e.length()) {
                                throw new IOException("File changed while packing: " + e.file());
                            }
                        }
                    }
                    for (Entry e : skin.entries()) {
                        out.writeInt(pool.get(e.path()));
                        out.writeInt((int) (long) offsets.get(e));
                        out.writeInt((int) e.length());
                        out.writeByte(0);
                    }
                }
            }
            // out.size() is the count of bytes written so far; this confirms the first pass placed
            // the constant pool where it now starts.
            if (out.size() != indexOffset) {
                throw new IOException("Layout mismatch: " + out.size() + " != " + indexOffset);
            }
            // The constant pool is two fixed shorts, then the count, then each path as a
            // length-prefixed UTF-8 string. LinkedHashMap keeps insertion order, so each path's
            // position equals its index.
            out.writeShort(0xABBA);
            out.writeShort(0xBABE);
            out.writeInt(pool.size());
            for (String path : pool.keySet()) {
                byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            // The 16-byte tail is the pool's offset as a long followed by a zero long.
            out.writeLong(indexOffset);
            out.writeLong(0L);
        }
    }
}
