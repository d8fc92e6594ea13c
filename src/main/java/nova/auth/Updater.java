/*
 * Downloads an application update and, on macOS and Windows, runs its installer while showing
 * progress in a JavaFX dialog. main reads the download URL, app name, platform and optional file
 * name, and initialize fills the per-platform command and file maps. launch then leads to start,
 * which calls go and exits the JVM. go builds the progress and password dialogs, starts the
 * Download service on a background thread and blocks on the dialog. The service writes progress
 * into the shared text area and returns an InstallState, which the success handler uses to decide
 * whether to close the dialog; worker code reaches the UI only through Platform.runLater or Synch.
 */
package nova.auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.EnumMap;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

public class Updater extends Application {


	/**
	 * Keyed by platform and filled once in initialize: the installer command line, the launch
	 * command and the download file name.
	 */
	private final static EnumMap<PlatformId, String[]> platformToInstall = new EnumMap<PlatformId, String[]> (PlatformId.class);
	private final static EnumMap<PlatformId, String>   platformToCmd     = new EnumMap<PlatformId, String>   (PlatformId.class);
	private final static EnumMap<PlatformId, String>   platformToDest    = new EnumMap<PlatformId, String>   (PlatformId.class);
	/**
	 * Downloads for macOS and Windows are written here, and cleanup deletes them from here.
	 */
	private final static String tmpdir = System.getProperty("java.io.tmpdir");
	private static ButtonType launchButtonType;
	/**
	 * Shared by the dialog and the download task. buildDialog creates it, so go must build the
	 * dialog before the service starts.
	 */
	private static TextArea info;
	private static PasswordField password;
	/**
	 * Set on the FX thread by the password prompt and read by the download thread once
	 * Synch.schedule returns; null means the prompt was cancelled.
	 */
	private static String pw = null;
	private static InstallState installState = InstallState.PreInstall;
	private static Dialog<String> pwDialog;


	static String url;

	static String app = null;

	/**
	 * On Linux this is the download target given as the fourth argument; on other platforms
	 * initialize replaces it with the fixed name from platformToDest.
	 */
	static String destFile = null;

	static PlatformId platformId;

	/**
	 * Sequence:
	 * 1. build dialog
	 * 2. launch async background file download and install
	 * 3. on download / install completion callback, then
	 *      optionally launch app (user requested)
	 *      delete download
	 */

	public static void go() {
		try {
			final Dialog<ButtonType> dialog = buildDialog();
			pwDialog = buildPWDialog();
			// Windows has no Close button and only macOS has Launch, so those references stay null
			// elsewhere; later code touches each button only on platforms where it exists.
			final Button  closeButton =  platformId == PlatformId.windows ? null : (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
			final Button  cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
			final Button  launchButton = platformId == PlatformId.macos ?   (Button) dialog.getDialogPane().lookupButton(launchButtonType) : null;
			if (platformId == PlatformId.macos) {
				closeButton.setDisable(true);
				launchButton.setDisable(true);
			}
			cancelButton.setDisable(false);

			// Static state is reset on every call so values from an earlier run do not carry into
			// this one.
			installState = InstallState.PreInstall;

			pw = null;
			password.clear();
			info.clear();
			if (platformId != PlatformId.linux) {
				info.setText("When asked, be sure to select the standard installation location.\n");
			}
			else {
				info.clear();
			}
			info.appendText("Contacting Download Server...");
			final Download download = new Download();
			download.setPath(url);
			download.setLaunch(launchButton);
			download.setClose(closeButton);
			download.setCancel(cancelButton);
			download.setOnCancelled(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					installState = InstallState.Cancelled;
					dialog.close();
				}						
			});
			download.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					// The service value is the InstallState returned by downloadFile. Windows
					// closes the dialog on any outcome, while macOS and Linux stay open after
					// success so the user can press Launch or Close.
					installState = ((Service<InstallState>) event.getSource()).getValue();
					if (installState == InstallState.Success) {
						if (platformId != PlatformId.linux) {
							info.appendText("\nInstallation Complete");
						}						
					}
					if (platformId == PlatformId.windows || installState == InstallState.Cancelled || installState == InstallState.BadPW || installState == InstallState.BadDownload) {
						dialog.close();
					}						
				}						
			});
			download.start();
			// Blocks until the dialog closes, by a button or by the handlers above. An empty
			// result or Cancel cancels the service; if the service has already finished, cancel
			// has no effect.
			final Optional<ButtonType> result = dialog.showAndWait();
			if ( !result.isPresent() || result.get() == ButtonType.CANCEL) {
				download.cancel();
			}
			if (result.isPresent() && result.get() == launchButtonType) {
				try {
					String platformExec = platformToCmd.get(platformId);
					// Only macOS offers Launch, so this runs the open command built in initialize.
					// Any output on standard error counts as failure, as does an exception, and
					// both show the manual-launch alert.
					Process p = Runtime.getRuntime().exec(platformExec);
					p.waitFor();
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					StringBuffer buf = new StringBuffer();
					String line;
					while ( ( line = reader.readLine()) != null) {
						buf.append(line).append("\n");
					}
					if (buf.toString().trim().length() > 0) {
						launchError();
					}
				}
				catch (Exception e) {
					launchError();
				}
			}
		}
		finally {
			// Runs whatever the outcome, so the downloaded file is also removed after a cancel or
			// a failure.
			cleanup();
		}
	}
	
	private static void launchError() {
		final Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Launch Error");
		alert.setHeaderText("Launch Error");
		alert.setContentText("Please launch manually.");
		alert.showAndWait();
		
	}

	public static void cleanup() {
		// Linux downloads go to the path given as an argument and are needed for manual
		// installation, so nothing is deleted.
		if (platformId == PlatformId.linux) {
			return;
		}
		info.appendText("\nPreforming clean up...");			
		File f = new File(tmpdir, destFile);
		if (f.exists()) {
			f.delete();
		}
		f = new File(tmpdir, "updater.jar");
		if (f.exists()) {
			f.delete();				
		}			
	}

	/**
	 * OK stays disabled while the field is empty or whitespace only. The converter returns the
	 * typed text for OK and null otherwise, and downloadFile treats null as a cancelled install.
	 */
	private static Dialog<String> buildPWDialog() {

		final Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Password Dialog");
		dialog.setHeaderText("Enter Administrator Password");

		// Set the button types.
		final ButtonType okButtonType = new ButtonType("OK", ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

		password = new PasswordField();
		password.setPromptText("Password");

		// Enable/Disable OK button depending on whether a password was entered.
		Node loginButton = dialog.getDialogPane().lookupButton(okButtonType);
		loginButton.setDisable(true);

		// Do some validation (using the Java 8 lambda syntax).
		password.textProperty().addListener((observable, oldValue, newValue) -> {
			loginButton.setDisable(newValue.trim().isEmpty());
		});

		StackPane grid = new StackPane();
		grid.getChildren().add(password);

		dialog.getDialogPane().setContent(grid);

		// Request focus on the password field by default.
		Platform.runLater(() -> password.requestFocus());

		// Return the entered password when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButtonType) {
				return password.getText();
			}
			return null;
		});

		return dialog;
	}

	private static Dialog<ButtonType> buildDialog() {
		final Dialog<ButtonType> progressDialog = new Dialog<>();
		progressDialog.setTitle("Sampleware Application Updater");
		Label lbl = new Label("Updating Sampleware");
		lbl.setStyle("-fx-font-size: 16; -fx-padding: 10 0 10 5;");
		info = new TextArea();
		info.setPrefHeight(150);
		info.setWrapText(true);
		info.setEditable(false);
		progressDialog.getDialogPane().setHeader(lbl);

		launchButtonType = new ButtonType("Launch App", ButtonData.OTHER);
		final ButtonType closeButtonType = ButtonType.CLOSE;

		// Linux gets Close and Cancel, with Close disabled until the download ends. macOS adds
		// Launch, with Launch and Close disabled until the install succeeds. Windows has only
		// Cancel because its dialog closes itself when done.
		switch (platformId) {
		case linux:
			progressDialog.getDialogPane().getButtonTypes().addAll(closeButtonType, ButtonType.CANCEL);
			Node exitButton = progressDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
			exitButton.setDisable(true);
			break;
		case macos:
			progressDialog.getDialogPane().getButtonTypes().addAll(launchButtonType, closeButtonType, ButtonType.CANCEL);
			Node launchApp = progressDialog.getDialogPane().lookupButton(launchButtonType);
			launchApp.setDisable(true);
			Node closeButton = progressDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
			closeButton.setDisable(true);
			break;				
		case windows:
			progressDialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
			break;
		}

		progressDialog.getDialogPane().setContent(info);

		return progressDialog;
	}

	static void initialize() {
		
		int winIdx = tmpdir.lastIndexOf("\\Temp");
		String destPath = tmpdir.substring(0, winIdx + 1);
		
		platformToDest.put(PlatformId.macos, "sampleware.pkg");
		platformToDest.put(PlatformId.windows, "sampleware.exe");

		platformToCmd.put(PlatformId.macos, String.format("open /Applications/%s.app", app));
		platformToCmd.put(PlatformId.windows, String.format("%s\\%s\\%s.exe", destPath, app, app));
		platformToCmd.put(PlatformId.linux, null);

		// Non-Linux platforms always use the fixed name from platformToDest, replacing any fourth
		// argument.
		if (platformId != PlatformId.linux) {
			destFile = platformToDest.get(platformId);
		}
		// macOS runs the package through a shell with open -W, so the process lasts until the
		// installer exits; Windows runs the downloaded executable directly.
		platformToInstall.put(PlatformId.macos, new String[] {"/bin/sh", "-c", String.format("open -W %s", new File(tmpdir, destFile).getPath())} );
		platformToInstall.put(PlatformId.windows, new String[] {new File(tmpdir, destFile).getPath()});
		platformToInstall.put(PlatformId.linux, null);
	}

	@Override
	public void start(Stage stage) throws Exception {

		go();
		// go blocks until the update flow ends, and exit then stops the JVM without waiting for
		// other threads.
		System.exit(0);
	}

	public static void main(String[] args) {

		// The first two arguments are required. The third must match a PlatformId name exactly,
		// case included; a missing or unknown value falls back to macOS.
		url = args[0];
		app = args[1];

		try {
			platformId = Enum.valueOf(PlatformId.class, args[2]);
		} 
		catch (Exception e) {
			platformId = PlatformId.macos;
		}
		if (args.length > 3) {
			destFile = args[3];
		}

		initialize();

		launch();
	}



	/**
	 * Runs a block on the FX application thread from any thread: inline when already on that
	 * thread, otherwise posted with runLater.
	 */
	public static class Synch {
		private Runnable code;

		public Synch(Runnable code) {
			super();
			this.code = code;
		}

		/**
		 * Posts the block and returns without waiting, so the later notify finds no waiter.
		 */
		public synchronized void go() {
			if (Platform.isFxApplicationThread()) {
				code.run();
			}
			else {
				Platform.runLater(() -> {
					code.run();
					notifyX();
				});
			}
		}

		/**
		 * Blocks the caller until the posted block has finished. wait releases this monitor so the
		 * posted code can take it in notifyX, and notify wakes the caller. An interrupt ends the
		 * wait early and is ignored.
		 */
		public synchronized void schedule() {
			if (Platform.isFxApplicationThread()) {
				code.run();
			}
			else {
				Platform.runLater(() -> {
					code.run();
					notifyX();
				});
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void notifyX() {
			notify();
		}
	}


	/**
	 * The task downloads the update and runs the installer. The Button properties carry the
	 * dialog's buttons so the task can switch them when it ends, and any of them may be null on
	 * platforms that lack that button.
	 */
	static class Download extends Service<InstallState> {

		private StringProperty path = new SimpleStringProperty(this, "path");
		public final void setPath(String value) {
			path.set(value);
		}

		public final String getPath() {
			return path.get() ;
		}

		public final StringProperty pathProperty() {
			return path;
		}

		public final ObjectProperty<Button> launch = new SimpleObjectProperty<Button>();

		public final void setLaunch(Button value) {
			launch.set(value);
		}

		public final Button getLaunch() {
			return launch.get() ;
		}

		public final ObjectProperty<Button> launchProperty() {
			return launch;
		}

		public final ObjectProperty<Button> close = new SimpleObjectProperty<Button>();

		public final void setClose(Button value) {
			close.set(value);
		}

		public final Button getClose() {
			return close.get() ;
		}

		public final ObjectProperty<Button> closeProperty() {
			return close;
		}

		public final ObjectProperty<Button> cancel = new SimpleObjectProperty<Button>();

		public final void setCancel(Button value) {
			cancel.set(value);
		}

		public final Button getCancel() {
			return cancel.get() ;
		}

		public final ObjectProperty<Button> cancelProperty() {
			return cancel;
		}

		private static File dest = null;

		@Override
		protected Task<InstallState> createTask() {
			final String filePath = getPath();
			final Button launchButton = getLaunch();
			final Button closeButton = getClose();
			final Button cancelButton = getCancel();

			return new Task<InstallState>() {
				@Override
				protected InstallState call() throws Exception {

					// Two one-second pauses let the progress messages show. A cancel during either
					// pause interrupts the sleep and ends the task as cancelled.
					Thread.sleep(1000);
					Platform.runLater(() -> info.appendText("\nDownloading File..."));
					Thread.sleep(1000);
					if (isCancelled()) {
						return InstallState.Cancelled;
					}

					return downloadFile(this, filePath, launchButton, closeButton, cancelButton);
				}
			};
		}

		private InstallState downloadFile(Task<InstallState> task, final String url1, final Button launchButton, final Button closeButton, final Button cancelButton) {

			InstallState downloadStatus = InstallState.PreInstall;

			// Appends one dot every 300 ms while the copy runs. It posts through runLater because
			// the timer thread must not touch the text area directly.
			final TimerTask repeatedTask = new TimerTask() {
				public void run() {
					Platform.runLater(() -> info.appendText("."));
				}
			};

			try {
				final URL download = new URL(url1);
				dest = platformId == PlatformId.linux ? new File(destFile) : new File(tmpdir, destFile);

				new Timer(true).schedule(repeatedTask, 300, 300);
				// Connection and read timeouts are 1000 ms each; a longer stall throws and is
				// reported as BadDownload.
				FileUtils.copyURLToFile(download, dest, 1000, 1000);

				repeatedTask.cancel();

				// A cancellation requested during the copy is noticed only here, after the copy
				// returns.
				if (task.isCancelled()) {
					return InstallState.Cancelled;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				if (task.isCancelled()) {
					return InstallState.Cancelled;
				}

				// Linux stops after the download because the user installs by hand, so only Close
				// is enabled and Success is returned.
				if (platformId == PlatformId.linux) {
					Platform.runLater(() -> {
						cancelButton.setDisable(true);
						closeButton.setDisable(false);
						info.appendText("\nDownload Complete\nYou must first exit Sampleware, then open or expand the \"tgz\" file containing the update.\nSee Install.txt in the update folder for complete installation instructions.");
					});
					return InstallState.Success;
				}
				Platform.runLater(() -> info.appendText("\nDownload Complete\nLaunching installer..."));
				// Reruns the installer while it reports a wrong password. Each pass starts as
				// Success and reads standard error after the process ends; the while condition
				// stops at the first line that checkError classifies as a problem, and that state
				// becomes the status.
				do {
					String platformExec[] = platformToInstall.get(platformId);
					Process p = Runtime.getRuntime().exec(platformExec);
					if (task.isCancelled()) {
						return(InstallState.Cancelled);
					}
					p.waitFor();
					downloadStatus = InstallState.Success;	
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					String line;
					while ((line = reader.readLine()) != null && (downloadStatus = checkError(line)) == InstallState.Success);
					// Prompts again, blocking this thread until the dialog closes; a null password
					// ends the loop as Cancelled.
					if (downloadStatus == InstallState.BadPW) {
						password.clear();
						Synch synch = new Synch(() -> {
							Optional<String> result = pwDialog.showAndWait();
							pw = result.orElse(null);
							result.ifPresent(text -> pw = text);
						});
						synch.schedule();
						if (pw == null) {
							downloadStatus = InstallState.Cancelled;
							break;
						}
						Platform.runLater(() -> info.appendText("\nRetrying installer..."));
					}
				} while (downloadStatus == InstallState.BadPW);
				// Only macOS enables Launch and Close here; on Windows the success handler closes
				// the dialog instead.
				if (platformId == PlatformId.macos && downloadStatus == InstallState.Success) {
					Platform.runLater(() -> {
						launchButton.setDisable(false);
						closeButton.setDisable(false);
						cancelButton.setDisable(true);
					});
				}

			}
			catch (Exception f) {
				downloadStatus = InstallState.BadDownload;
				Synch synch = new Synch(() -> {
					final Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Install Error");
					alert.setHeaderText("Download Error");
					alert.setContentText("The update could not be downloaded at this time. Please try again later.");
					alert.showAndWait();
				});
				synch.schedule();
			}
			finally {
				// Stops the dot timer on every exit path, including early returns and exceptions.
				repeatedTask.cancel();
			}
			return downloadStatus;
		}

		/**
		 * Classifies one installer error line by substring: "incorrect password" gives BadPW,
		 * "does not exist" gives BadDownload, and anything else gives Success. Both problem cases
		 * show a blocking alert before returning.
		 */
		private InstallState checkError(String line) {
			InstallState status = InstallState.Success;
			if (line.contains("incorrect password")) {
				status = InstallState.BadPW;
				Synch synch = new Synch(() -> {
					final Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Install Error");
					alert.setHeaderText("Incorrect Administrator Password");
					alert.setContentText("The Administrator Password you provided is incorrect. Please try again.");
					alert.showAndWait();
				});
				synch.schedule();
			}
			else if (line.contains("does not exist")) {
				status = InstallState.BadDownload;
				Synch synch = new Synch(() -> {
					final Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Install Error");
					alert.setHeaderText("Download Error");
					alert.setContentText("The update could not be downloaded at this time. Please try again later.");
					alert.showAndWait();
				});
				synch.schedule();
			}
			return status;
		}
	}

	/**
	 * PreInstall is the state before any task result exists; the others are the outcomes
	 * downloadFile can return.
	 */
	enum InstallState {PreInstall, Success, Cancelled, BadPW, BadDownload};

	/**
	 * Constant names are matched against the third command-line argument, so their exact lowercase
	 * spelling matters.
	 */
	static enum PlatformId {macos, windows,  linux};
}
