/*
 * Steps run in a fixed order and share only folders under target. AAR jars go into classes, and
 * AAR resources go into numbered folders that aapt then reads along with the app's own. The test
 * properties name the resources.ap_ that aapt wrote. A nonzero aapt exit throws, so neither the
 * properties nor the plugin jar is written. Every .class entry of the plugin goes through unshade,
 * and other entries are copied byte for byte.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin: puts the AARs' classes on the class path (target/classes),
 * makes R with Debian's aapt, writes Robolectric's test_config.properties and rewrites the
 * synthetic-view compiler plugin for the unshaded Kotlin compiler.
 * Arguments: project root, framework-res.apk.
 */
public class Prepare {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath(), target = root.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        // -m with -J writes R sources and -F writes the packaged resources; --auto-add-overlay
        // lets the AAR folders added below as further -S supply resources the app's own folder
        // lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", root.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", Files.createDirectories(target.resolve("generated-sources/r")).toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", root.resolve("src/main/res").toString()));
        // AAR package names joined for --extra-packages, so aapt also writes an R class in each of
        // those packages.
        StringJoiner packages = new StringJoiner(":");
        String[] aars = new String(Files.readAllBytes(target.resolve("aars.txt"))).trim().split(File.pathSeparator);
        for (int i = 0; i < aars.length; i++) {
            // Indexed folders, e.g. aar-res/0/res for the first archive, keep equal resource paths
            // from two AARs apart.
            Path res = target.resolve("aar-res/" + i + "/res");
            boolean hasRes = false;
            String manifest = "";
            try (ZipFile aar = new ZipFile(aars[i])) {
                for (ZipEntry entry : Collections.list(aar.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // && binds tighter than ||, so the .jar suffix is only checked under libs/; a
                    // class found in a later jar overwrites an earlier copy at the same path.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unzip(new ZipInputStream(aar.getInputStream(entry)), classes);
                    } else if (name.startsWith("res/")) {
                        byte[] data = aar.getInputStream(entry).readAllBytes();
                        if (name.startsWith("res/values")) {
                            // aapt v1 does not know aapt2's short form <id name="x"/>.
                            data = new String(data, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=", "<item type=\"id\" name=").getBytes(StandardCharsets.UTF_8);
                        }
                        write(res.resolve(name.substring(4)), data);
                        hasRes = true;
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(aar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            if (hasRes) {
                aapt.addAll(List.of("-S", res.toString()));
                // (?s) lets .* span the manifest's lines, and the greedy leading .* makes the last
                // package attribute win if there are several.
                packages.add(manifest.replaceAll("(?s).*package=\"([^\"]+)\".*", "$1"));
            }
        }
        aapt.addAll(List.of("--extra-packages", packages.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        write(target.resolve("test-classes/com/android/tools/test_config.properties"), String.join("\n",
                "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=com.selsalix.motionvibe", "").getBytes(StandardCharsets.UTF_8));

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(target.resolve("plugin/android-extensions.jar").toFile()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target.resolve("plugin/android-extensions-unshaded.jar").toFile()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                // A fresh entry with only the name lets the stream recompute size and CRC, which
                // is needed because unshade can change a class's length.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().endsWith(".class") ? unshade(data) : data);
            }
        }
    }

    static void unzip(ZipInputStream in, Path dir) throws IOException {
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // module-info.class is skipped because each jar's copy would land on the same root
            // path of the shared classes folder.
            if (!entry.isDirectory() && !entry.getName().equals("module-info.class")) write(dir.resolve(entry.getName()), in.readAllBytes());
        }
    }

    static void write(Path path, byte[] data) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    /** Rewrites the UTF-8 constants of a class file from the embeddable compiler's IntelliJ package to the plain one. */
    static byte[] unshade(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(in.readNBytes(8));
        // The count is one more than the pool's slots, so the slots run from 1 to count - 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                // Tag 1 is a Utf8 constant; DataInput's modified UTF-8 with a 2-byte length is the
                // class file's own form, and writeUTF stores the new length, so a shorter name
                // shrinks the entry.
                out.writeUTF(in.readUTF().replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                        .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij."));
                continue;
            }
            // Bytes after the tag: 8 for tags 5 and 6 (long, double), which also take two slots; 2
            // for 7, 8, 16, 19 and 20; 3 for 15; 4 for every other tag.
            int size = tag == 5 || tag == 6 ? 8 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : tag == 15 ? 3 : 4;
            out.write(in.readNBytes(size));
            if (size == 8) i++;
        }
        // The rest of the class refers to constants by index, and no index moved, so it is copied
        // as is.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }
}
