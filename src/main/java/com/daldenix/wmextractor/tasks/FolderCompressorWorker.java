package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.HumanReadableSize;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * Very basic compressor task using ZipFile to
 * compress given folder into a zip file
 * with store (no compression) policy, processing files in batches.
 *
 */
public class FolderCompressorWorker extends AbstractFAWMTask<Void> {

    private final File folder;
    private final File targetZip;
    private long numFiles = 0;
    private long numCompressed = 0;

    // Performance constants
    private static final int BATCH_SIZE = 500; // Process files in batches to manage memory
    private static final double MEMORY_THRESHOLD = 0.75; // Clean memory when usage exceeds 75%

    public FolderCompressorWorker(File folder, File targetZip) {
        this.folder = folder;
        this.targetZip = targetZip;
    }

    /**
     * Counts regular files below the given path
     */
    private static long countFiles(Path path) throws IOException {
        try (Stream<Path> stream = Files.walk(path)) {
            return stream.parallel()
                    .filter(p -> !p.toFile().isDirectory())
                    .count();
        }
    }

    /**
     * Collects all regular files below the given path
     */
    private static List<File> collectFiles(Path path) throws IOException {
        try (Stream<Path> stream = Files.walk(path)) {
            return stream.filter(p -> !p.toFile().isDirectory())
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }
    }

    @Override
    protected Void call() throws Exception {
        updateTitle(getString("media.compression"));

        // Validate source folder
        if (!folder.exists()) {
            App.LOG.severe("Source folder does not exist: " + folder.getAbsolutePath());
            throw new IOException("Source folder does not exist: " + folder.getAbsolutePath());
        }

        if (!folder.isDirectory()) {
            App.LOG.severe("Source is not a folder: " + folder.getAbsolutePath());
            throw new IOException("Source is not a folder: " + folder.getAbsolutePath());
        }

        // Remove target if already exists
        if (targetZip.exists()) {
            App.LOG.warning("Target ZIP file will be deleted: " + targetZip.getAbsolutePath());
            // The old archive is removed first so the ZipFile below starts a new archive instead
            // of adding entries to the previous one.
            targetZip.delete();
        }

        try {
            compressToZip();
        } catch (OutOfMemoryError e) {
            App.LOG.severe("Out of memory during compression. Try closing other applications or enable low-performance mode.");
            // The error is rethrown as a checked Exception so the task fails with a readable
            // message instead of an Error.
            throw new Exception("Insufficient memory to complete compression. Please close other applications and try again.", e);
        }

        return null;
    }

    /**
     * Compression strategy:
     * 1. Collect all files
     * 2. Process and compress in batches
     * 3. Monitor memory and trigger GC when needed
     */
    private void compressToZip() throws Exception {
        // Check available memory before starting
        checkMemoryAvailability();

        App.LOG.info("Collecting files from " + folder.getAbsolutePath());

        List<File> allFiles = collectFiles(folder.toPath());
        numFiles = allFiles.size();

        App.LOG.info("Compressing " + numFiles + " files to " + targetZip.getAbsolutePath());
        updateProgress(0, numFiles);

        // ZIP parameters: store only, no compression
        ZipParameters zipParameters = new ZipParameters();
        // Entries are stored uncompressed, so the archive size is roughly the sum of the file
        // sizes plus entry headers.
        zipParameters.setCompressionMethod(CompressionMethod.STORE);

        // Process files in batches to manage memory
        ZipFile zipFile = new ZipFile(targetZip);
        // For example, 1,234 files give ceil(1234 / 500) = 3 batches of 500, 500 and 234. With no
        // files there are 0 batches and nothing is added.
        int totalBatches = (int) Math.ceil(allFiles.size() / (double) BATCH_SIZE);

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (isCancelled()) {
                App.LOG.info("Compression cancelled by user");
                // On cancel the method returns normally and leaves the partly written archive on
                // disk.
                return;
            }

            int startIndex = batchIndex * BATCH_SIZE;
            int endIndex = Math.min(startIndex + BATCH_SIZE, allFiles.size());
            List<File> batch = allFiles.subList(startIndex, endIndex);

            App.LOG.info(String.format("Processing batch %d/%d (%d files)", batchIndex + 1, totalBatches, batch.size()));

            // Process batch
            for (File file : batch) {
                if (isCancelled()) {
                    return;
                }

                try {
                    // The entry name is prefixed with the folder's own name so that extracting
                    // recreates that folder. Backslashes become '/' as zip separators. For
                    // example, a folder Media holding a\b.jpg gives "Media/a/b.jpg".
                    String relativePath = folder.getName() + "/" + folder.toPath().relativize(file.toPath()).toString().replace('\\', '/');
                    // The same ZipParameters object is reused for every file, so the entry name
                    // must be set before each addFile.
                    zipParameters.setFileNameInZip(relativePath);
                    zipFile.addFile(file, zipParameters);

                    numCompressed++;
                    updateProgress(numCompressed, numFiles);
                    updateMessage(String.format(getString("compressing.d.out.of.d"), numCompressed, numFiles));
                } catch (Exception e) {
                    // A file that fails is logged and skipped, and numCompressed is not advanced.
                    // Progress can therefore end below numFiles.
                    App.LOG.warning("Failed to add file to zip: " + file.getAbsolutePath() + " - " + e.getMessage());
                }
            }

            // Memory management after each batch
            if (batchIndex < totalBatches - 1) {
                checkAndFreeMemory();
            }
        }

        App.LOG.info(String.format("Compressed successfully to %s (%s)",
                targetZip.getAbsolutePath(), HumanReadableSize.humanReadableByteCount(targetZip.length())));
    }

    /**
     * Check if there's enough memory available to start compression
     */
    private void checkMemoryAvailability() throws Exception {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

        long maxMemory = heapUsage.getMax();
        long usedMemory = heapUsage.getUsed();
        long availableMemory = maxMemory - usedMemory;

        double usageRatio = (double) usedMemory / maxMemory;

        App.LOG.info(String.format("Memory check - Used: %s / Max: %s (%.1f%%)",
                HumanReadableSize.humanReadableByteCount(usedMemory),
                HumanReadableSize.humanReadableByteCount(maxMemory),
                usageRatio * 100));

        // Warn if memory usage is very high before starting
        if (usageRatio > 0.85) {
            App.LOG.warning("Memory usage is high before compression. Consider closing other applications.");
            System.gc();
            Thread.sleep(1000); // Give GC time to work
        }
    }

    /**
     * Monitor memory and trigger garbage collection when threshold is exceeded
     * This helps manage memory during large compression operations
     */
    private void checkAndFreeMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

        long maxMemory = heapUsage.getMax();
        long usedMemory = heapUsage.getUsed();
        double usageRatio = (double) usedMemory / maxMemory;

        // For example, with a 1 GiB max and 800 MiB used, the ratio is 0.78, which is above 0.75
        // and triggers a GC.
        if (usageRatio > MEMORY_THRESHOLD) {
            App.LOG.info(String.format("Memory usage at %.1f%%, running garbage collection", usageRatio * 100));
            System.gc();

            try {
                Thread.sleep(500); // Give GC time to complete
            } catch (InterruptedException e) {
                // The interrupt flag is restored so isCancelled() and callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }

            // The usage is read again only to log the effect of the GC. The max from before is
            // reused.
            heapUsage = memoryBean.getHeapMemoryUsage();
            usedMemory = heapUsage.getUsed();
            usageRatio = (double) usedMemory / maxMemory;

            App.LOG.info(String.format("After GC - Memory usage: %.1f%%", usageRatio * 100));
        }
    }
}
