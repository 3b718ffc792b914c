import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by maven-antrun-plugin: turns the AARs that dependency:copy-dependencies put in
 * the AAR folder into what javac and Robolectric can use. AARs from outside AndroidX are built on
 * the old support library and are jetified first. Each AAR's classes (androidx.test ones into the
 * test classes) are unpacked onto the classpath, and one aapt run makes R for the app and for every
 * library with resources, plus the resources apk that Robolectric loads.
 * Arguments: AAR folder, classes folder, test classes folder, R source folder, resources apk.
 */
public class PrepareAars {

    /**
     * Takes the first package="..." attribute found anywhere in the manifest text. This is a plain
     * text match, not an XML parse.
     */
    private static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Paths come from args in the order the class comment lists. A missing argument throws before
     * any work is done.
     */
    public static void main(String[] args) throws Exception {
        Path aarDir = Path.of(args[0]);
        Path classesDir = Path.of(args[1]);
        Path testClassesDir = Path.of(args[2]);
        Path rDir = Path.of(args[3]);
        // -m writes R.java under package folders in the -J folder, and -f overwrites existing
        // output. The app's own res is the first -S folder, so it takes precedence on a clash.
        // --auto-add-overlay lets later library folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> libraryPackages = new ArrayList<>();
        // One processor is built and reused for every non-AndroidX AAR.
        Processor jetifier = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        List<Path> aars;
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorted by name, so unpack order and -S order are repeatable. Classes are copied with
            // REPLACE_EXISTING, so the later AAR wins when two AARs hold the same class path.
            aars = files.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            // Jetified copies go into a subfolder. Only top-level .aar files are listed, so these
            // copies are never picked up as inputs.
            if (!name.startsWith("androidx.")) {
                Path jetified = aarDir.resolve("jetified").resolve(name + ".aar");
                Files.createDirectories(jetified.getParent());
                jetifier.transform2(Collections.singleton(new FileMapping(aar.toFile(), jetified.toFile())), true, false);
                aar = jetified;
            }
            // Unpacked beside the AAR under its original name, even when the jetified copy is the
            // source.
            Path unpacked = aarDir.resolve(name);
            unzip(Files.newInputStream(aar), unpacked);
            // androidx.test.* classes land only on the test classpath.
            Path target = name.startsWith("androidx.test.") ? testClassesDir : classesDir;
            try (Stream<Path> jars = Stream.concat(Stream.of(unpacked.resolve("classes.jar")),
                    Files.isDirectory(unpacked.resolve("libs")) ? Files.list(unpacked.resolve("libs")) : Stream.empty())) {
                // The exists filter skips an AAR that has no classes.jar.
                for (Path jar : jars.filter(Files::exists).toList()) {
                    unzip(Files.newInputStream(jar), target);
                }
            }
            if (Files.isDirectory(unpacked.resolve("res"))) {
                aapt.addAll(List.of("-S", unpacked.resolve("res").toString()));
            }
            Path rTxt = unpacked.resolve("R.txt");
            // Only a non-empty R.txt means the library has resource ids. Only then does it get its
            // own R.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher matcher = MANIFEST_PACKAGE.matcher(Files.readString(unpacked.resolve("AndroidManifest.xml")));
                // Without a package attribute the library silently gets no R class.
                if (matcher.find()) {
                    libraryPackages.add(matcher.group(1));
                }
            }
        }
        Files.createDirectories(rDir);
        // --extra-packages joins the packages with ':', e.g. ["a.b", "c.d"] gives "a.b:c.d". aapt
        // writes one R per package into rDir.
        aapt.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", rDir.toString(),
                "--extra-packages", String.join(":", libraryPackages), "-F", args[4]));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A non-zero exit fails the build and reports the full command line.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        }
    }

    /**
     * Writes every entry under dir and replaces existing files. Parents are created because jars
     * may lack directory entries. The stream is closed here.
     */
    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
