/*
 * Shows a chat storage file's conversations and messages in a borderless window that the user can
 * drag by its border pane. After FXML initialisation, a deferred block wires the lists and, when a
 * file was set, opens one ChatStorageParser shared by both loaders. Conversations load on a
 * background task behind a modal progress dialog. Selecting the first one fires the selection
 * listener, which loads that conversation's messages on another task whose progress and text drive
 * the status bar.
 */
package com.daldenix.wmextractor.ui;

import com.daldenix.wmextractor.db.sqlite.ChatStorageParser;
import com.daldenix.wmextractor.models.Conversation;
import com.daldenix.wmextractor.tasks.ConversationsLoaderWorker;
import com.daldenix.wmextractor.tasks.MessagesLoaderWorker;
import com.daldenix.wmextractor.ui.utils.ConversationCellRenderer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.StatusBar;
import org.controlsfx.dialog.ProgressDialog;

public class ChatController extends AbstractController implements Initializable {

	/**
	 * Set through setChatstorage and read only in the block that initialize defers; if it is null
	 * there, both lists stay empty and no listener is registered.
	 */
	private File chatstorage;

	@FXML
	public ListView<Conversation> conversationList;

	@FXML
	public ListView<HBox> chatPane;

	@FXML
	public BorderPane borderPane;

	@FXML
	public StatusBar statusBar;

	/**
	 * Backing lists set as the views' items, so replacing their contents refreshes both views.
	 */
	private ObservableList<Conversation> conversations = FXCollections.observableList(new ArrayList<>());
	private ObservableList<HBox> messages = FXCollections.observableList(new ArrayList<>());

	/**
	 * Stage origin minus pointer position at press time. Example: a stage at x 100 pressed at
	 * screen x 250 gives -150, and dragging to 300 moves the stage to 150.
	 */
	private double xOffset;
	private double yOffset;

	public ChatController() {
		super();
	}

	public void setChatstorage(File chatstorage) {
		this.chatstorage = chatstorage;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		borderPane.setOnMousePressed(event -> {
			xOffset = MainController.getPrimaryStage().getX() - event.getScreenX();
			yOffset = MainController.getPrimaryStage().getY() - event.getScreenY();

			borderPane.setCursor(Cursor.CLOSED_HAND);
		});

		borderPane.setOnMouseDragged(event -> {
			MainController.getPrimaryStage().setX(event.getScreenX() + xOffset);
			MainController.getPrimaryStage().setY(event.getScreenY() + yOffset);
		});

		borderPane.setOnMouseReleased(event -> borderPane.setCursor(Cursor.DEFAULT));

		// runLater defers this to a later FX pulse, so a setChatstorage call made right after the
		// FXML load is already seen here.
		Platform.runLater(() -> {
			conversationList.setItems(conversations);
			conversationList.setCellFactory(new ConversationCellRenderer());

			chatPane.setMouseTransparent(true);
			chatPane.setFocusTraversable(false);

			chatPane.setItems(messages);

			if (chatstorage == null) {
				return;
			}

			final ChatStorageParser chatStorageParser = new ChatStorageParser(chatstorage);

			// Conversation list listener: select all messages from chat storage
			conversationList.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> loadConversation(newValue.getId(), chatStorageParser));

			// Load conversations list in a background thread
			loadConversationsList(chatStorageParser);
		});
	}

	private void loadConversationsList(final ChatStorageParser chatStorageParser) {
		// Load conversations list in a background thread
		final ConversationsLoaderWorker conversationsLoaderWorker = new ConversationsLoaderWorker(chatStorageParser);
		final ProgressDialog progressDialog = new ProgressDialog(conversationsLoaderWorker);
		// Region.USE_PREF_SIZE is negative infinity, so these bounds pin the pane to its preferred
		// height.
		progressDialog.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		progressDialog.getDialogPane().setMaxHeight(Double.NEGATIVE_INFINITY);
		progressDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		// Closing the dialog, the Cancel button included, cancels the background load.
		progressDialog.setOnCloseRequest(event -> conversationsLoaderWorker.cancel());
		progressDialog.setGraphic(null);

		conversationsLoaderWorker.setOnFailed(event -> {
			App.LOG.warning(conversationsLoaderWorker.getException().getMessage());

			dialogError(conversationsLoaderWorker.getException());
		});
		conversationsLoaderWorker.setOnSucceeded(event -> {
			conversations.clear();
			conversations.setAll(conversationsLoaderWorker.getValue());

			// Selecting index 0 fires the selection listener and so loads that conversation's
			// messages; with no conversations nothing is selected and the message pane keeps its
			// contents.
			if (!conversations.isEmpty()) {
				// Select the first item in the list
				conversationList.getSelectionModel().select(0);
			}
		});

		// Started before showAndWait, which blocks this call until the dialog closes.
		new Thread(conversationsLoaderWorker).start();

		progressDialog.showAndWait();
	}

	private void loadConversation(final long conversationId, final ChatStorageParser chatStorageParser) {
		// A new worker for each selection, sized to the chat pane's current width.
		final MessagesLoaderWorker messagesLoaderWorker = new MessagesLoaderWorker(chatStorageParser, conversationId, chatPane.getWidth());
		// bind replaces any earlier binding, so the status bar follows only the latest load.
		statusBar.progressProperty().bind(messagesLoaderWorker.progressProperty());
		statusBar.textProperty().bind(messagesLoaderWorker.messageProperty());

		messagesLoaderWorker.setOnFailed(event -> {
			dialogError(messagesLoaderWorker.getException());
		});
		messagesLoaderWorker.setOnSucceeded(event -> {
			messages.clear();
			messages.setAll(messagesLoaderWorker.getValue());
		});

		// Load messages in a background thread
		new Thread(messagesLoaderWorker).start();
	}
}
