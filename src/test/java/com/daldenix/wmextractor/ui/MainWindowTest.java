/*
 * Opens main.fxml with App's bundle, as App does, and checks the window it builds. The tests check
 * that every public @FXML field is injected and that the missing-backup error appears, and that
 * saved toggles are restored and changes saved at once. They also check that both View Messages
 * and a ChatStorage in the download folder open the chat window with the expected chats. After
 * each test every window is hidden and all three toggles are saved as false, so tests do not see
 * each other's state.
 */
package com.daldenix.wmextractor.ui;

import static com.daldenix.wmextractor.TestSupport.await;
import static com.daldenix.wmextractor.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldenix.wmextractor.TestSupport;
import com.daldenix.wmextractor.models.Conversation;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.tasks.BackupParserWorker;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 6, 7 and 14: the main window as App loads it, its toggles, and the chat window it opens.
 */
class MainWindowTest {

    @BeforeAll
    static void start() throws Exception {
        TestSupport.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Copied first, because hiding a window removes it from the live list being iterated.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        // Reset after every test; togglesAreRestoredAndSavedAtOnce turns some of them on.
        for (String toggle : new String[] { "lowPerformanceMode", "ignoreExtractionErrors", "w4bMode" }) {
            App.savePreference(toggle, false);
        }
    }

    /**
     * The controller is given its stage before the window is shown; the whole setup runs on the FX
     * thread and the controller is returned to the test.
     */
    private static MainController openMainWindow() throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(App.class.getClassLoader().getResource("main.fxml"));
            loader.setResources(App.bundle);
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            MainController controller = loader.getController();
            controller.setPrimaryStage(stage);
            stage.show();
            return controller;
        });
    }

    /**
     * The chat window is recognised as the first shown window whose root is a BorderPane; null
     * while none is open.
     */
    private static Window chatWindow() {
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof BorderPane).findFirst().orElse(null);
    }

    @Test
    void mainWindowHasEveryControlAndReportsThatNoBackupWasFound() throws Exception {
        MainController controller = openMainWindow();
        // getFields lists only public fields, so only public @FXML fields are checked for
        // injection.
        for (Field field : MainController.class.getFields()) {
            if (field.isAnnotationPresent(FXML.class)) {
                assertNotNull(field.get(controller), field.getName());
            }
        }
        // no default backup folder on this machine: the error dialog says so
        await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
                && "No iTunes backup available".equals(((DialogPane) w.getScene().getRoot()).getContentText())));
    }

    @Test
    void togglesAreRestoredAndSavedAtOnce() throws Exception {
        // Saved before the window opens, so the controller must read them while loading.
        App.savePreference("lowPerformanceMode", true);
        App.savePreference("ignoreExtractionErrors", true);
        MainController controller = openMainWindow();

        assertTrue(controller.menuItemLowPerformance.isSelected());
        assertTrue(controller.menuItemIgnoreExtractionErrors.isSelected());
        assertFalse(controller.menuItemW4BMode.isSelected());
        // Restoring the toggle also sets the mode in SystemCommons, not only the menu item.
        assertTrue(SystemCommons.isIgnoreExtractionErrorsMode());

        onFx(() -> {
            // Changing the selections must save the preferences at once, with no separate save
            // step, as the checks after this call show.
            controller.menuItemW4BMode.setSelected(true);
            controller.menuItemIgnoreExtractionErrors.setSelected(false);
            return null;
        });
        assertTrue(App.getBooleanPreference("w4bMode"));
        assertFalse(SystemCommons.isIgnoreExtractionErrorsMode());
    }

    /**
     * The conversations newest first, the status chat left out; the selected one's text messages as
     * bubbles, sent on the right.
     */
    private static void assertChatWindowShowsTheChats() throws Exception {
        await(() -> chatWindow() != null);
        Window chatWindow = onFx(MainWindowTest::chatWindow);
        @SuppressWarnings("unchecked")
        ListView<HBox> chatPane = (ListView<HBox>) chatWindow.getScene().lookup("#chatPane");
        @SuppressWarnings("unchecked")
        ListView<Conversation> conversations = (ListView<Conversation>) chatWindow.getScene().lookup("#conversationList");
        // Two conversations are expected, and one bubble for the chat shown before any selection
        // is made.
        await(() -> conversations.getItems().size() == 2 && chatPane.getItems().size() == 1);
        assertEquals("Family", conversations.getItems().get(0).getTitle());

        onFx(() -> {
            // Selecting the second conversation replaces the bubbles with its two messages. The
            // received one is aligned TOP_LEFT, the sent one TOP_RIGHT.
            conversations.getSelectionModel().select(1);
            return null;
        });
        await(() -> chatPane.getItems().size() == 2);
        List<Pos> sides = onFx(() -> chatPane.getItems().stream().map(HBox::getAlignment).toList());
        assertEquals(List.of(Pos.TOP_LEFT, Pos.TOP_RIGHT), sides);
    }

    @Test
    void viewMessagesOpensTheBackupsChats() throws Exception {
        // A fresh temp folder per run, named by nanoTime.
        File backup = new File(FileUtils.getTempDirectory(), "wm-backup-" + System.nanoTime());
        // A backup manifest with one record for the ChatStorage file in the test domain.
        File manifest = TestSupport.manifestDb(backup, new Date(), TestSupport.DOMAIN, TestSupport.CHATSTORAGE, "");
        MainController.selectedItunesBackupInfo = new ItunesBackupInfo(manifest);
        // Parsing fills the records, so the path where the backup keeps ChatStorage can be
        // resolved for the backup's type.
        TestSupport.run(new BackupParserWorker(MainController.selectedItunesBackupInfo, false));
        File stored = MainController.selectedItunesBackupInfo.getBackupRecords().get(0).getDereferencedFile(backup,
                MainController.selectedItunesBackupInfo.getBackupType());
        // The file at that path is replaced by a chat database built by TestSupport.chatStorage.
        stored.delete();
        TestSupport.chatStorage(stored);
        MainController controller = openMainWindow();

        onFx(() -> {
            // The handler is queued with runLater so onFx returns without waiting for it, leaving
            // the test free to watch for the window.
            Platform.runLater(() -> {
                try {
                    controller.onActionShowChat(null);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            return null;
        });
        assertChatWindowShowsTheChats();
        // Removes the temporary backup after the checks pass.
        FileUtils.deleteDirectory(backup);
    }

    @Test
    void aChatStorageInTheDownloadFolderIsShownWithoutAsking() throws Exception {
        // A ChatStorage.sqlite placed in the download folder must be opened directly, without a
        // file chooser.
        File chatStorage = TestSupport.chatStorage(new File(SystemCommons.getDownloadFolder(), "ChatStorage.sqlite"));
        MainController controller = openMainWindow();
        try {
            onFx(() -> {
                Platform.runLater(() -> controller.onChooseChatstorage(null));
                return null;
            });
            assertChatWindowShowsTheChats();
        } finally {
            // In finally, so other tests never find this file in the download folder.
            chatStorage.delete();
        }
    }
}
