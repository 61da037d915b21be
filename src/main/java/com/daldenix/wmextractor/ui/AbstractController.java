package com.daldenix.wmextractor.ui;

import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.controlsfx.control.Notifications;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * Shared by the controllers: texts from the bundle, notifications, dialogs, and opening pages and
 * folders with the system's opener.
 */
public abstract class AbstractController {

	/**
	 * Invisible window that owns the notifications; App closes it on exit.
	 */
	public static Stage notificationStage;

	/**
	 * Loaded once with the class; the font must be on the classpath under
	 * Constants.FONTAWESOME_FONT.
	 */
	protected static FontAwesome fontAwesome = new FontAwesome(
			AbstractController.class.getClassLoader().getResourceAsStream(Constants.FONTAWESOME_FONT));

	public String getString(String key) {
		return App.bundle.getString(key);
	}

	public void notificationInfo(String title, String text) {
		// Built on first use and then kept, so every notification shares one owner. A Stage can
		// only be made on the FX thread.
		if (notificationStage == null) {
			notificationStage = new Stage(StageStyle.TRANSPARENT);
			StackPane pane = new StackPane();
			pane.setStyle("-fx-background-color: transparent;");
			// One pixel and transparent, so the owner itself cannot be seen.
			Scene scene = new Scene(pane, 1, 1);
			scene.setFill(Color.TRANSPARENT);
			notificationStage.setScene(scene);
			// notifications open at the bottom right of their owner: here, of the screen
			Rectangle2D screen = Screen.getPrimary().getVisualBounds();
			// One pixel in from the corner, so the window stays on the screen.
			notificationStage.setX(screen.getMaxX() - 1);
			notificationStage.setY(screen.getMaxY() - 1);
			notificationStage.show();
		}
		Notifications.create().owner(notificationStage).title(title).text(text).showInformation();
	}

	public void dialogInfo(String text) {
		dialogInfo(getString("info"), text);
	}

	public void dialogInfo(String title, String text) {
		// Returns at once and shows the alert on the FX thread, so it can be called from any
		// thread.
		Platform.runLater(() -> showAlert(Alert.AlertType.INFORMATION, title, text));
	}

	public void dialogError(Throwable throwable) {
		// getMessage can be null, and the dialog then has no text.
		dialogError(throwable.getMessage());
	}

	public void dialogError(String text) {
		dialogError(getString("error"), text);
	}

	public void dialogError(String title, String text) {
		Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, title, text));
	}

	/**
	 * The error dialog gets a button that opens the url, a page telling how to fix the error.
	 */
	public void dialogError(String title, String text, String url) {
		ButtonType showMeHow = new ButtonType(getString("show.me.how"), ButtonBar.ButtonData.OK_DONE);
		Platform.runLater(() -> {
			// Compared by identity with the button made above; CLOSE, or closing the window, opens
			// nothing.
			if (showAlert(Alert.AlertType.ERROR, title, text, showMeHow, ButtonType.CLOSE) == showMeHow) {
				openWebpage(url);
			}
		});
	}

	/**
	 * Called on a later pulse by the dialogs above: an alert shown while a progress dialog is being
	 * hidden, as in a task's failure handler, is never painted (JDK-8285893).
	 */
	private ButtonType showAlert(Alert.AlertType type, String title, String text, ButtonType... buttons) {
		Alert alert = new Alert(type, text, buttons);
		alert.setTitle(title);
		alert.setHeaderText(title);
		// Sets the minimum height to the preferred height, so long texts make the pane taller
		// instead of being cut.
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		// null when the dialog is closed without pressing a button.
		return alert.showAndWait().orElse(null);
	}

	public void openWebpage(String url) {
		try {
			// A failure to start the opener is only logged; the caller gets no error.
			open(url);
		} catch (IOException ex) {
			App.LOG.warning("Unable to open " + url + " - " + ex.getMessage());
		}
	}

	/**
	 * A folder is opened itself, a file through the folder holding it.
	 */
	public void openExplorer(File file) throws IOException {
		// The absolute file is used first so that a bare file name still has a parent folder.
		open((file.isDirectory() ? file : file.getAbsoluteFile().getParentFile()).getAbsolutePath());
	}

	private static void open(String target) throws IOException {
		// Systems other than Windows and macOS are expected to have xdg-open on the path.
		String opener = SystemCommons.isWinOS() ? "explorer" : SystemCommons.isMac() ? "open" : "xdg-open";
		// Started and never waited for.
		new ProcessBuilder(opener, target).start();
	}
}
