package nova.auth;

import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import nova.MainApp;

/**
 * JavaFX entry point. start runs the login flow and then ends the process.
 */
public class AuthDialog extends Application {
	private static String AUTH_PROMPT = "Enter your Veltrix email address and password, and click \"Submit\"";
	private static String RESET_PROMPT = "Enter your Veltrix email address and click \"Reset Password\". A link will be sent to your Veltrix email address to complete the password reset." ;
	private static TextField emailField;
	private static PasswordField passwordField;

	private static ButtonType resetButtonType;
	private static ButtonType submitButtonType;

	/**
	 * Provides the possibility to auto-login a user if:
	 * * they have a saved account
	 * * the user exists online
	 * * the saved token is correct
	 * If any of the above are not achieved, then show login dialog
	 *
	 * If the email / password combination does not result in a User returned, then
	 * we need to show the authentication dialog to identify the correct User settings.
	 *
	 * If there is a timeout, then assume that the saved account is still valid
	 * @param keepOpen - not used
	 * @return true if a valid account is available
	 */
	private static boolean autoLogin(boolean keepOpen) {

		// Stays true when the saved token is accepted, when re-authentication succeeds, or when
		// the server times out. In those cases no dialog is shown. keepOpen is never read.
		boolean retVal = true;

		// Check if there is a saved file.
		String account = MainApp.loadEncrypted("account");

		if (account != null) {

			// There is an account saved, process it
			User savedAccount = new User(account);

			// Check for token
			String accountToken = savedAccount.getToken();

			if (accountToken == null) {
				// There is no token
				// Log in to get new token
				retVal = showAuthDialog(false,true);

			} else {

				// There is a token, check if it is valid
				User tokenAccount = User.fetchUser(accountToken);

				// The token was rejected, or the user could not be fetched. Either way, the saved
				// email and password are tried next.
				if (tokenAccount == null) {

					// The token is not valid, try logging in with email / password combination
					// Authenticate, get new token
					String authToken = AuthApi.authenticate(savedAccount.getEmail(), savedAccount.getPassword());
					if (authToken != null) {

						// Check for timeout
						if (authToken.equals("timeout")) {

							// Since there was a timeout then we assume the saved token should have worked, no action required
						} else {

							// Successfully logged in to server, save refreshed account info
							tokenAccount = User.fetchUser(authToken);

							if (tokenAccount != null) {
								// The password is copied over so that the stored record can
								// re-authenticate next time.
								tokenAccount.setPassword(savedAccount.getPassword());
								MainApp.storeEncrypted("account",tokenAccount.toString());
							} else {
								return showAuthDialog(false,true);
							}
						}
					} else {
						return showAuthDialog(false,true);
					}
				} else {
					tokenAccount.setPassword(savedAccount.getPassword());
					MainApp.storeEncrypted("account",tokenAccount.toString());
				}
			}

		} else {
			retVal = showAuthDialog(false,true);

		}

		return retVal;

	}


	/**
 	 * Creates and shows the authentication dialog
	 * @param resetPassword - indicates if the dialog should show for entry of email ("reset" mode) or
	 *                           password ("login" mode)
	 * @param keepOpen - if TRUE, a server timeout during login counts as a successful login
	 * @return a boolean value indicating successful authentication
	 */
	public static boolean showAuthDialog(boolean resetPassword, boolean keepOpen) {

		// Each pass builds a fresh dialog. A pass ends with tryAgain set only after an unknown
		// reset email or a failed login.
		boolean retVal = false;

		boolean tryAgain;

		do {

			tryAgain = false;

			// Create the custom dialog.
			Dialog dialog = new Dialog();
			dialog.setTitle(resetPassword ? "Veltrix Reset Password" : "Veltrix Authentication");
			VBox headerVBox = new VBox();
			headerVBox.getStylesheets().add(AuthDialog.class.getResource("resources/authstyle.css").toExternalForm());
			headerVBox.setStyle("-fx-padding: 5 5 5 5");
			headerVBox.setSpacing(10.0);

			HBox textHBox = new HBox();
			textHBox.setSpacing(300);
			textHBox.setStyle("-fx-background-color: lightblue");
			textHBox.setPadding(new Insets(10, 5, 10, 5));

			Label textLabel = new Label(resetPassword ? "Reset Password" : "Log In to your Veltrix Account");
			textLabel.setStyle("-fx-font-size: 18; -fx-padding: 30 0 0 30;");

			ImageView imageView = new ImageView(AuthDialog.class.getResource("resources/num1.png").toString());
			textHBox.getChildren().addAll(textLabel, imageView);

			TextArea prompt = new TextArea();
			prompt.setPrefHeight(100);
			prompt.setWrapText(true);
			prompt.getStyleClass().add("invis-text-area");
			prompt.setText(resetPassword ? RESET_PROMPT : AUTH_PROMPT);
			prompt.setEditable(false);

			headerVBox.getChildren().addAll(textHBox, prompt);
			dialog.getDialogPane().setHeader(headerVBox);

			// Dialog buttons
			submitButtonType = new ButtonType("Submit", ButtonBar.ButtonData.OK_DONE);
			resetButtonType = new ButtonType("Reset Password", ButtonBar.ButtonData.OK_DONE);

			if (resetPassword) {
				dialog.getDialogPane().getButtonTypes().addAll(resetButtonType, ButtonType.CANCEL);
			} else {
				dialog.getDialogPane().getButtonTypes().addAll(submitButtonType, ButtonType.CANCEL);
			}


			// Create the email and password labels and fields.
			GridPane grid = new GridPane();

			grid.setHgap(15);
			grid.setVgap(10);
			grid.setPadding(new Insets(20, 10, 30, 10));

			// The static fields are replaced on every pass, and the response handlers below read
			// them.
			emailField = new TextField();
			emailField.setPromptText("Email");
			passwordField = new PasswordField();
			passwordField.setPromptText("Password");

			grid.add(new Label("Email:"), 0, 0);
			grid.add(emailField, 1, 0);
			if (!resetPassword) {
				grid.add(new Label("Password:"), 0, 1);
				grid.add(passwordField, 1, 1);
			}

			// Enable/Disable login button depending on whether a email was entered.
			ButtonType activeButtonType = resetPassword ? resetButtonType : submitButtonType;
			Node activeButton = dialog.getDialogPane().lookupButton(activeButtonType);
			// The action button starts disabled and is enabled only while the email field holds
			// non-blank text.
			activeButton.setDisable(true);

			// Disable login button if email address is empty
			emailField.textProperty().addListener((observable, oldValue, newValue) -> {
				activeButton.setDisable(newValue.trim().isEmpty());
			});

			dialog.getDialogPane().setContent(grid);

			// Prefill fields if info from previous save
			TextField userField = emailField;
			TextField pwField = passwordField;

			// This runs after the listener is attached, so a prefilled email enables the button. A
			// retry shows the saved values again, not the text just typed.
			String acctStr = MainApp.loadEncrypted("account");
			if (acctStr != null) {
				// Prefill saved values
				User acct = new User(acctStr);
				userField.setText(acct.getEmail());
				String pwd = acct.getPassword();
				if (pwd != null) {
					// Filled even in reset mode, where the password field is not added to the
					// grid.
					pwField.setText(pwd);
				}

			}

			// Request focus on the email field by default.
			Platform.runLater(() -> emailField.requestFocus());

			// ----- Capture response
			Optional<ButtonType> response = dialog.showAndWait();
			// The Optional is empty when the dialog closes without a button, and that counts as
			// failure.
			if (response.isPresent()) {

				// ----- Response was made, check which button
				if (response.get() == resetButtonType) {

					// Reset password selected
					String email = emailField.getText();
					int status = AuthApi.requestPasswordReset(email);
					// The value 500 covers both a real server 500 and any IOException in
					// requestPasswordReset. Every other non-200 status is reported as an unknown
					// email.
					if (status == 200) {

						// Success
						// Alert with success message, then end
						Alert alert = new Alert(Alert.AlertType.INFORMATION);
						alert.setTitle("Reset Password");
						alert.setHeaderText("Password Reset Link Has Been Sent");
						alert.setContentText("A link for resetting your password has been sent to your account's email address.");
						alert.showAndWait();
						retVal = true;

					} else if (status == 500) {

						// Server error, no point in keeping in reset mode
						showAuthError();
						retVal = false;

					} else {

						// The email address does not exist on the server, keep in reset mode
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Reset Password Error");
						alert.setHeaderText("Unknown Email");
						alert.setContentText("The email address you submitted is unknown to Veltrix.\n\nPlease try again.");
						alert.showAndWait();
						// The next pass stays in reset mode even if this call started in login
						// mode.
						resetPassword = true;
						tryAgain = true;
						retVal = false;

					}

				} else if (response.get() == submitButtonType) {

					// Submit login selected
					String email = emailField.getText();
					String password = passwordField.getText();

					// Authenticate, get token
					String authToken = AuthApi.authenticate(email, password);
					boolean showError = false;
					if (authToken == null) {
						// Login failed
						showError = true;
						retVal = false;
					} else {

						// Check for timeout
						if (authToken.equals("timeout")) {
							// A timeout with keepOpen true counts as a login, but nothing is
							// stored.
							retVal = keepOpen;
							if (!retVal) showAuthError();

						} else {
							showError = false;
							retVal = true;

							// Successfully logged in to server, save account info
							User tokenAccount = User.fetchUser(authToken);

							// The token was issued, but the user could not be fetched. This is
							// treated as a failed login and the dialog is shown again.
							if (tokenAccount != null) {
								tokenAccount.setPassword(password);
								MainApp.storeEncrypted("account", tokenAccount.toString());
							} else {
								showError = true;
								retVal = false;
							}
						}
					}

					// There was a login error, throw error
					if (showError) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Login Error");
						alert.setHeaderText("Unknown Email / Password");
						alert.setContentText("The email address and/or password you submitted is unknown to Veltrix.\n\nPlease try again.");
						alert.showAndWait();
						tryAgain = true;

					}

				} else {

					// The cancel button was pressed
					retVal = false;
				}

			} else {

				// ----- Response was not made, return immediately
				retVal = false;
			}

		} while (tryAgain);

		return retVal;
	}

	/**
	 * Same prefill as inside showAuthDialog, with the target fields passed in.
	 */
	private static void prefillFields (TextField userField, TextField pwField) {
		String acctStr = MainApp.loadEncrypted("account");
		if (acctStr != null) {
			// Prefill saved values
			User acct = new User(acctStr);
			userField.setText(acct.getEmail());
			String pwd = acct.getPassword();
			if (pwd != null) {
				pwField.setText(pwd);
			}
		}
	}

	/**
	 * Follows the same outcome rules as the submit branch of showAuthDialog. On error it opens a
	 * new login dialog recursively and returns that result instead of looping.
	 */
	private static boolean attemptLogin (String email, String password, boolean keepOpen) {
		boolean retVal = false;
		String authToken = AuthApi.authenticate(email, password);
		boolean showError = false;
		if (authToken == null) {
			// Login failed
			showError = true;
			retVal = false;
		} else {

			// Check for timeout
			if (authToken.equals("timeout")) {
				retVal = keepOpen;
				if (!retVal) showAuthError();

			} else {
				showError = false;
				retVal = true;

				// Successfully logged in to server, save account info
				User tokenAccount = User.fetchUser(authToken);

				if (tokenAccount != null) {
					tokenAccount.setPassword(password);
					MainApp.storeEncrypted("account", tokenAccount.toString());
				} else {
					showError = true;
					retVal = false;
				}
			}
		}

		// There was a login error, throw error
		if (showError) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Login Error");
			alert.setHeaderText("Unknown Email / Password");
			alert.setContentText("The email address and/or password you submitted is unknown to Veltrix.\n\nPlease try again.");
			alert.showAndWait();
			retVal = showAuthDialog(false,keepOpen);
		}

		return retVal;
	}

	/**
	 * Same status handling as the reset branch of showAuthDialog. An unknown email opens a new
	 * reset dialog recursively, and that dialog's result is returned.
	 */
	private static boolean requestReset (String email, boolean keepOpen) {
		boolean retVal = false;
		int status = AuthApi.requestPasswordReset(email);
		if (status == 200) {

			// Success
			// Alert with success message, then end
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Reset Password");
			alert.setHeaderText("Password Reset Link Has Been Sent");
			alert.setContentText("A link for resetting your password has been sent to your account's email address.");
			alert.showAndWait();
			retVal = true;

		} else if (status == 500) {

			// Server error, no point in keeping in reset mode
			showAuthError();
			retVal = false;

		} else {

			// The email address does not exist on the server, keep in reset mode
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Reset Password Error");
			alert.setHeaderText("Unknown Email");
			alert.setContentText("The email address you submitted is unknown to Veltrix.\n\nPlease try again.");
			alert.showAndWait();
			retVal = showAuthDialog(true,keepOpen);

		}
		return retVal;
	}
	/**
	 * Same layout as in showAuthDialog. It reassigns the static fields and button types, so
	 * callers must read them after the last call.
	 */
	private static Dialog<ButtonType> buildDialog(boolean resetPassword) {

		// Create the custom dialog.
		Dialog dialog = new Dialog();
		dialog.setTitle(resetPassword ? "Veltrix Reset Password" : "Veltrix Authentication");
		VBox headerVBox = new VBox();
		headerVBox.getStylesheets().add(AuthDialog.class.getResource("resources/authstyle.css").toExternalForm());
		headerVBox.setStyle("-fx-padding: 5 5 5 5");
		headerVBox.setSpacing(10.0);

		HBox textHBox = new HBox();
		textHBox.setSpacing(300);
		textHBox.setStyle("-fx-background-color: lightblue");
		textHBox.setPadding(new Insets(10, 5, 10, 5));

		Label textLabel = new Label(resetPassword ? "Reset Password" : "Log In to your Veltrix Account");
		textLabel.setStyle("-fx-font-size: 18; -fx-padding: 30 0 0 30;");

		ImageView imageView = new ImageView(AuthDialog.class.getResource("resources/num1.png").toString());
		textHBox.getChildren().addAll(textLabel, imageView);

		TextArea prompt = new TextArea();
		prompt.setPrefHeight(100);
		prompt.setWrapText(true);
		prompt.getStyleClass().add("invis-text-area");
		prompt.setText(resetPassword ? RESET_PROMPT : AUTH_PROMPT);
		prompt.setEditable(false);

		headerVBox.getChildren().addAll(textHBox, prompt);
		dialog.getDialogPane().setHeader(headerVBox);

		// Dialog buttons
		submitButtonType = new ButtonType("Submit", ButtonBar.ButtonData.OK_DONE);
		resetButtonType = new ButtonType("Reset Password", ButtonBar.ButtonData.OK_DONE);

		if (resetPassword) {
			dialog.getDialogPane().getButtonTypes().addAll(resetButtonType, ButtonType.CANCEL);
		} else {
			dialog.getDialogPane().getButtonTypes().addAll(submitButtonType, ButtonType.CANCEL);
		}


		// Create the email and password labels and fields.
		GridPane grid = new GridPane();

		grid.setHgap(15);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 30, 10));

		emailField = new TextField();
		emailField.setPromptText("Email");
		passwordField = new PasswordField();
		passwordField.setPromptText("Password");

		grid.add(new Label("Email:"), 0, 0);
		grid.add(emailField, 1, 0);
		if (!resetPassword) {
			grid.add(new Label("Password:"), 0, 1);
			grid.add(passwordField, 1, 1);
		}

		// Enable/Disable login button depending on whether a email was entered.
		ButtonType activeButtonType = resetPassword ? resetButtonType : submitButtonType;
		Node activeButton = dialog.getDialogPane().lookupButton(activeButtonType);
		activeButton.setDisable(true);

		// Disable login button if email address is empty
		emailField.textProperty().addListener((observable, oldValue, newValue) -> {
			activeButton.setDisable(newValue.trim().isEmpty());
		});

		dialog.getDialogPane().setContent(grid);

		return dialog;
	}
	/**
	 * Shown when the server cannot be reached, which means a 500 on reset or a login timeout with
	 * keepOpen false.
	 */
	private static void showAuthError () {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Authentication Error");
		alert.setHeaderText("User Verification Error");
		alert.setContentText("This application was unable to contact\nthe Veltrix Server.\n\n" +
				"If this problem persists please contact Veltrix " +
				"using the Veltrix Support Webpage");
		alert.showAndWait();
	}

	/**
	 * Attempts to log in with the saved account, shows the authentication dialog
	 * if that fails, then exits the application.
	 *
	 * @param primaryStage
	 * @throws Exception
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {

		// Attempt AutoLogin
		// Check if there is a saved file.
		String account = MainApp.loadEncrypted("account");

		// Same decision sequence as autoLogin, but the dialog results are ignored.
		if (account != null) {

			// There is an account saved, process it
			User savedAccount = new User(account);

			// Check for token
			String accountToken = savedAccount.getToken();

			if (accountToken == null) {
				// There is no token
				// Log in to get new token
				showAuthDialog(false,true);

			} else {

				// There is a token, check if it is valid
				User tokenAccount = User.fetchUser(accountToken);

				if (tokenAccount == null) {

					// The token is not valid, try logging in with email / password combination
					// Authenticate, get new token
					String authToken = AuthApi.authenticate(savedAccount.getEmail(), savedAccount.getPassword());
					if (authToken != null) {

						// Check for timeout
						if (authToken.equals("timeout")) {

							// Since there was a timeout then we assume the saved token should have worked, no action required
						} else {

							// Successfully logged in to server, save refreshed account info
							tokenAccount = User.fetchUser(authToken);

							if (tokenAccount != null) {
								tokenAccount.setPassword(savedAccount.getPassword());
								MainApp.storeEncrypted("account",tokenAccount.toString());
							} else {
								showAuthDialog(false,true);
							}
						}
					} else {
						showAuthDialog(false,true);

					}
				} else {
					tokenAccount.setPassword(savedAccount.getPassword());
					MainApp.storeEncrypted("account",tokenAccount.toString());
				}
			}

		} else {
			showAuthDialog(false,true);
		}

		// Runs whatever the login outcome, ending the JVM after the flow finishes.
		System.exit(0);

	}

	/**
	 * launch() with no class argument starts this class, because it is called from inside it.
	 */
	private static void runApp () {
		launch();
	}

}
