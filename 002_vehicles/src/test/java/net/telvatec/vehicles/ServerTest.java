package net.telvatec.vehicles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Out;
import standin.Start;

/** Starts the stand-in server in a fresh run folder with the plugin as built and the example vehicle, as the README's start does. */
public abstract class ServerTest {
    protected static File runDir;
    protected static Start server;
    /** What the server printed while it started. */
    protected static String bootLog;
    /**
     * One buffer holds all server output; run and restart reset it.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Runs once per test class, so each class gets its own run folder and server.
     */
    @BeforeAll
    static void boot() throws IOException {
        runDir = Files.createTempDirectory("craftmoto").toFile();
        copyTree(Paths.get("..", "example"), runDir.toPath());
        // The craftmoto.classes property can point at other compiled classes. Otherwise
        // target/classes is used.
        jar(Paths.get(System.getProperty("craftmoto.classes", "target/classes")), new File(runDir, "plugins/Craftmoto.jar"));
        for (String plugin : new String[] {"ProtocolLib", "Vault", "CrackShot"}) install(plugin); // as the README's start does
        // Set before boot so the start's lines reach bootLog.
        Out.stream = new PrintStream(output, true, "UTF-8");
        server = Start.boot(runDir);
        bootLog = printed();
    }

    @AfterAll
    static void shutdown() {
        if (server != null) {
            server.stop();
        }
        // Output goes back to the console for whatever runs next.
        Out.stream = System.out;
    }

    /** Stops the server and starts it again in the same run folder (after a test changed its files). */
    protected static void restart() {
        server.stop();
        // Cleared so that bootLog holds only this start.
        output.reset();
        server = Start.boot(runDir);
        bootLog = printed();
    }

    /** Runs one console or player line and returns what was printed meanwhile. */
    protected static String run(String line) {
        // Cleared first so the result holds only this line's output. It is also echoed to stdout
        // for the test log.
        output.reset();
        server.input(line);
        String printed = new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        System.out.print(printed);
        return printed;
    }

    /** Everything printed since the last line was run. */
    protected static String printed() {
        // Includes what ticks printed after the last run, which is what awaits poll for.
        return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The jar of one of the stand-in's plugins in the run folder: deleting it leaves the plugin out at the next start. */
    protected static File plugin(String name) {
        return new File(runDir, "plugins/" + name + ".jar");
    }

    /** Copies the stand-in's plugin jar, as the stubs build makes it, into the run folder. */
    protected static void install(String name) throws IOException {
        try (Stream<Path> built = Files.list(Paths.get("..", "stubs", "target"))) {
            // The jar is found by its "-Name.jar" ending. get() throws when the stubs build has
            // none, and the copy throws if the run folder already holds that jar.
            Files.copy(built.filter(p -> p.toString().endsWith("-" + name + ".jar")).findFirst().get(), plugin(name).toPath());
        }
    }

    protected static File dataFile(String path) {
        return new File(runDir, "plugins/Craftmoto/" + path);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                // walk visits a folder before its contents, so each folder exists before its files
                // are copied.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void jar(Path classes, File jar) throws IOException {
        jar.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    // Entry names always use '/', whatever the platform's separator.
                    zip.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, zip);
                    zip.closeEntry();
                }
            }
        }
    }
}
