package nova.view.components.util;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class NameFilter implements EventHandler<KeyEvent> {

	private TextField nameField;
	private Node parent;

	public NameFilter(TextField nameField, Node parent) {
		this.nameField = nameField;
		this.parent = parent;
	}

	/**
	 * filter name text fields: starts with an alphabetic letter, then alphanumeric and underscore OR SPACE
	 */
	@Override
	public void handle(KeyEvent event) {
		int position = nameField.getCaretPosition();
		// Keys such as shift send an empty character, and these are let through untouched.
		if (event.getCharacter().length() == 0) { // e.g. shift
			return;
		}
		char letter = event.getCharacter().charAt(0);
		if (event.getCharacter().equals("\r")) { // done
			parent.requestFocus(); // accept filtered name
			return;
		} else if (event.getCharacter().equals(" ")) { // space
			if (position > 0) {
				// A space becomes an underscore, except at the start, where it is dropped.
				nameField.insertText(nameField.getCaretPosition(), "_");
			}
			event.consume();
			return;
		} else if ((position == 0 && Character.isAlphabetic(letter)) || ((position > 0)
				&& (letter == '_' || (Character.isAlphabetic(letter)) || (Character.isDigit(letter))))) {
			return;
		} else {
			event.consume();
			return;
		}
	}

	/**
	 * Empty input returns an empty string, while input left with no usable characters becomes
	 * "Untitled".
	 */
	public static String clean(String newValue) {
		StringBuffer sb = new StringBuffer(newValue);
		if (sb.length() == 0) {
			return "";
		}
		// must start with alphabetic
		while (!Character.isAlphabetic(sb.charAt(0))) {
			sb.deleteCharAt(0);
			if (sb.length() == 0) {
				return "Untitled";
			}
		}
		char l;
		// i moves on only when the character is kept, because a deletion shifts the next character
		// into slot i.
		for (int i = 1; i < sb.length();) {
			if ((l = sb.charAt(i)) == '_') {
				// it's OK
			} else if (Character.isAlphabetic(l)) {
				// it's OK
			} else if (Character.isDigit(l)) {
				// it's OK, too
			} else { // lose all others
				sb.deleteCharAt(i);
				continue;
			}
			i++;
		}
		if (sb.length() == 0) {
			return "Untitled";
		} else {
			return sb.toString();
		}
	}

}
