/*
 * Watches the directories that hold the collector pipeline config and the agent keystore for
 * modifications, and when either of those two files changes it runs certificate processing,
 * restarts the collector through a shell script, and checks with ps that a collector process is
 * present. The constructor registers both parent directories and starts a background thread that
 * polls every five seconds until both files exist. watch() is the blocking loop the caller runs
 * after construction, and it matches events against the two fixed absolute paths.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.MuleHomePath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DirectoryWatcher {

    private final WatchService watchService;
    private final Set<Path> watchedFiles = new HashSet<>();
    private final Map<WatchKey, Path> watchKeys = new HashMap<>();
    private final CertificateProcessor certificateProcessor;
    private final Path otelConfigPath;
    private final Path muleAgentJksPath;

    public DirectoryWatcher() throws IOException {
        this.watchService = FileSystems.getDefault().newWatchService();
        this.certificateProcessor = new CertificateProcessor();

        // Construction fails fast when the muleHome property is absent; restartCollector reads the
        // same property again when it runs.
        String muleHome = System.getProperty("muleHome");
        if (muleHome == null) {
            throw new IllegalStateException("muleHome system property is not set");
        }

        this.otelConfigPath = MuleHomePath.getAMConfigPath("pipelines/otel-config.yml").toAbsolutePath();
        this.muleAgentJksPath = MuleHomePath.getConfigPath("mule-agent.jks").toAbsolutePath();

        // Both files may live in one directory, in which case the second call is skipped and a
        // single key serves both; a missing directory makes register throw and construction fail.
        registerDirectory(otelConfigPath.getParent());
        registerDirectory(muleAgentJksPath.getParent());
        ConsoleLogger.info("Watching directories for changes...");
        // The thread is not a daemon and runs until both files have been seen or it is
        // interrupted.
        new Thread(this::monitorForNewDirectoriesAndFiles).start();
    }

    private void registerDirectory(Path directory) throws IOException {
        if (watchKeys.containsValue(directory)) {
            return;
        }
        // Only modifications are reported, so creating or deleting a file raises no event of this
        // kind.
        WatchKey key = directory.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        watchKeys.put(key, directory);
        ConsoleLogger.info("Watching directory: " + directory);
    }

    /**
     * Returns true only on the first poll that finds the file; while it is missing and unseen,
     * each poll logs a retry. For example, missing at five seconds gives false, and present at ten
     * seconds gives true.
     */
    private boolean checkAndRegisterFile(Path file) {
        if (Files.exists(file) && !watchedFiles.contains(file)) {
            watchedFiles.add(file);
            ConsoleLogger.info("File found and watching: " + file);
            return true;
        } else if (!watchedFiles.contains(file)) {
            ConsoleLogger.info("File not found, will retry: " + file);
        }
        return false;
    }

    private void monitorForNewDirectoriesAndFiles() {
        boolean otelConfigFound = false;
        boolean muleAgentJksFound = false;

        try {
            while (true) {
                // The sleep comes before the first check, so the earliest detection is five
                // seconds after construction.
                TimeUnit.SECONDS.sleep(5); // Check periodically

                if (!otelConfigFound) {
                    otelConfigFound = checkAndRegisterFile(otelConfigPath);
                }

                if (!muleAgentJksFound) {
                    muleAgentJksFound = checkAndRegisterFile(muleAgentJksPath);
                }

                // Each flag latches once true, so a file is not checked again after it has been
                // found.
                if (otelConfigFound && muleAgentJksFound) {
                    ConsoleLogger.info("All required files are now being watched.");
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status so the thread ends with the interrupt still visible.
            Thread.currentThread().interrupt();
        }
    }

    public void watch() {
        ConsoleLogger.info("Watching specific directories for file changes...");
        while (true) {
            try {
                // Blocks until a registered directory has pending events.
                WatchKey key = watchService.take();
                Path dir = watchKeys.get(key);
                if (dir == null) {
                    continue;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // The event context is a name relative to the watched directory; resolving it
                    // and making it absolute lets equals compare it with the absolute fields.
                    Path changedFile = dir.resolve((Path) event.context()).toAbsolutePath();

                    if (kind == StandardWatchEventKinds.ENTRY_MODIFY &&
                            (changedFile.equals(otelConfigPath) || changedFile.equals(muleAgentJksPath))) {
                        ConsoleLogger.info("Detected change in: " + changedFile);
                        // Each matching event in a batch triggers its own processing and restart,
                        // so two events give two restarts.
                        certificateProcessor.processCertificates();
                        restartCollector();
                    }
                }
                // Resetting re-arms the key; without this, that directory would deliver no further
                // events.
                key.reset();
            } catch (InterruptedException x) {
                System.err.println("Directory watching interrupted.");
                break;
            }
        }
    }

    private void restartCollector() {
        try {
            String muleHome = System.getProperty("muleHome");
            if (muleHome == null) {
                System.err.println("muleHome system property is not set.");
                return;
            }

            String restartCommand = muleHome + "/am/bin/am restart";
            ConsoleLogger.debug("Restart command: " + restartCommand);

            String[] command = new String[]{"sh", "-c", restartCommand};

            ConsoleLogger.info("Restarting OpenTelemetry Collector...");
            // The script's output is not shown, and is discarded so that a full pipe cannot stall it.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Waiting here blocks the watch loop until the script exits, so new events queue in
            // the meantime.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                // A zero exit code alone is not taken as success; the process list is checked as
                // well.
                if (isOtelCollectorRunning()) {
                    ConsoleLogger.info("OpenTelemetry Collector restarted successfully.");
                } else {
                    System.err.println("OpenTelemetry Collector failed to start.");
                }
            } else {
                System.err.println("Error restarting OpenTelemetry Collector. Exit code: " + exitCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error during OpenTelemetry Collector restart: " + e.getMessage());
        }
    }

    private boolean isOtelCollectorRunning() {
        try {
            // The last grep drops the grep command itself, so any line left means a matching
            // process exists.
            String command = "ps aux | grep otel-collector | grep -v grep";
            ProcessBuilder processBuilder = new ProcessBuilder("sh", "-c", command);
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("otel")) {
                        return true;
                    }
                }
            } finally {
                // Also closes the child's streams.
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false when nothing matched or when running the check threw.
        return false;
    }

    /**
     * Runs the watcher on the main thread until the watch loop is interrupted.
     */
    public static void main(String[] args) {
        try {
            DirectoryWatcher watcher = new DirectoryWatcher();
            watcher.watch();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
