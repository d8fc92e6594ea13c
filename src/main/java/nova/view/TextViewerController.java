/*
 * A small text window with saving and searching: init keeps the stage and hands back the text
 * area's text property so the caller can fill or watch the text. Saving writes that text to a .txt
 * file the user picks. The search field and the Up/Down buttons find the search text after or
 * before the caret and select the match. init must run before close or saving, since both use the
 * stored stage.
 */
package nova.view;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TextViewerController {

	@FXML
	TextArea textArea;
	@FXML
	TextField searchField;

	private Stage myStage;

	@FXML
	private void initialize() {
		searchField.setOnAction(e -> findText(searchField.getText(), SearchDir.Down));
	}

	public void close() {
		myStage.close();
	}

	public StringProperty init(Stage myStage) {
		this.myStage = myStage;
		return textArea.textProperty();
	}
	
	@FXML
	private void handleSave() {
		// Saving keeps no remembered file, so it always opens the chooser.
		handleSaveAs();
	}

	@FXML
	private void handleSaveAs() {
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt");
		chooser.getExtensionFilters().add(extFilter);

		File file = chooser.showSaveDialog(myStage);
		if (file != null) {
			// The check is case-sensitive, so "notes" becomes "notes.txt" and "notes.TXT" becomes
			// "notes.TXT.txt".
			if (!file.getPath().endsWith(".txt")) {
				file = new File(file.getPath() + ".txt");
			}
			try {
				PrintWriter writer;
				writer = new PrintWriter(new FileWriter(file));
				writer.print(textArea.textProperty().get());
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@FXML
	private void handleSearch(Event e) {
		// The button's id must be exactly "Up" or "Down"; any other id makes valueOf throw.
		findText(searchField.getText(), SearchDir.valueOf(((Button) e.getSource()).getId()));
	}

	private void findText(String text, SearchDir dir) {
		if (text.isEmpty()) {
			return;
		}
		int len = text.length();
		int caretPos = textArea.getCaretPosition();
		String taText = textArea.getText();
		int pos2;

		if (dir == SearchDir.Down) {
			// The index is relative to the caret, so it is added back to caretPos when selecting.
			pos2 = taText.substring(caretPos).indexOf(text);
		} else {
			// Skip a match that ends right at the caret so repeated searches move backwards
			pos2 = caretPos >= len && taText.substring(caretPos - len).startsWith(text) ? len : 0;
			// Example: in "abab", searching "ab" with the caret at 4 skips the match at 2 and
			// finds index 0.
			pos2 = taText.substring(0, caretPos - pos2).lastIndexOf(text);
		}

		if (pos2 >= 0) {
			int pos = dir == SearchDir.Down ? caretPos + pos2 : pos2;
			textArea.selectPositionCaret(pos);
			textArea.selectRange(pos, pos + text.length());
		}
	}

	public enum SearchDir {
		Up, Down
	}
}
