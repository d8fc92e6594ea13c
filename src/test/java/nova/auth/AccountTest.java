package nova.auth;

import static nova.auth.AuthTestSupport.async;
import static nova.auth.AuthTestSupport.button;
import static nova.auth.AuthTestSupport.pane;
import static nova.auth.AuthTestSupport.press;
import static nova.auth.AuthTestSupport.showing;
import static nova.auth.AuthTestSupport.text;
import static nova.auth.AuthTestSupport.type;
import static nova.auth.AuthTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import nova.MainApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SignInServer;

/**
 * The Account menu (RootLayoutController.handleAccount calls
 * AuthDialog.showAuthDialog(id.equals("AccountChangePassword"), false)) against the sign-in stand-in.
 */
class AccountTest {

	/**
	 * Window titles, matched exactly by waitFor.
	 */
	private static final String SIGN_IN = "Veltrix Authentication";
	private static final String RESET = "Veltrix Reset Password";

	private static SignInServer server;
	private static String savedAccount;

	@BeforeAll
	static void setUp() throws Exception {
		// This loads AuthTestSupport first, whose static block sets java.util.prefs.userRoot
		// before any Preferences is read below.
		server = AuthTestSupport.signInServer();
		AuthTestSupport.startFX();
		// Kept so that restore() can put back whatever account the test preferences held before
		// these tests overwrote it.
		savedAccount = Preferences.userNodeForPackage(MainApp.class).get("account", null);
	}

	@AfterAll
	static void restore() {
		AuthTestSupport.stopSignInServer();
		Preferences prefs = Preferences.userNodeForPackage(MainApp.class);
		// Preferences.put refuses null, so an account that was absent is removed instead.
		if (savedAccount == null) prefs.remove("account");
		else prefs.put("account", savedAccount);
	}

	private List<Stage> before;

	@BeforeEach
	void noStoredAccount() throws Exception {
		// Each test starts with no stored account, so a refused sign-in can assert that nothing
		// was stored.
		MainApp.storeEncrypted("account", null);
		// Taken after the reset, so closeNew closes only the windows this test opened.
		before = showing();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		AuthTestSupport.closeNew(before);
	}

	/** Account > Sign In... (false) or Account > Change Password... (true). */
	private static CompletableFuture<Boolean> account(boolean changePassword) {
		// showAuthDialog shows a dialog and waits for it. Run through fx it would block the test
		// thread, which must work that dialog.
		return async(() -> AuthDialog.showAuthDialog(changePassword, false));
	}

	private static void submit(String email, String password) throws Exception {
		Stage dialog = waitFor(SIGN_IN);
		type(dialog, "Email", email);
		type(dialog, "Password", password);
		press(button(dialog, "Submit"));
	}

	private static void refused() throws Exception {
		Stage error = waitFor("Login Error");
		assertEquals("Unknown Email / Password", pane(error).getHeaderText());
		press(button(error, ButtonType.OK));
	}

	@Test
	void signInWithRightAndWrongPassword() throws Exception {
		String email = "ann@example.org", password = "pa\"ss word";   // a quote, which the stored JSON must keep
		server.addAccount(email, password);

		// A wrong password is refused and the dialog asks again; nothing is stored.
		CompletableFuture<Boolean> result = account(false);
		submit(email, "wrong");
		refused();
		// After the error the sign-in dialog shows again. Cancel makes showAuthDialog return
		// false.
		press(button(waitFor(SIGN_IN), ButtonType.CANCEL));
		assertFalse(result.get(10, TimeUnit.SECONDS));
		assertNull(MainApp.loadEncrypted("account"));

		// The right one signs in, and the account is stored encrypted.
		result = account(false);
		submit(email, password);
		assertTrue(result.get(10, TimeUnit.SECONDS));
		// The raw preference value, read past loadEncrypted. It must not contain the email in the
		// clear.
		String raw = Preferences.userNodeForPackage(MainApp.class).get("account", null);
		assertNotNull(raw);
		assertFalse(raw.contains(email), "stored in the clear");
		User stored = new User(MainApp.loadEncrypted("account"));
		assertEquals(email, stored.getEmail());
		assertEquals(password, stored.getPassword());
		assertNotNull(stored.getToken());

		// The next sign-in reads it back into the dialog.
		result = account(false);
		// No field is typed into here: Email and Password must already hold the stored account.
		Stage dialog = waitFor(SIGN_IN);
		assertEquals(email, text(dialog, "Email"));
		assertEquals(password, text(dialog, "Password"));
		press(button(dialog, "Submit"));
		assertTrue(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void changePassword() throws Exception {
		String email = "bob@example.org";
		server.addAccount(email, "old password");
		CompletableFuture<Boolean> result = account(false);
		submit(email, "old password");
		assertTrue(result.get(10, TimeUnit.SECONDS));

		// Account > Change Password... asks the server to send the signed-in account a reset link.
		result = account(true);
		Stage dialog = waitFor(RESET);
		// Prefilled with the signed-in account's email.
		assertEquals(email, text(dialog, "Email"));
		press(button(dialog, "Reset Password"));
		Stage sent = waitFor("Reset Password");
		assertEquals("Password Reset Link Has Been Sent", pane(sent).getHeaderText());
		press(button(sent, ButtonType.OK));
		assertTrue(result.get(10, TimeUnit.SECONDS));
		assertTrue(server.getResetRequests().contains(email));

		// The link sets the new password: the old one is refused, the new one signs in and is stored.
		assertTrue(server.completeReset(email, "new password"));
		result = account(false);
		press(button(waitFor(SIGN_IN), "Submit"));        // prefilled with the stored old password
		refused();
		submit(email, "new password");
		assertTrue(result.get(10, TimeUnit.SECONDS));
		assertEquals("new password", new User(MainApp.loadEncrypted("account")).getPassword());
	}

	@Test
	void resetPassword() throws Exception {
		String email = "cy@example.org";
		server.addAccount(email, "forgotten");
		CompletableFuture<Boolean> result = account(true);

		// An email the server doesn't know is refused, and the dialog stays in reset mode.
		Stage dialog = waitFor(RESET);
		type(dialog, "Email", "nobody@example.org");
		press(button(dialog, "Reset Password"));
		Stage unknown = waitFor("Reset Password Error");
		assertEquals("Unknown Email", pane(unknown).getHeaderText());
		press(button(unknown, ButtonType.OK));

		// After OK on the error, the reset dialog shows again for another try.
		Stage again = waitFor(RESET);
		type(again, "Email", email);
		press(button(again, "Reset Password"));
		press(button(waitFor("Reset Password"), ButtonType.OK));
		assertTrue(result.get(10, TimeUnit.SECONDS));
		assertTrue(server.getResetRequests().contains(email));
	}
}
