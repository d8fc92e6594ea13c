/*
 * Presents a modal dialog listing a model library folder as a tree, previews the selected entry
 * and opens the chosen project file. The FXML load wires the fields and runs initialize, which
 * fills the tree from the given directory and reacts to selection. Selecting an item clears the
 * preview, then shows a folder's description or a file's image and embedded documentation, and
 * enables Load only for files. browse shows the dialog and hands the selected file to the main
 * application.
 */
package nova.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import nova.MainApp;
import nova.project.NMProject;

public class ModelBrowser extends Stage {

	private static String INFO = ".info";
	private static String NMD = "nmd";
	private static String PNG = ".png";
	private static String JPG = ".jpg";

	/**
	 * Shared icon images; each tree node gets its own ImageView of them, because a JavaFX node can
	 * have only one parent.
	 */
	private static final Image folder = new Image(MainApp.class
			.getResourceAsStream("resources/images/folder.png"));

	private static final Image doc = new Image(MainApp.class
			.getResourceAsStream("resources/images/doc.png"));

	@FXML
	private TreeView<String> tree;

	@FXML
	private ImageView imageView;

	@FXML
	private WebView web;

	@FXML
	private AnchorPane apane;

	@FXML
	private StackPane imagePane;

	private MainApp mainApp;

	private SplitPane root;

	private File dir;

	private Image img;

	private Dialog<File> dialog;

	private Button loadButton;

	/**
	 * The FXML loader uses this object as controller, so initialize runs inside load(), before the
	 * dialog and Load button below exist.
	 */
	public ModelBrowser(MainApp mainApp, File dir) {
		this.mainApp = mainApp;
		this.dir = dir;

		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(this.getClass().getResource("modelbrowser.fxml"));

		try {
			loader.load();

			root = (SplitPane) loader.getRoot();

			dialog = new Dialog<File>();
			dialog.setTitle("Model Library");
			dialog.setHeaderText("Model Library");
			dialog.getDialogPane().setContent(root);

			ButtonType load = new ButtonType("Load", ButtonBar.ButtonData.OK_DONE);
			dialog.getDialogPane().getButtonTypes()
					.addAll(load, ButtonType.CANCEL);
			loadButton = (Button) dialog.getDialogPane().lookupButton(load);

			// Load returns the selected item's file. The cast holds because treeClick enables Load
			// only when a FileTreeItem that is not a directory is selected.
			dialog.setResultConverter(buttonType -> {
				if (buttonType == load) {
					return ((FileTreeItem) tree.getSelectionModel()
							.getSelectedItem()).file;
				} else {
					return null;
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void browse() {
		// Load starts disabled on every showing; a later selection enables it. A cancelled dialog
		// gives an empty result and opens nothing.
		disableLoad(true);

		Optional<File> rslt = dialog.showAndWait();

		if (rslt.isPresent())
			mainApp.openProjectFile(rslt.get());
	}

	@FXML
	private void initialize() {

		tree.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldItem, newItem) -> treeClick(newItem));

		// A double click on a selected leaf acts as pressing Load.
		tree.setOnMouseClicked((MouseEvent event) -> {
			if (event.getClickCount() == 2) {
				if (tree != null && tree.getSelectionModel() != null
						&& tree.getSelectionModel().getSelectedItem() != null
						&& tree.getSelectionModel().getSelectedItem().isLeaf())
					loadButton.fire();
			}
		});

		SplitPane.setResizableWithParent(apane, true);
		SplitPane.setResizableWithParent(imagePane, true);
		imageView.fitWidthProperty().bind(imagePane.widthProperty());
		imageView.fitHeightProperty().bind(imagePane.heightProperty());

		// The root is a plain TreeItem rather than a FileTreeItem, so selecting it keeps Load
		// disabled.
		TreeItem<String> treeRoot = new TreeItem<String>("Model Library",
				folderIcon());

		findFiles(dir, treeRoot);

		// Only the top level is re-sorted by label; deeper levels keep the order from findFiles.
		treeRoot.getChildren()
				.sort((i1, i2) -> (i1.getValue()).compareTo(i2.getValue()));

		tree.setRoot(treeRoot);
		treeRoot.setExpanded(true);
	}

	/**
	 * Recursively adds subfolders and project files, skipping names that start with a dot. The
	 * label drops the last four characters, so "Pond.nmd" shows as "Pond".
	 */
	private void findFiles(File dir, TreeItem<String> parentItem) {
		File[] files = dir.listFiles();
		Arrays.sort(files);

		for (File f : files) {
			String fileName = f.getName();

			if (!fileName.startsWith(".")) {
				if (f.isDirectory()) {
					FileTreeItem fItem = new FileTreeItem(f, f.getName(),
							folderIcon());
					findFiles(f, fItem);
					parentItem.getChildren().add(fItem);
				} else if (fileName.endsWith(NMD)) {
					FileTreeItem fItem = new FileTreeItem(f, fileName.substring(
							0, fileName.length() - 4), docIcon());
					parentItem.getChildren().add(fItem);
				}
			}
		}
	}

	private void treeClick(TreeItem<String> item) {
		clearContent();

		if (!(item instanceof FileTreeItem)) {
			disableLoad(true);
			return;
		}

		FileTreeItem fItem = (FileTreeItem) item;

		// Directories cannot be loaded; a folder instead shows its ".info" file, read as HTML.
		disableLoad(fItem.isDir);

		if (fItem.isDir) {
			File info = new File(fItem.file, INFO);

			if (info.exists()) {
				try {
					BufferedReader rd = new BufferedReader(new FileReader(info));
					StringBuffer buf = new StringBuffer();
					String ln;

					while ((ln = rd.readLine()) != null) {
						buf.append(ln + "\n");
					}

					rd.close();
					loadWebContent(buf.toString());
				} catch (IOException e) {
					// A read failure leaves the preview cleared by clearContent.
					return;
				}
			}

			return;
		}

		// The preview image sits beside the project file under the displayed name: for
		// "lib/Pond.nmd" it tries "lib/Pond.png", then "lib/Pond.jpg", and shows none if neither
		// exists.
		try {
			img = new Image(new FileInputStream(new File(fItem.file.getParent(),
					fItem.name + PNG)));
			imageView.setImage(img);
		} catch (FileNotFoundException e) {
			try {
				img = new Image(new FileInputStream(new File(
						fItem.file.getParent(), fItem.name + JPG)));
				imageView.setImage(img);
			} catch (FileNotFoundException ee) {
			} // don't display the image
		}

		// The project file is parsed as XML into an NMProject, and its documentation string is
		// shown in the web view. Parse or read errors leave the view empty.
		try (FileInputStream in = new FileInputStream(fItem.file)) {
			JAXBContext context = JAXBContext.newInstance("nova.project:plugins");
			Unmarshaller unmarshaller = context.createUnmarshaller();

			// Parse without DTDs or external entities.
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			NMProject proj = (NMProject) unmarshaller.unmarshal(factory.createXMLStreamReader(in));

			loadWebContent(proj.getDoc());
		} catch (JAXBException | XMLStreamException | IOException e) {
			return;
		}

	}

	private void clearContent() {
		imageView.setImage(null);
		loadWebContent("");
	}

	/**
	 * A null document clears the view; clearContent passes an empty string, so the two calls never
	 * loop.
	 */
	private void loadWebContent(String content) {
		if (content == null) {
			clearContent();
			return;
		}

		web.getEngine().loadContent(content);
	}

	private void disableLoad(boolean disable) {
		loadButton.setDisable(disable);
	}

	private static ImageView folderIcon() {
		return new ImageView(folder);
	}

	private static ImageView docIcon() {
		return new ImageView(doc);
	}

	/**
	 * Tree node that keeps its file, the displayed name used to find preview images, and whether
	 * the file was a directory when the node was built.
	 */
	static class FileTreeItem extends TreeItem<String> {
		File file;
		String name;
		boolean isDir;

		public FileTreeItem(File f, String name, ImageView imageView) {
			super(name, imageView);
			this.file = f;
			this.name = name;
			this.isDir = f.isDirectory();
		}
	}
}
