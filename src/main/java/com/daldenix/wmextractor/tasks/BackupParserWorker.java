/*
 * Runs in the background to turn a backup's flat list of records into a JavaFX tree and returns
 * the tree's root node. call rejects encrypted backups first. It then runs the parser that
 * ItunesBackupParserFactory picks for this backup, and only after that reads
 * itunesBackupInfo.getBackupRecords(). parseTree keys every node by its slash-joined path in one
 * map, so each path prefix gets a single node that all records below it share. The root sits in
 * the same map under MainController.ROOT_TITLE.
 */
package com.daldenix.wmextractor.tasks;

import com.daldenix.wmextractor.db.ItunesBackupParserFactory;
import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.BackupRecordWrapper;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.ui.MainController;
import com.daldenix.wmextractor.utils.exceptions.EncryptedBackupException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

/**
 * Task in charge of parsing the backup records into a tree
 *
 */
public class BackupParserWorker extends AbstractWMTask<TreeItem<BackupRecordWrapper>> {

    private final ItunesBackupInfo itunesBackupInfo;
    /**
     * When true, parseTree adds only records whose path has one segment, so deeper paths never
     * appear in the tree.
     */
    private final boolean lowPerformanceMode;
    /**
     * Paths to be expanded by default in the GUI
     */
    private String[] EXPANDED_PATHS = {
            "Message",
            "Message/Media",
    };

    public BackupParserWorker(ItunesBackupInfo itunesBackupInfo, boolean lowPerformanceMode) {
        this.itunesBackupInfo = itunesBackupInfo;
        this.lowPerformanceMode = lowPerformanceMode;
    }

    @Override
    protected TreeItem<BackupRecordWrapper> call() throws Exception {
        // An encrypted backup makes the task fail before any message or progress is reported.
        if (itunesBackupInfo.isEncrypted()) {
            // we can't extract media or Sqlite file from encrypted files
            throw new EncryptedBackupException("Backup is encrypted and cannot be extracted");
        } else {
            updateMessage(getString("parsing.backup"));
            // Runs the backup parser before the record list is read on the next line.
            ItunesBackupParserFactory.getItunesBackupParser(itunesBackupInfo).getWhatsappRecords();
            Map<String, TreeItem<BackupRecordWrapper>> tree = parseTree(itunesBackupInfo.getBackupRecords());
            // Only the root is returned, and every other cached node hangs below it.
            return tree.get(MainController.ROOT_TITLE);
        }
    }

    /**
     * Converts linear list of backup records into a TreeView structure
     *
     * @param backupRecords Backup records to be displayed in the tree
     * @return Return a cache of Nodes by file path {file path, Node}
     */
    private Map<String, TreeItem<BackupRecordWrapper>> parseTree(List<BackupRecord> backupRecords) {
        // In normal mode the format argument is an empty string.
        updateMessage(String.format(getString("building.tree.s"), lowPerformanceMode ? "low-performance mode, partial tree rendered" : ""));
        // this cache makes generating the whole file tree much quicker
        Map<String, TreeItem<BackupRecordWrapper>> cache = new HashMap<>();
        // The root wraps no backup record and uses only the title as its label.
        TreeItem<BackupRecordWrapper> root = new TreeItem<>(new BackupRecordWrapper(MainController.ROOT_TITLE, null));
        root.setExpanded(true);
        // Because the root shares the path-keyed map, a record whose relative path equals
        // ROOT_TITLE finds a node already there and is skipped.
        cache.put(MainController.ROOT_TITLE, root);

        int size = backupRecords.size();
        updateProgress(0, size);
        for (int idx=0; idx<backupRecords.size(); idx++) {
            try {
                BackupRecord backupRecord = backupRecords.get(idx);
                // Progress counts records started, so with 3 records it reports 1/3, 2/3 and then
                // 3/3.
                updateProgress(idx + 1, size);
                // A record adds nothing when its full path already has a node, either from a
                // repeated path or from a folder built earlier as a prefix of another record.
                if (cache.get(backupRecord.getRelativePath()) == null) {
                    String[] paths = backupRecord.getRelativePath().split("/");
                    // Covers plain names and also trailing-slash paths, because "Library/" splits
                    // to ["Library"]. This branch still runs in low performance mode.
                    if (paths.length == 1) {
                        TreeItem<BackupRecordWrapper> currentNode = new TreeItem<>(new BackupRecordWrapper(backupRecord));
                        cache.put(backupRecord.getRelativePath(), currentNode);
                        root.getChildren().add(currentNode);
                    } else if (paths.length > 0 && !lowPerformanceMode) {
                        TreeItem<BackupRecordWrapper> previousNode = null;
                        String incrementalPath = paths[0];
                        // For "Message/Media/a.jpg" the prefixes are "Message", "Message/Media"
                        // and "Message/Media/a.jpg", and each missing one gets a new node under
                        // the previous one.
                        for (int i=0; i<paths.length; i++) {
                            if (i > 0) {
                                incrementalPath += "/" + paths[i];
                            }
                            TreeItem<BackupRecordWrapper> currentNode = cache.get(incrementalPath);
                            if (currentNode == null) {
                                // A folder node created here wraps the record that first reached
                                // it and is labelled with just its segment.
                                currentNode = new TreeItem<>(new BackupRecordWrapper(paths[i], backupRecord));
                                if (Arrays.asList(EXPANDED_PATHS).contains(incrementalPath)) {
                                    currentNode.setExpanded(true);
                                }
                                cache.put(incrementalPath, currentNode);
                                if (i > 0) {
                                    previousNode.getChildren().add(currentNode);
                                } else {
                                    root.getChildren().add(currentNode);
                                }
                            }
                            previousNode = currentNode;
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
                // The error is swallowed for this record only, and the loop goes on to the next
                // one. The lowPerformanceMode field of this task is final, so it stays as it was.
                App.saveLowPerformanceMode();
            }
        }
        App.LOG.info("Tree parsing finished");
        // The whole path map is returned, root included.
        return cache;
    }

}
