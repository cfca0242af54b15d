package app.soldario.minecraft;

import app.soldario.stubs.server.StandInServer;
import app.soldario.stubs.store.StoreServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The plugin as a server owner runs it: the store replacement on a free loopback port, a server
 * folder with soldario.json pointing at it, and the stand-in server loading the plugin from the
 * build's classes.
 */
final class Harness implements AutoCloseable {
    static final long WAIT = 30_000;

    final Path folder;
    final Path data;
    final StoreServer store;
    StandInServer server;
    /** Index in the server's output from which {@link #await} looks. */
    private int mark;

    private Harness(Path folder, StoreServer store) {
        this.folder = folder;
        this.data = folder.resolve("plugins/soldaRio");
        this.store = store;
    }

    /** A folder and a store, not yet started: write files, then {@link #start}. */
    static Harness prepare() {
        return prepare(seed -> seed);
    }

    /** The same with the store seeded from stubs/store.json as the function changes its text. */
    static Harness prepare(UnaryOperator<String> storeJson) {
        try {
            Path folder = Files.createTempDirectory("soldario-test");
            Path seed = folder.resolve("store.json");
            Files.writeString(seed, storeJson.apply(Files.readString(Path.of("stubs/store.json"))));
            Harness harness = new Harness(folder, StoreServer.start(seed.toFile(), 0));
            Files.createDirectories(harness.data);
            harness.write("plugins/soldaRio/soldario.json", "{\"apiUrl\": \"" + harness.store.url()
                    + "\", \"key\": \"" + harness.store.key() + "\", \"server\": \"survival\"}");
            return harness;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Prepared and started, connected to the store. */
    static Harness connected() {
        return prepare().start().awaitConnected();
    }

    Harness start(URL... extra) {
        try {
            List<URL> path = new ArrayList<>();
            path.add(new File("target/classes").toURI().toURL());
            path.addAll(List.of(extra));
            server = StandInServer.start(folder.toFile(), path.toArray(new URL[0]));
            return this;
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    Harness awaitConnected() {
        await("/v1/plugin/heartbeat -> 200", store);
        return this;
    }

    Harness write(String path, String text) {
        try {
            Path file = folder.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String read(String path) {
        try {
            return Files.readString(folder.resolve(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs console lines; what they print is looked for by the next {@link #await}. */
    Harness run(String... lines) {
        mark = server.output().size();
        for (String line : lines) server.run(line);
        return this;
    }

    /** The server's lines printed since the last {@link #run} or {@link #mark()}. */
    List<String> since() {
        List<String> all = server.output();
        return all.subList(Math.min(mark, all.size()), all.size());
    }

    Harness mark() {
        mark = server.output().size();
        return this;
    }

    /** Waits until a line since the last run contains the text; fails the test otherwise. */
    String await(String text) {
        return waitFor(this::since, text);
    }

    /** Waits until the store printed a line with the text. */
    static String await(String text, StoreServer store) {
        return waitFor(store::output, text);
    }

    private static String waitFor(Supplier<List<String>> lines, String text) {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            for (String line : lines.get()) if (line.contains(text)) return line;
            if (System.currentTimeMillis() > end) throw new AssertionError("no line with \"" + text + "\" in:\n" + String.join("\n", lines.get()));
            pause(50);
        }
    }

    /** Whether no line since the last run contains the text, after waiting the given time. */
    boolean absent(String text, long millis) {
        pause(millis);
        return since().stream().noneMatch(line -> line.contains(text));
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop();
        store.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // a temp folder left behind does no harm
        }
    }
}
