/*
 * Shows a square matrix held as a list of rows in an editable table, and loads or saves it as
 * comma-separated text. Each row keeps its own row number at index 0, so a matrix of n rows has
 * n+1 values per row. initData builds one table column per value, drawing index 0 as a header-like
 * row label and the rest as editable text cells. Edits go straight into the caller's list and are
 * mirrored so the matrix stays symmetric. Loading accepts a file only if its shape matches and it
 * puts no nonzero value where the current matrix holds zero. The rows are replaced only after
 * every line passes, and the path text stays bound into the caller's property until unInstall
 * releases it.
 */
package nova.view.properties.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Controller for editing a square matrix in a table, with loading from and saving to csv files.
 */
public class MatrixInit {

	@FXML private TableView<ObservableList<Double>> mtable;
	@FXML private TextField csvField;
	
	/**
	 * Caller-owned property that follows the text field while bound; it also supplies the initial
	 * file name in both choosers.
	 */
	private StringProperty csvFileProperty;
	private ObservableList<ObservableList<Double>> dmatrix;
	/**
	 * Set only after a file has passed every check and been copied in; it stays false if loading
	 * is cancelled or rejected.
	 */
	public boolean matrixLoaded = false;
	
	@FXML
	private void initialize(){
	}
	
	/**
	 * An empty matrix returns at once, leaving the table without columns and the property unbound.
	 * Otherwise the column count comes from the size of the first row, which includes the
	 * row-number entry.
	 */
	public void initData(ObservableList<ObservableList<Double>> dmatrix, StringProperty csvFileProperty){
		if(dmatrix.isEmpty())
			return;

		this.dmatrix = dmatrix;
		this.csvFileProperty = csvFileProperty;
		// The field gets the property's value before binding, because binding makes the property
		// take the field's text and would otherwise replace the stored path.
		csvField.setText(csvFileProperty.get());
		csvFileProperty.bind(csvField.textProperty());
				
		for (int i = 0; i < dmatrix.get(0).size(); i++) {
			TableColumn<ObservableList<Double>,String> column =
							new TableColumn<>(i == 0 ? "" : Integer.toString(i - 1));
			column.setSortable(false);
			
			final int colNo = i;  // Captured by the cell callbacks
			Callback<CellDataFeatures<ObservableList<Double>,String>,ObservableValue<String>> cellFactory;
			
			if (i == 0) {  // Leftmost column contains row numbers
				// Callback to highlight leftmost column
				column.setCellFactory(tc -> {
					// Reuses the default cell so it still renders its text and only changes its
					// style.
					@SuppressWarnings("unchecked")
					TableCell<ObservableList<Double>, String> cell =
								(TableCell<ObservableList<Double>, String>) TableColumn.DEFAULT_CELL_FACTORY.call(tc);
					// Paints the cell with the border and body colours of header-like controls so
					// row numbers stand apart from the editable values.
					cell.setStyle(
							"-fx-alignment: center;"
							+" -fx-background-color: -fx-box-border, -fx-inner-border, -fx-body-color;"
							+" -fx-background-insets: 0, 0 1 1 0, 1 2 2 1;"
					);
					return cell;
				});
		
				// Cell factory to render double as an integer
			    cellFactory = 	new Callback<CellDataFeatures<ObservableList<Double>, String>, ObservableValue<String>>() {
							        // The row number is stored as a double, so intValue drops the
							        // fraction; 3.0 shows as 3.
							        public ObservableValue<String> call(CellDataFeatures<ObservableList<Double>, String> p) {
							        	// show the value as an integer row number
							        	return new SimpleStringProperty(
							        			Integer.toString(p.getValue().get(colNo).intValue())
							        		);
							        }
								 };
			} else {
				// Text field cells allow editing of numeric entries
				column.setCellFactory(TextFieldTableCell.forTableColumn());
				column.setOnEditCommit(new EventHandler<CellEditEvent<ObservableList<Double>,String>>() {
								    @Override
								    public void handle(final CellEditEvent<ObservableList<Double>, String> event) {
								        // Column colNo holds matrix entry colNo-1 of its row, and
								        // row r is labelled r, so the mirrored entry sits in row
								        // colNo-1 at index row+1. Editing row 2 in column 4 sets
								        // entry (2,3) here and entry (3,2) two lines below.
								        int row = event.getTablePosition().getRow();
								        // Text that is not a number makes parseDouble throw here,
								        // before either entry is changed.
								        Double d = Double.parseDouble(event.getNewValue());
								        event.getTableView().getItems().get(row).set(colNo, d);
								        //Make sure it is symmetric
								        event.getTableView().getItems().get(colNo - 1).set(row + 1, d);
								        //refresh
								        event.getTableView().refresh();
								    }
				});
				cellFactory = new Callback<CellDataFeatures<ObservableList<Double>, String>, ObservableValue<String>>() {
							        public ObservableValue<String> call(CellDataFeatures<ObservableList<Double>, String> p) {
							        	// Values are shown through Double.toString, so 2 displays
							        	// as 2.0.
							        	return new SimpleStringProperty(p.getValue().get(colNo).toString());
							        }
								 };
			}
			
			column.setCellValueFactory(cellFactory);
			column.setPrefWidth(90);
			column.setEditable(true);
			mtable.getColumns().add(column);
		}
		
		// Allow selecting individual cells
		mtable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Together with single selection mode, a click picks one cell rather than a whole row.
		mtable.getSelectionModel().setCellSelectionEnabled(true);
		
		// Allow editing
		mtable.setEditable(true);
		// The table shows the caller's own list, so edit commits and loads change the caller's
		// data directly.
		mtable.setItems(dmatrix);
		
	
	}
	
	public void unInstall(){
		// Stops the caller's property from following the field; it relies on initData having
		// stored the property, which happens only for a non-empty matrix.
		csvFileProperty.unbind();
		
	}
	
	@FXML
	private void handleLoadCSV(){
		FileChooser filechooser = new FileChooser();
		FileChooser.ExtensionFilter extensionFilter = 
						new FileChooser.ExtensionFilter("csv files (*.csv)", "*.csv");
		
		filechooser.getExtensionFilters().add(extensionFilter);
		
		// While bound, the field and the property hold the same text, so either can be tested.
		if(!csvField.getText().isEmpty())
			filechooser.setInitialFileName(csvFileProperty.get());
		
		// Show file chooser
		File file = filechooser.showOpenDialog(null);
		if (file == null){
			return;
		}
		try{
			ObservableList<ObservableList<Double>> data =
						FXCollections.observableArrayList();
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
			// Each line must have n+1 values for n rows: the row number plus one value per matrix
			// column.
			int dimension = dmatrix.size() + 1;
			int currentRow = 0;
			
			String line;
			ObservableList<Double> rowList;
			while((line = reader.readLine()) != null){
				rowList = FXCollections.observableArrayList();
				// A file with more lines than the matrix has rows is rejected.
				if(currentRow >= dmatrix.size()){
					badLoad();
					reader.close();
					return;
				}
				// Lines are compared in order with the current rows, which still hold the old
				// values until every line has passed.
				ObservableList<Double> originalRow = dmatrix.get(currentRow++);
				int colIndex = 0;
				for(String item: line.split(",")){
					if(colIndex >= originalRow.size()){
						badLoad();
						reader.close();
						return;
					}
					Double oldValue = originalRow.get(colIndex++);
					Double value = Double.parseDouble(item);
					// A zero in the current matrix must stay zero. An old row 0, 2.5, 0 accepts 0,
					// 1, 0 but rejects 0, 1, 3. Because row 0's row-number entry is 0, the first
					// line must also start with 0.
					if(oldValue == 0 && value != 0){
						badLoad();
						reader.close();
						return;
						}
					rowList.add(Double.parseDouble(item));
						}
				// Catches lines with too few values; longer lines were already stopped by the
				// column check above.
				if(rowList.size() != dimension){
					badLoad();
					reader.close();
					return;
						}
				data.add(rowList);
					}
			reader.close();
			// A file with fewer lines than rows is rejected too, and the matrix is untouched
			// because it is only replaced below.
			if(data.size() != dmatrix.size()){
				badLoad();
				return;
					}
			// The same list object is cleared and refilled rather than replaced, so the table and
			// the caller keep seeing it.
			dmatrix.clear();
			dmatrix.addAll(data);
			matrixLoaded = true;
			mtable.refresh();
				}
		catch(IOException e){
			// A read failure is only printed; the matrix stays as it was unless the failure comes
			// after the clear.
			e.printStackTrace();
				}
	}
	
	/**
	 * Displays a alert that the matrix is not compatible with the network
	 */
	private void badLoad(){
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Error");
		alert.setHeaderText("Matrix Error");
		alert.setContentText("This matrix is not compatible with the current network.");
		
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		// Keeps the error dialog above the application's other windows while it waits.
		stage.setAlwaysOnTop(true);
		
		alert.showAndWait();
	}
	
	/**
	 * Opens a {@link FileChooser} to let the user select a csv file to save to.
	 * The matrix is then written to that file, one row per line.
	 */
	@FXML
	private void handleSaveCSV(){
		FileChooser filechooser = new FileChooser();
		FileChooser.ExtensionFilter extensionFilter = 
						new FileChooser.ExtensionFilter("csv files (*.csv)", "*.csv");
		
		filechooser.getExtensionFilters().add(extensionFilter);
		
		if(!csvFileProperty.get().isEmpty())
			filechooser.setInitialFileName(csvFileProperty.get());
		
		// Show save file dialog
		File file = filechooser.showSaveDialog(null);
		if(file == null)
			return;
		
		// A name chosen without the extension gets ".csv" appended, so "matrix" is saved as
		// "matrix.csv".
		if(!file.getPath().endsWith(".csv")){
			file = new File(file.getPath() + ".csv");
		}
		
			
		try{
			// Only the file name, not its folder, goes into the field and so into the bound
			// property.
			csvField.setText(file.getName());
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			for(ObservableList<Double> row: dmatrix)
			{
				StringBuffer item = new StringBuffer();
				for(Double number: row)
					item.append(number).append(",");
				
				// Drops the trailing comma, so a row 0.0, 1.5 is written as "0.0,1.5". The loader
				// reads this back with the row number first.
				writer.println((item.length() > 0) ? item.substring(0, item.length()-1) : item.toString());
			}
			
			writer.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
}
