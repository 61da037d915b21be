/*
 * Uploads the extracted chat data to Google Drive as a chain of background tasks, each shown in
 * the task progress view. initialize calls doFirst, which by default is doCompress. After the user
 * agrees to authorise, the Drive service is built off the FX thread, the Media folder is zipped
 * and a Drive folder is fetched. The user then chooses to upload only the chat storage file or the
 * media zip as well. The upload success handlers share the completed and singleFileMode flags
 * through isCompleted, so the after-upload hooks run once, when the last upload finishes;
 * subclasses can override doFirst and both hooks.
 */
package com.daldenix.wmextractor.ui;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.daldenix.wmextractor.tasks.AbstractFAWMTask;
import com.daldenix.wmextractor.tasks.FolderCompressorWorker;
import com.daldenix.wmextractor.tasks.GoogleDriveFolderGetterWorker;
import com.daldenix.wmextractor.tasks.GoogleDriveUploadWorker;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.HumanReadableSize;
import com.daldenix.wmextractor.utils.SystemCommons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.control.TaskProgressView;

public class GoogleDriveController extends AbstractController implements Initializable {

	/**
	 * The drive.file scope limits access to files this app creates or opens.
	 */
	private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");

	private final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

	@FXML
	public TaskProgressView taskProgressView;

	/*
	 * single mode upload: only ChatStorage.sqlite will be uploaded
	 */
	protected boolean singleFileMode = false;

	// set once the first of the two uploads (ChatStorage.sqlite and Media.zip) has completed
	private boolean completed = false;

	/**
	 * Prepares the progress view before doFirst adds any task to it.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		taskProgressView.setRetainTasks(true);
		// The cast means every task added to the view must be an AbstractFAWMTask, whose getIcon
		// supplies its graphic; retained tasks stay listed after they finish.
		taskProgressView.setGraphicFactory((Callback<AbstractFAWMTask, Node>) task -> task.getIcon());

		try {
			doFirst();
		} catch (Exception e) {
			App.LOG.severe(e.getMessage());

			dialogError(e);
		}
	}

	/**
	 * Entry point of the chain, run once from initialize; any exception it throws is logged and
	 * shown.
	 */
	protected void doFirst() throws Exception {
		// Default: compress and upload to Google Drive
		doCompress();
	}

	/**
	 * Loads the client secrets from the classpath resource and authorises the stored user "user".
	 * The credential is kept in the token folder, so a later run with a valid stored credential
	 * skips browser consent; otherwise consent redirects to a local receiver on port 7777.
	 */
	private Credential getCredentials(NetHttpTransport HTTP_TRANSPORT) throws IOException {
		// load credentials.json from the classpath
		InputStream in = getClass().getClassLoader().getResourceAsStream(Constants.CREDENTIALS_FILE_PATH);
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));

		// Build flow and trigger user authorization request.
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
				.setAuthorizationServerEncodedUrl(clientSecrets.getDetails().getAuthUri())
				.setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri()))
				.setDataStoreFactory(new FileDataStoreFactory(SystemCommons.getTokenFolder())).build();
		LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(7777).build();
		return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
	}

	protected Drive getDriveService() throws Exception {
		try {
			final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
			// The google.drive.url system property can change the root URL; without it
			// Drive.DEFAULT_ROOT_URL is used.
			return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, getCredentials(HTTP_TRANSPORT)).setApplicationName(App.APP_NAME)
					.setRootUrl(System.getProperty("google.drive.url", Drive.DEFAULT_ROOT_URL))
					.build();
		} catch (Exception ex) {
			// Logs the full stack trace, then rethrows so that withDriveService shows the error.
			App.LOG.severe(ExceptionUtils.getStackTrace(ex));

			throw ex;
		}
	}

	/**
	 * The Drive service is built, and may wait for the browser's consent, on a thread of its own so
	 * the window stays responsive; then it is handed to the FX thread. A failure shows its error.
	 */
	protected void withDriveService(Consumer<Drive> then) {
		new Thread(() -> {
			try {
				final Drive driveService = getDriveService();
				Platform.runLater(() -> then.accept(driveService));
			} catch (Exception e) {
				dialogError(e);
			}
		}).start();
	}

	protected Optional<ButtonType> showGoogleDriveRequestForAuth() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(getString("authorization"));
		alert.setHeaderText(getString("google.drive.authorization"));
		alert.setContentText(getString("gdrive_authorization"));

		return alert.showAndWait();
	}

	/**
	 * Compress on local disk, then upload to Google Drive
	 * 
	 * @throws Exception
	 */
	public void doCompress() throws Exception {
		// All three paths lie in the extraction folder; the zip is written beside the Media
		// folder, not inside it.
		final File mediaFolder = new File(SystemCommons.getExtractionFolder(), "Media");
		final File targetMediaZip = new File(SystemCommons.getExtractionFolder(), Constants.MEDIA_ZIP);
		final File chatStorage = new File(SystemCommons.getExtractionFolder(), Constants.CHATSTORAGE);

		// Ask Google Drive authorization
		Optional<ButtonType> result = showGoogleDriveRequestForAuth();
		// Only OK continues; any other answer ends the flow here.
		if (result.get() == ButtonType.OK) {
			App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("googledrive_auth_granted").sendAsync();

			// compression starts once the Drive service is there
			withDriveService(driveService -> {
				// Runs on the FX thread once the Drive service exists; the compressor zips the
				// Media folder into the media zip, and its success starts the Drive folder lookup.
				FolderCompressorWorker folderCompressorWorker = setupFolderCompressorWorker(mediaFolder, targetMediaZip, chatStorage,
						driveService);

				// Own thread, so the FX thread stays free while the zip is written.
				new Thread(folderCompressorWorker).start();
			});
		} else {
			App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("googledrive_auth_denied").sendAsync();
		}
	}

	/**
	 * Gate for the after-upload hooks, called from each upload's success handler. In single-file
	 * mode it always answers true. Otherwise the first call flips completed and answers false, and
	 * every later call answers true. Example: with messages and media both uploading, the first to
	 * finish gets false and the second gets true, which triggers the hooks.
	 */
	private synchronized boolean isCompleted() {
		if (singleFileMode) {
			return true;
		}
		if (!completed) {
			// do nothing but set this flag as true, then the next caller will return true
			completed = true;

			return false;
		}
		// some else returned before, then this returns true
		return true;
	}

	/**
	 * Fetches the Drive parent folder on a new thread; its success handler asks what to upload.
	 */
	private void doStartUpload(File chatStorage, File targetMediaZip, Drive driveService) throws Exception {
		GoogleDriveFolderGetterWorker googleDriveFolderGetterWorker = setupGoogleDriveFolderGetterWorker(chatStorage, targetMediaZip, driveService);

		new Thread(googleDriveFolderGetterWorker).start();
	}

	/**
	 * Each call runs one upload task on a fresh thread, listed in the progress view.
	 */
	void doUploadFile(com.google.api.services.drive.model.File parent, File file, Drive driveService) {
		GoogleDriveUploadWorker googleDriveUploadWorker = setupGoogleDriveUploadWorker(parent, file, driveService);

		new Thread(googleDriveUploadWorker).start();
	}

	private FolderCompressorWorker setupFolderCompressorWorker(final File mediaFolder, final File targetMediaZip, final File chatStorage,
			final Drive driveService) {
		final FolderCompressorWorker folderCompressorWorker = new FolderCompressorWorker(mediaFolder, targetMediaZip);
		folderCompressorWorker.setOnFailed(event -> {
			dialogError(folderCompressorWorker.getException());
		});
		folderCompressorWorker.setOnSucceeded(event -> {
			App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("zip_ok").sendAsync();
			notificationInfo(getString("media.folder.compressed"), String.format(getString("media.folder.compressed.in.s"), targetMediaZip.getAbsolutePath()));

			// If starting the folder lookup fails, the error is logged and shown, and nothing is
			// uploaded.
			try {
				doStartUpload(chatStorage, targetMediaZip, driveService);
			} catch (Exception e) {
				App.LOG.severe(e.getMessage());

				dialogError(e);
			}
		});

		// Added to the view before its thread starts, so it is listed from the beginning.
		taskProgressView.getTasks().add(folderCompressorWorker);
		return folderCompressorWorker;
	}

	private GoogleDriveFolderGetterWorker setupGoogleDriveFolderGetterWorker(final File chatStorage, final File targetMediaZip,
			final Drive driveService) throws Exception {
		final GoogleDriveFolderGetterWorker googleDriveFolderGetterWorker = new GoogleDriveFolderGetterWorker(driveService);
		googleDriveFolderGetterWorker.setOnFailed(event -> {
			App.LOG.severe(ExceptionUtils.getStackTrace(googleDriveFolderGetterWorker.getException()));

			// if error, token could be corrupted... so need to clean up
			if (googleDriveFolderGetterWorker.getException() instanceof TokenResponseException) {
				// Removing the token folder makes getCredentials run browser consent again on the
				// next attempt; a failed delete is only logged.
				File tokenFolder = SystemCommons.getTokenFolder();
				if (tokenFolder.exists()) {
					App.LOG.warning("Cleaning up Google Drive token folder " + tokenFolder.getAbsolutePath());
					try {
						FileUtils.deleteDirectory(tokenFolder);
					} catch (IOException e) {
						App.LOG.severe("Error cleaning up Google Drive token folder");
					}
				}

				dialogError("Error authenticating to Google Drive: please try again, old credentials have been cleaned up",
						googleDriveFolderGetterWorker.getException().getMessage());
			} else {
				dialogError(googleDriveFolderGetterWorker.getException());
			}
		});
		// Runs on the FX thread with the folder returned by the lookup; the dialog blocks until
		// the user chooses.
		googleDriveFolderGetterWorker.setOnSucceeded(event -> {
			App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("gdrive_folder_ok").sendAsync();

			com.google.api.services.drive.model.File parent = googleDriveFolderGetterWorker.getValue();

			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle(getString("confirmation"));
			alert.setHeaderText(getString("do.you.want.to.upload.medias.too"));
			// File.length gives 0 for a missing file, so such a file is reported with a size of 0.
			alert.setContentText(String.format(getString("warning_time"), HumanReadableSize.humanReadableByteCount(chatStorage.length()),
					HumanReadableSize.humanReadableByteCount(targetMediaZip.length())));

			ButtonType buttonMessagesOnly = new ButtonType(getString("only.messages"), ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonAll = new ButtonType(getString("everything"), ButtonBar.ButtonData.NO);

			alert.getButtonTypes().setAll(buttonMessagesOnly, buttonAll);

			Optional<ButtonType> result = alert.showAndWait();
			// The media zip upload starts first, so it runs in parallel with the chat storage
			// upload started below.
			if (result.get() == buttonAll) {
				// also Media.zip
				doUploadFile(parent, targetMediaZip, driveService);
			} else {
				// only ChatStorage.sqlite
				singleFileMode = true;
			}

			// always ChatStorage.sqlite
			doUploadFile(parent, chatStorage, driveService);
		});

		taskProgressView.getTasks().add(googleDriveFolderGetterWorker);
		return googleDriveFolderGetterWorker;
	}

	private GoogleDriveUploadWorker setupGoogleDriveUploadWorker(final com.google.api.services.drive.model.File parent, final File file,
			final Drive driveService) {
		final GoogleDriveUploadWorker googleDriveUploadWorker = new GoogleDriveUploadWorker(parent, file, driveService);
		// Builds an error that adds manual-upload instructions and offers a button passing the
		// extraction folder to openExplorer.
		googleDriveUploadWorker.setOnFailed(event -> {
			String msg = googleDriveUploadWorker.getException().getMessage() + "\n\n"
					+ String.format(getString("google.drive.upload.manually"), Constants.CHATSTORAGE, Constants.MEDIA_ZIP);

			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.ERROR, msg, ButtonType.CANCEL);
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				alert.setTitle(getString("error"));
				alert.setHeaderText(getString("upload.failed"));
				ButtonType buttonShowItunesBackupFolder = new ButtonType(getString("show.itunes.folder"), ButtonBar.ButtonData.OK_DONE);

				alert.getButtonTypes().add(buttonShowItunesBackupFolder);

				Optional<ButtonType> result = alert.showAndWait();
				// Only the added button opens the folder; an IOException from it is printed and
				// otherwise ignored.
				if (result.isPresent() && result.get() == buttonShowItunesBackupFolder) {
					try {
						openExplorer(SystemCommons.getExtractionFolder());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		});
		googleDriveUploadWorker.setOnSucceeded(event -> {
			App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("upload_" + file.getName()).sendAsync();

			notificationInfo(getString("success"), String.format(getString("s.uploaded.on.google.drive"), file.getName()));

			// Only the upload that isCompleted lets through runs the hooks: parent is the shared
			// Drive folder, and the file is this worker's returned Drive entry.
			if (isCompleted()) {
				afterUploadParentHandler(parent);
				afterUploadFileHandler(googleDriveUploadWorker.getValue());
			}
		});

		taskProgressView.getTasks().add(googleDriveUploadWorker);
		return googleDriveUploadWorker;
	}

	/**
	 * Do something after a successfull upload
	 * 
	 * @param parent
	 *            the parent folder on Google Drive
	 */
	protected void afterUploadParentHandler(com.google.api.services.drive.model.File parent) {
		// Offers to open the Drive folder's web view link, then opens a fixed help page whatever
		// the choice.
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION, getString("uploaded_success_after"), ButtonType.CANCEL);

			alert.setTitle(getString("success"));
			alert.setHeaderText(getString("uploaded.completed"));
			ButtonType openGoogleDriveFolderButton = new ButtonType(getString("show.google.drive.folder"), ButtonBar.ButtonData.OK_DONE);

			alert.getButtonTypes().add(openGoogleDriveFolderButton);

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == openGoogleDriveFolderButton) {
				App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("show_gdrive_folder").sendAsync();

				openWebpage(parent.getWebViewLink());
			}

			openWebpage("https://www.migrator-vendor.example/faq/how-migrate-through-google-drive");
		});
	}

	/**
	 * Do something after a successfull upload
	 * 
	 * @param file
	 *            the uploaded file on Google Drive
	 */
	protected void afterUploadFileHandler(com.google.api.services.drive.model.File file) {
		// by default do nothing
	}
}
