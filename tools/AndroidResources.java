/*
 * Build tool (run by exec-maven-plugin in generate-sources as a single-file source program).
 *
 * 1. Unzips the classes.jar of each AAR that dependency:copy-dependencies put in target/aar/<scope>
 *    into target/classes (target/test-classes for test-scope AARs) and copies its res/.
 * 2. Writes a public.xml from the committed R classes: committed type T is pinned at aapt type T+1
 *    (Debian's aapt always gives type 1 to attr) with the same entry number.
 * 3. Links src/main/res, the AAR res and stubs/res with Debian's aapt into target/resources.ap_.
 * 4. Rewrites the linked table and compiled XML: package 0x7f -> 0x44, types rotated back (committed
 *    types 1..8, attr after them), and appends a library chunk mapping 0x44 to the package itself.
 * 5. Remaps the R classes aapt wrote for the other packages into target/generated-sources/r, and
 *    fails if aapt's ids for the committed names differ from the committed R classes.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * Package byte of every committed id; remap turns aapt's 0x7f into it, and main rejects a
     * committed id whose top byte differs.
     */
    static final int PKG = 0x44;
    /**
     * Only the length is used: newType puts attr after these types, at type TYPES.length + 1,
     * which is 9.
     */
    static final String[] TYPES = {"anim", "color", "drawable", "id", "layout", "string", "style", "xml"};
    static final String APP_PACKAGE = "com.jalnelix.android.wdb.webview";
    /**
     * R sources whose ids are pinned into public.xml; their maps are merged with putAll, so a
     * type/name repeated in a later file overwrites an earlier one.
     */
    static final String[] COMMITTED_R = {
            "src/main/java/com/jalnelix/android/wdb/webview/R.java",
            "src/main/java/com/qualator/lib/webview/R.java",
            "src/main/java/com/qualator/lib/wdjsbridge/R.java",
            "src/main/java/com/yl/lib/privacy_proxy/R.java"};
    /**
     * Matches one int field, hex or decimal; int[] styleable arrays don't match because of the
     * brackets after int.
     */
    static final Pattern FIELD = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    /**
     * Matches a class opening; in an R file the nested classes name the resource types, which
     * readR uses as the key prefix.
     */
    static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");

    /**
     * Expects args[0] as the project base directory and args[1] as the framework resources for
     * aapt -I; the steps must run in order, since step 1's res dirs and step 2's public.xml feed
     * the link and step 5 reads the R files the link wrote.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path work = target.resolve("aapt");
        // Clearing the work directory drops res and R files left by AARs from an earlier run that
        // are no longer dependencies.
        deleteTree(work);
        Files.createDirectories(work);

        // 1. AARs
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path aarRoot = target.resolve("aar");
        List<Path> aars;
        try (Stream<Path> s = Files.walk(aarRoot)) {
            // Sorting makes the unpack order, and so which copy wins for a repeated name, the same
            // on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Set<String> seen = new HashSet<>();
        for (Path aar : aars) {
            // Only the first path with a given AAR file name is used; the same AAR copied under
            // another scope directory is skipped.
            if (!seen.add(aar.getFileName().toString())) continue;
            // AARs under a directory named test put their classes into test-classes and contribute
            // no res and no package.
            boolean test = aar.getParent().getFileName().toString().equals("test");
            Path classes = target.resolve(test ? "test-classes" : "classes");
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Each AAR gets its own directory, so its res/ can be passed to aapt as a separate -S
            // root.
            Path res = work.resolve("aar").resolve(name);
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar")) {
                        unzip(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package="..." attribute of the AAR manifest names the package
                        // aapt should also write an R class for.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // A non-blank R.txt means the AAR declares resources; only then is its
                        // package listed for --extra-packages.
                        hasR = !read(zip.getInputStream(e)).isBlank();
                    } else if (n.startsWith("res/") && !test) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        if (n.startsWith("res/values")) {
                            String text = read(zip.getInputStream(e));
                            // Debian's aapt misreads comments inside <attr>: drop them
                            text = text.replaceAll("(?s)<!--.*?-->", "");
                            // Rewrites the short <id name="x"/> declaration into the <item
                            // type="id" name="x"/> form.
                            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            Files.write(out, text.getBytes(StandardCharsets.UTF_8));
                        } else {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
            if (test) continue;
            // An AAR without res/ adds no -S root but can still add its package.
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
            if (hasR && pkg != null) packages.add(pkg);
        }

        // 2. public.xml from the committed R classes
        Map<String, Integer> committed = new TreeMap<>();
        // The TreeMap keeps keys sorted, so public.xml comes out in the same order on every run.
        for (String file : COMMITTED_R) committed.putAll(readR(read(base.resolve(file))));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : committed.entrySet()) {
            String[] tn = e.getKey().split("/");
            int id = e.getValue();
            if ((id >>> 24) != PKG) throw new IllegalStateException("not package 0x44: " + e.getKey());
            // Keeps the entry number and raises the type by one inside 0x7f: committed 0x44030005
            // becomes 0x7f040005, which newType later turns from type 4 back to 3.
            int aaptId = 0x7f000000 | ((((id >> 16) & 0xff) + 1) << 16) | (id & 0xffff);
            // Defines each id as well as pinning it, so the id exists even where no layout
            // declares it with @+id.
            if (tn[0].equals("id")) pub.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], tn[1], aaptId));
        }
        pub.append("</resources>\n");
        Path publicRes = work.resolve("public/res/values");
        Files.createDirectories(publicRes);
        Files.write(publicRes.resolve("public.xml"), pub.toString().getBytes(StandardCharsets.UTF_8));

        // 3. link
        Path apk = target.resolve("resources.ap_");
        Path rawR = work.resolve("r");
        Files.createDirectories(rawR);
        // -f overwrites earlier output and -m writes each R.java under its package directory in
        // -J; with several -S roots aapt takes the first match left to right, so src/main/res wins
        // over public, stubs and AAR res, and --auto-add-overlay lets the later roots add names
        // the first lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", frameworkRes, "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", work.resolve("public/res").toString()));
        Path stubRes = base.resolve("stubs/res");
        if (Files.isDirectory(stubRes)) cmd.addAll(List.of("-S", stubRes.toString()));
        for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        cmd.addAll(List.of("-F", apk.toString(), "-J", rawR.toString()));
        // Packages from tools/extra-packages.txt join the AAR packages, so aapt writes R classes
        // for them too.
        String extra = readExtraPackages(base);
        if (!extra.isEmpty()) packages.addAll(Arrays.asList(extra.split(":")));
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log; a non-zero exit stops main before the
        // apk is touched.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 4. rewrite the apk
        rewriteApk(apk);

        // 5. R classes
        Path outR = target.resolve("generated-sources/r");
        deleteTree(outR);
        List<Path> rFiles;
        try (Stream<Path> s = Files.walk(rawR)) {
            rFiles = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList());
        }
        // Only 0x7f literals match, including those inside styleable arrays, so framework ids stay
        // as written.
        Pattern hex = Pattern.compile("0x7f([0-9a-fA-F]{6})");
        for (Path f : rFiles) {
            String text = read(f);
            Matcher m = hex.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // The replacement is plain hex with no $ or backslash, so appendReplacement takes
                // it literally.
                m.appendReplacement(sb, String.format("0x%08x", remap(0x7f000000 | Integer.parseInt(m.group(1), 16))));
            }
            m.appendTail(sb);
            Path rel = rawR.relativize(f);
            // The app package's R class is committed under src/main/java, so aapt's copy is only
            // checked, never written.
            if (rel.getParent().toString().replace(File.separatorChar, '.').equals(APP_PACKAGE)) {
                Map<String, Integer> linked = readR(sb.toString());
                // Every committed name must come out of aapt with the same id; a missing name
                // gives null and fails too, while names aapt adds beyond the committed ones are
                // not checked.
                for (Map.Entry<String, Integer> e : committed.entrySet()) {
                    Integer v = linked.get(e.getKey());
                    if (!e.getValue().equals(v)) {
                        throw new IllegalStateException("aapt id of " + e.getKey() + " is " + v
                                + ", committed " + String.format("0x%08x", e.getValue()));
                    }
                }
                continue;
            }
            // Other packages' R classes keep aapt's package-directory layout under
            // generated-sources/r.
            Path out = outR.resolve(rel);
            Files.createDirectories(out.getParent());
            Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Packages made by aapt beside the AARs' ones (one per line in tools/extra-packages.txt). */
    static String readExtraPackages(Path base) throws IOException {
        Path f = base.resolve("tools/extra-packages.txt");
        if (!Files.exists(f)) return "";
        // Lines are trimmed and blank ones dropped; the result is colon-joined like
        // --extra-packages, and main splits it again.
        return Files.readAllLines(f).stream().map(String::trim).filter(l -> !l.isEmpty())
                .collect(Collectors.joining(":"));
    }

    /**
     * Scans class openings and int fields in one pass: each class name becomes the type for the
     * fields after it, giving keys like drawable/icon; fields before any nested class key under
     * the outer class name.
     */
    static Map<String, Integer> readR(String text) {
        Map<String, Integer> result = new HashMap<>();
        Matcher m = Pattern.compile(CLASS.pattern() + "|" + FIELD.pattern()).matcher(text);
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else {
                String v = m.group(3);
                // Hex goes through Long and is then cast, so an id with the top bit set wraps to a
                // negative int instead of throwing.
                int value = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
                result.put(type + "/" + m.group(2), value);
            }
        }
        return result;
    }

    /** aapt id -> committed id space. */
    static int remap(int id) {
        // Ids of other packages, such as framework 0x01 ids, come back unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        // For example 0x7f040005 becomes 0x44030005, and the attr id 0x7f010002 becomes
        // 0x44090002.
        return (PKG << 24) | (newType(t) << 16) | (id & 0xffff);
    }

    /**
     * A permutation: type 1 (attr) goes to 9, types 2 to 9 move down to 1 to 8, and 10 and above
     * stay, so no two types collide.
     */
    static int newType(int t) {
        if (t == 1) return TYPES.length + 1;
        if (t <= TYPES.length + 1) return t - 1;
        return t;
    }

    static void rewriteApk(Path apk) throws IOException {
        // A LinkedHashMap keeps entries in their original zip order for the rewrite.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The original compression method of each entry, so stored entries stay stored.
        Map<String, Integer> methods = new HashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(e)) {
                    entries.put(e.getName(), in.readAllBytes());
                }
                methods.put(e.getName(), e.getMethod());
            }
        }
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String n = e.getKey();
            if (n.equals("resources.arsc")) {
                e.setValue(rewriteTable(e.getValue()));
            } else if (n.endsWith(".xml") && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                byte[] b = e.getValue();
                // Only binary XML, whose first chunk type is 0x0003, is rewritten, in place
                // through a buffer over the same array; plain-text XML is left as is.
                if (b.length > 8 && le(b).getShort(0) == 0x0003) rewriteXml(le(b), 0, b.length);
            }
        }
        // The apk is overwritten at the same path only after every entry is in memory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                // A STORED entry needs size, compressed size and CRC set before putNextEntry, or
                // ZipOutputStream throws; the other entries are deflated by default.
                if (methods.get(e.getKey()) == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(e.getValue().length);
                    ze.setCompressedSize(e.getValue().length);
                    ze.setCrc(crc.getValue());
                }
                out.putNextEntry(ze);
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    /**
     * All chunk fields are little-endian; the buffer wraps the array, so writes through it change
     * the array itself.
     */
    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Only data of types 0x01, 0x02, 0x07 and 0x08 (reference, attribute and their dynamic forms)
     * holds a resource id; ints, colors and string indexes are left alone even when they look like
     * 0x7f ids.
     */
    static void remapValue(ByteBuffer b, int at) {
        // Res_value: size u16, res0 u8, dataType u8, data u32
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(at + 4, remap(b.getInt(at + 4)));
        }
    }

    /**
     * For fields that are a bare resource id with no type byte: style parents, map names and XML
     * resource map slots.
     */
    static void remapRef(ByteBuffer b, int at) {
        b.putInt(at, remap(b.getInt(at)));
    }

    /**
     * Renames the 0x7f package to 0x44 in place while walking the chunks after the table header,
     * then copies the table into a larger array with a library chunk added inside that package.
     */
    static byte[] rewriteTable(byte[] data) {
        ByteBuffer b = le(data);
        int tableHeader = b.getShort(2) & 0xffff;
        int pos = tableHeader;
        int pkgStart = -1, pkgSize = 0;
        String pkgName = null;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0200) {
                // Only the 0x7f package is rewritten; other chunks are stepped over by their size.
                if (b.getInt(pos + 8) == 0x7f) {
                    pkgStart = pos;
                    pkgSize = size;
                    pkgName = rewritePackage(b, pos);
                }
            }
            pos += size;
        }
        if (pkgStart < 0) throw new IllegalStateException("no 0x7f package");
        // library chunk: maps package 0x44 to the package itself
        int libSize = 12 + 4 + 256;
        ByteBuffer lib = ByteBuffer.allocate(libSize).order(ByteOrder.LITTLE_ENDIAN);
        lib.putShort((short) 0x0203).putShort((short) 12).putInt(libSize).putInt(1).putInt(PKG);
        // The name is padded with NULs to 128 chars; rewritePackage reads at most 128, so it
        // always fits.
        for (int i = 0; i < 128; i++) lib.putChar(i < pkgName.length() ? pkgName.charAt(i) : '\0');
        // Inserting at the package's end makes the library chunk the package's last child, which
        // is why both the package size and the table size at offset 4 grow by libSize.
        int insertAt = pkgStart + pkgSize;
        byte[] out = new byte[data.length + libSize];
        System.arraycopy(data, 0, out, 0, insertAt);
        System.arraycopy(lib.array(), 0, out, insertAt, libSize);
        System.arraycopy(data, insertAt, out, insertAt + libSize, data.length - insertAt);
        ByteBuffer o = le(out);
        o.putInt(4, out.length);
        o.putInt(pkgStart + 4, pkgSize + libSize);
        return out;
    }

    /**
     * Sets the id to 0x44, reads the name, reorders the type string offsets, then renumbers the
     * type byte of each type spec (0x0202) and type (0x0201) chunk with newType, remapping ids
     * inside type chunks; returns the name for the library chunk.
     */
    static String rewritePackage(ByteBuffer b, int start) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        int size = b.getInt(start + 4);
        b.putInt(start + 8, PKG);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            char c = b.getChar(start + 12 + i * 2);
            if (c == 0) break;
            name.append(c);
        }
        // The typeStrings offset sits after the id and the 256-byte name and counts from the
        // package start.
        int typeStrings = b.getInt(start + 12 + 256);
        permuteTypeStrings(b, start + typeStrings);
        int pos = start + headerSize;
        // Other child chunks, such as the string pools, are skipped by their size.
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            if (type == 0x0202) {
                b.put(pos + 8, (byte) newType(b.get(pos + 8) & 0xff));
            } else if (type == 0x0201) {
                b.put(pos + 8, (byte) newType(b.get(pos + 8) & 0xff));
                rewriteType(b, pos);
            }
            pos += chunkSize;
        }
        return name.toString();
    }

    /** The type string at index i names type i+1: move "attr" (first) after the committed types. */
    static void permuteTypeStrings(ByteBuffer b, int pool) {
        // Only the offset table moves and the string data stays: with nine types, index 0 (attr)
        // goes to index 8 and index 1 to index 0; the pool needs at least TYPES.length + 1 strings
        // so every newType index stays inside the table.
        int headerSize = b.getShort(pool + 2) & 0xffff;
        int count = b.getInt(pool + 8);
        int[] offsets = new int[count];
        // All offsets are copied first, since the writes below overwrite slots not yet read.
        for (int i = 0; i < count; i++) offsets[i] = b.getInt(pool + headerSize + i * 4);
        for (int t = 1; t <= count; t++) {
            b.putInt(pool + headerSize + (newType(t) - 1) * 4, offsets[t - 1]);
        }
    }

    /**
     * Remaps the ids in each entry's value or, for a complex entry, in its parent, map names and
     * map values.
     */
    static void rewriteType(ByteBuffer b, int start) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        int flags = b.get(start + 9) & 0xff;
        int entryCount = b.getInt(start + 12);
        int entriesStart = b.getInt(start + 16);
        // Flag 0x01 marks a sparse chunk of (index, offset/4) u16 pairs; otherwise each u32 slot
        // is an offset, and -1 means no entry.
        boolean sparse = (flags & 0x01) != 0;
        for (int i = 0; i < entryCount; i++) {
            int offset;
            if (sparse) {
                // The second u16 holds the offset divided by 4, so 3 means byte 12 past
                // entriesStart.
                offset = (b.getShort(start + headerSize + i * 4 + 2) & 0xffff) * 4;
            } else {
                offset = b.getInt(start + headerSize + i * 4);
                if (offset == -1) continue;
            }
            int e = start + entriesStart + offset;
            int entrySize = b.getShort(e) & 0xffff;
            int entryFlags = b.getShort(e + 2) & 0xffff;
            // A complex entry is a map entry: parent id at +8, map count at +12, then that many
            // 12-byte maps (a name id and an 8-byte Res_value) starting after the entry header.
            if ((entryFlags & 0x0001) != 0) {
                remapRef(b, e + 8); // parent
                int count = b.getInt(e + 12);
                int m = e + entrySize;
                for (int k = 0; k < count; k++, m += 12) {
                    remapRef(b, m);
                    remapValue(b, m + 4);
                }
            } else {
                // A simple entry's Res_value follows right after the entry header.
                remapValue(b, e + entrySize);
            }
        }
    }

    /**
     * Walks the chunks after the XML header: the resource map (0x0180) is a list of attribute ids,
     * a start element (0x0102) carries typed attribute values and CDATA (0x0104) one typed value;
     * other chunks are skipped by size.
     */
    static void rewriteXml(ByteBuffer b, int start, int end) {
        int pos = start + (b.getShort(start + 2) & 0xffff);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + headerSize; i < pos + size; i += 4) remapRef(b, i);
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // The attribute extension holds ns and name u32s, then attributeStart,
                // attributeSize and attributeCount u16s at +8, +10 and +12; each attribute's
                // Res_value sits 12 bytes in, after its ns, name and raw value.
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) remapValue(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                // The CDATA extension holds a 4-byte string index, then the Res_value.
                remapValue(b, pos + headerSize + 4);
            }
            pos += size;
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Copies only .class entries of the nested jar into dir, overwriting, so a class found in two
     * AARs ends as the later one's copy in sorted order.
     */
    static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads the zip stream only to the end of the current entry.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse path order deletes files and subdirectories before the directory holding them; a
     * missing directory is a no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
