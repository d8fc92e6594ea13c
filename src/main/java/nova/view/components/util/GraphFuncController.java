/*
 * Runs a JavaFX editor for a function defined by sampled points: the user sets x and y ranges, a
 * point count and a zoom level, then shapes the curve by dragging on the plot, editing y values in
 * a table, or loading and saving CSV/TSV files. FXML injects the controls and calls initialize,
 * which wires listeners; initData then binds the NMGraphFunc model's properties one way to those
 * controls and shares the model's point list with the table and the drawing code. Range, count and
 * zoom changes flow through reInitX or reInitY, which redraw the lattice and the curve. The
 * redoFlag field pauses that redrawing while several controls are set in a row.
 */
package nova.view.components.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Application;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import nova.model.components.NMGraphFunc;
import nova.model.components.NMGraphFunc.CSVType;
import nova.model.components.NMGraphFunc.FuncType;
import nova.model.components.NMGraphFunc.OrderedPair;
import nova.util.NumberField;

public class GraphFuncController extends Application {
	
	/**
	 * Base width and height of the plot in pixels; the zoom slider multiplies it to give the
	 * working size.
	 */
	public static final double SIZE = 600;
	
	/**
	 * Number of horizontal grid intervals, so initLattice draws one more line than this (11 lines
	 * for 10 intervals).
	 */
	public static final int LATTICEY = 10;

	@FXML
	private NumberField loXfield, hiXfield, loYfield, hiYfield; // x and y range fields

	@FXML
	private Label loXlabel, hiXlabel, loYlabel, hiYlabel; // x and y range labels (for new coords)

	@FXML
	private AnchorPane mainStack; //the anchor pane holding the Pane and the lines

	@FXML
	private ScrollPane scroll;

	@FXML
	private TextField xFunc;	//text field for the f(x) or f(t) to use.

	@FXML
	private Slider timeZoomSlider;

	@FXML
	private Pane mainPane; //where the plot lives

	@FXML
	private Pane latticePane; // Pane that holds the marks aiding drawing

	@FXML
	private Spinner<Integer> dataPointsSpinner; 

	@FXML
	private TableView<OrderedPair> funcTable; // table of x,f(x) values

	@FXML
	private ToggleGroup typeToggle;	// the function type toggle group

	@FXML
	private ToggleGroup csvToggle;	// for cols or rows

	@FXML
	private CheckBox loadAtRuntimeBox; // whether to load at runtime

	@FXML
	private TextField csvField;		// field holds name of csvFile

	@FXML
	private RadioButton rowsButton; // radio buttons (FXML)

	@FXML
	private RadioButton colsButton; // radio buttons (FXML)

	@FXML
	private Button helpButton; // jump to help

	private Stage dialogStage; //my stage

	private NMGraphFunc model; // my model

	private IntegerProperty pointCount = new SimpleIntegerProperty(); // num data points (points.size())

	private ObservableList<OrderedPair> points; // model points

	private Polyline func = new Polyline(); // for graph polyline

	private Group stepFunc = new Group(); // for discrete function

	private ArrayList<Double> polyPoints = new ArrayList<>(); // for polyline

	private Tooltip tooltip = new Tooltip(); //mouse over tooltip

	private StringProperty xProp = new SimpleStringProperty(); // for mouse position x

	private StringProperty yProp = new SimpleStringProperty(); // for mouse position y

	private NumberFormat nf = NumberFormat.getInstance();

	private DoubleBinding xrange; //difference between xLo and xHi

	private DoubleBinding yrange; // difference between yhi and ylo

	private DoubleBinding span; // x distance between neighbouring points

	/**
	 * Current plot size in pixels (zoom times SIZE); every coordinate conversion and lattice step
	 * is scaled by it.
	 */
	private Double size = GraphFuncController.SIZE; //size of the plot pane

	private Circle circle;

	/**
	 * When false, reInitX and reInitY return at once, so setting the spinner and range fields in a
	 * batch does not resample or redraw for each change.
	 */
	private boolean redoFlag = true;

	/**
	 * Initialize sets up the Controller and binds it to the various display 
	 * elements.
	 */

	@FXML
	private void initialize() {

		// Limits the point count to between 2 and 10000; the minimum of 2 keeps span and the
		// vertical lattice step from dividing by zero.
		SpinnerValueFactory<Integer> factory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 10000, 10);
		dataPointsSpinner.setValueFactory(factory);

		//compute the points range
		pointCount.bind(factory.valueProperty());

		// Changing the point count resamples the existing curve onto the new grid through
		// repairFunc, rather than resetting it to zero.
		factory.valueProperty().addListener((o, ov, nv) -> reInitX());

		loXfield.setOnAction(e -> rangeChange());
		hiXfield.setOnAction(e -> rangeChange());
		loYfield.setOnAction(e -> rangeChange());
		hiYfield.setOnAction(e -> rangeChange());

		mainPane.setOnMousePressed(e -> pressed(e));
		mainPane.setOnMouseDragged(e -> dragged(e));
		mainPane.setOnMouseReleased(e -> released(e));
		mainPane.setOnMouseMoved(e -> moved(e));

		tooltip.textProperty().bind(xProp.concat(", ").concat(yProp));

		Tooltip.install(mainPane, tooltip);

		circle = new Circle();
		circle.setRadius(5);
		circle.setFill(Color.TRANSPARENT);
		circle.setStroke(Color.BLUE);

		//Turn Pane into Scrollable
		timeZoomSlider.valueProperty().addListener((obs, ov, nv) -> {

			// Scales the plot; for example, a slider value of 2 gives a 1200-pixel plot, and the
			// AnchorPane gets 25 extra pixels of margin.
			size = (double)nv * GraphFuncController.SIZE;

			mainStack.setPrefSize(size + 25, size + 25);

			scroll.setContent(mainStack);

			// Zoom leaves the sample x values unchanged, so only the lattice and curve are redrawn
			// and no resampling is needed.
			reInitY();

			scroll.setHvalue(.5);
			scroll.setVvalue(.5);

		});

		//get table set to go
		TableColumn<OrderedPair, Double> xColumn = new TableColumn<>("X");
		xColumn.setCellValueFactory(new PropertyValueFactory<OrderedPair, Double>("x"));

		TableColumn<OrderedPair, Double> yColumn = new TableColumn<>("Y");
		yColumn.setEditable(true);
		yColumn.setCellValueFactory(new PropertyValueFactory<OrderedPair, Double>("y"));
		// Shows y values in Locale.ROOT with no grouping and at most three fraction digits, so
		// 12.34567 is shown as "12.346"; typed text is parsed back with DoubleStringConverter.
		yColumn.setCellFactory(TextFieldTableCell.<OrderedPair, Double>forTableColumn(new StringConverter<Double>() {
			private final DoubleStringConverter dsc = new DoubleStringConverter();
			private final NumberFormat nf = DecimalFormat.getNumberInstance(Locale.ROOT);{
				nf.setGroupingUsed(false);
				nf.setMaximumFractionDigits(3);
			}
			
			@Override
			public String toString(Double d) {
				return nf.format(d);
			}
			@Override
			public Double fromString(String s) {
				return dsc.fromString(s);
			}
		}));
		yColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<OrderedPair, Double>>() {

					@Override
					public void handle(TableColumn.CellEditEvent<OrderedPair, Double> t) {
						// The edited value is clamped to the y range before it is stored in the
						// shared point, then the curve is redrawn from the points list.
						double d = t.getNewValue();
						t.getTableView().getItems().get(
								t.getTablePosition().getRow()).setY(checkY(d));

						initFunc();
					}
				});

		funcTable.setEditable(true);

		funcTable.getColumns().setAll(xColumn,yColumn);

		//zoom!
		scroll.hvalueProperty().addListener((o, ov, nv) -> {
			// The viewport is SIZE pixels wide inside a plot of size pixels, so h is the left
			// pixel offset. For example, with size 1200, hvalue 0.5 and x from 0 to 100, h is 300
			// and the labels read 25 and 75.
			double h = scroll.getHvalue() * (size - GraphFuncController.SIZE);
			double loX = coordToX(h);
			double hiX = coordToX(h + GraphFuncController.SIZE);

			loXlabel.setText(nf.format(loX));
			hiXlabel.setText(nf.format(hiX));

		});

		scroll.vvalueProperty().addListener((o, ov, nv) -> {

			// Y pixels grow downward, so the bottom edge of the viewport (offset plus SIZE) maps
			// to the low label and the top edge maps to the high label.
			double v = (size - GraphFuncController.SIZE);
			double loY = coordToY(GraphFuncController.SIZE + 
					(scroll.getVvalue() * v));
			double hiY = coordToY(scroll.getVvalue() * v);

			loYlabel.setText(nf.format(loY)); 
			hiYlabel.setText(nf.format(hiY));

		});
	}

	/**
	 * Standalone entry point: loads the FXML and shows the editor with a
	 * default function.
	 */
	@Override
	public void start(Stage dialogStage) throws Exception{

		this.dialogStage = dialogStage;

		try{

			FXMLLoader loader = new FXMLLoader();
			// Uses this instance as the controller, so FXML injects the fields and calls
			// initialize during load(), before initData runs.
			loader.setController(this);
			loader.setLocation(this.getClass().getResource("GraphFunc.fxml"));
			BorderPane pane = (BorderPane) loader.load();

			// Default model spans 0 to 100 on both axes with 11 points, which gives a span of 10.
			NMGraphFunc dummy = new NMGraphFunc (0.0,100.0,0.0,100.0,11,null);

			initData(dummy);

			dialogStage.setResizable(false);
			dialogStage.setScene(new Scene(pane));
			dialogStage.setOnCloseRequest(e -> unInstall());
			dialogStage.show();

		}catch (IOException e){e.printStackTrace();}

	}

	/**
	 * Sets the owning stage, then initializes from the model.
	 * @param model
	 */
	public void initData(NMGraphFunc model, Stage dialogStage){
		this.dialogStage = dialogStage;
		initData(model);
	}
	public void initData(NMGraphFunc model){

		// Held false while the fields and spinner are filled, because their listeners would
		// otherwise resample or redraw before xrange, yrange and span exist.
		redoFlag = false;

		this.model = model;

		//the text field
		if (model.getCode() == null || model.getCode().isEmpty())
			model.setCode(xFunc.getText());
		else
			xFunc.setText(model.getCode());
		// From here the model's properties are bound to the controls, so they can only change
		// through the UI until unInstall calls model.unbind.
		model.codeProperty().bind(xFunc.textProperty());

		points = model.getPoints();

		//load up fields
		loXfield.setValue(model.getLoX());
		hiXfield.setValue(model.getHiX());
		loYfield.setValue(model.getLoY());
		hiYfield.setValue(model.getHiY());

		//show the range in the labels
		loXlabel.setText(nf.format(model.getLoX()));
		hiXlabel.setText(nf.format(model.getHiX()));
		loYlabel.setText(nf.format(model.getLoY()));
		hiYlabel.setText(nf.format(model.getHiY()));

		//bind fields to model
		model.loXProperty().bind(loXfield.valueProperty());
		model.hiXProperty().bind(hiXfield.valueProperty());
		model.loYProperty().bind(loYfield.valueProperty());
		model.hiYProperty().bind(hiYfield.valueProperty());

		xrange = model.hiXProperty().subtract(model.loXProperty());
		yrange = model.hiYProperty().subtract(model.loYProperty());
		// Gap in x between neighbouring samples; for example, 0 to 100 with 11 points gives 10. It
		// updates itself when the range or the count changes.
		span = xrange.divide(pointCount.subtract(1));

		//spinner
		dataPointsSpinner.getValueFactory().setValue(model.getPointCount());
		model.pointCountProperty().bind(dataPointsSpinner.getValueFactory().valueProperty());

		//csvField
		csvField.setText(model.getDataFile());
		model.dataFileProperty().bind(csvField.textProperty());

		loadAtRuntimeBox.setSelected(model.isLoadAtRuntime());
		model.loadAtRuntimeProperty().bind(loadAtRuntimeBox.selectedProperty());

		redoFlag = true;

		//init points, not needed if model comes from file
		if (points.isEmpty()) initPoints();

		// Selects the toggle by the enum's ordinal, which relies on the FXML toggles being in the
		// same order as the FuncType and CSVType constants.
		typeToggle.getToggles().get(model.getFuncType().ordinal()).setSelected(true);

		csvToggle.getToggles().get(model.getCSVType().ordinal()).setSelected(true);


		initLattice();
		initFunc();

		// The table shares the same list object, so drags and resampling that change points show
		// up in the table without copying.
		funcTable.setItems(points);

	}

	//reinitialize the stuff needed after a shift in the x units
	private void reInitX(){
		if (!redoFlag) return;
		initLattice();
		// An x shift (range or count) moves the sample positions, so the curve is resampled before
		// it is redrawn.
		repairFunc();
		initFunc();
	}
	/**
	 * Redraw only, for changes such as zoom that alter pixel scale but not the sample x values.
	 */
	private void reInitY(){
		if (!redoFlag) return;
		initLattice();
		initFunc();
	}

	private void initFunc(){

		if (model.getFuncType() == FuncType.Discrete)
			initFuncStep();
		else
			initFuncConts();

	}
	
	private void initFuncConts(){

		mainPane.getChildren().clear();
		func.getPoints().clear();
		// Polyline takes a flat list of alternating x and y pixel coordinates, built here in point
		// order.
		polyPoints.clear();

		for (OrderedPair p : points){
			polyPoints.add(xToCoord(p.getX()));
			polyPoints.add(yToCoord(p.getY()));
		}

		func.getPoints().addAll(polyPoints);

		mainPane.getChildren().add(func);
	}
	
	private void initFuncStep(){
		
		mainPane.getChildren().clear();
		stepFunc.getChildren().clear();

		// Draws each point's y as a flat segment out to the next point's x, so n points give n-1
		// segments and the last point draws nothing.
		for (int i = 0; i < points.size()-1; i++) {
			OrderedPair p = points.get(i);
			Line l = new Line();
			l.setStartX(xToCoord(p.getX()));
			l.setStartY(yToCoord(p.getY()));
			l.setEndX(xToCoord(points.get(i+1).getX()));
			l.setEndY(l.getStartY());
			stepFunc.getChildren().add(l);
		}

		mainPane.getChildren().add(stepFunc);
	
	}

	//rebuild the points for the new x range, interpolating the old values
	private void repairFunc(){

		// Nothing to interpolate from; the points list stays empty.
		if (points.isEmpty()) return;

		mainPane.getChildren().clear();
		func.getPoints().clear();
		polyPoints.clear();

		//create copy of points
		ArrayList<OrderedPair> oldPoints = new ArrayList<>();
		// Snapshot of the old curve, because initPoints clears and refills the shared list.
		oldPoints.addAll(points);

		//init new points
		initPoints();//order set but y = 0

		//interpolate old points
		int start = 0;

		// Both the old and new lists are walked in ascending x, and start only moves forward, so
		// each old point is scanned about once overall. For example, old points (0,0) and (10,50)
		// give a new point at x=5 a y of (5*50+5*0)/10, which is 25.
		outerloop:
			for (OrderedPair p : points) {
				//if smaller than first leave zero
				OrderedPair low = oldPoints.get(start);
				for (int i = start; i < oldPoints.size(); i++) {
					OrderedPair next	= oldPoints.get(i);
					// Tracks the last old point lying strictly left of the new x as the lower
					// interpolation end.
					if (next.getX() < p.getX()){
						low = next; 	
						start = i;
						continue;
					}

					// Reached only when next.x is at least p.x, so this catches old points at or
					// within 1e-6 of the new x and copies their y.
					if (next.getX() - p.getX() < 0.000001){
						p.setY(checkY(next.getY()));
						continue outerloop;
					}

					//now if between low x and high x, interpolate
					OrderedPair high = next;
					// The first old point already lies past p, so there is no left neighbour to
					// interpolate from.
					if (high == low)
						continue outerloop;
					double denom = high.getX() - low.getX();
					p.setY(checkY(((p.getX() - low.getX()) * high.getY() + 
							(high.getX() - p.getX()) * low.getY()) / denom));
					continue outerloop;
				}
				// if past last just put last value in.
				p.setY(low.getY());
			}


	}

	//make sure it isn't called before Spinners are set!!
	private void initPoints(){

		// Reads pointCount through span, so the spinner value must already be current. For
		// example, a range of 0 to 100 with 11 points gives x values 0, 10, …, 100, all with y
		// equal to 0.
		points.clear();

		int c = pointCount.get();
		double s = 0.0;

		for (int i = 0; i < c; i++) {
			points.add(new OrderedPair(s + model.getLoX(),0.0));
			// The step is added cumulatively, so later x values can carry small floating-point
			// drift.
			s += span.doubleValue();
		}

	}

	private void initLattice(){

		latticePane.getChildren().clear();

		Double step, hoz;
		// Horizontal lines split the height into LATTICEY bands; at a size of 600 they fall every
		// 60 pixels.
		step = size / GraphFuncController.LATTICEY;
		hoz = 0.0;
		for (int i = 0; i <= GraphFuncController.LATTICEY; i++) {
			Line l = getLatticeLine(0,size,hoz,hoz);
			latticePane.getChildren().add(l);
			hoz += step;
		}

		int c = pointCount.get();

		// One vertical line per sample position; with 11 points on a 600-pixel plot they fall
		// every 60 pixels, so a drag snaps onto them.
		step = size / (c - 1);
		Double vert = 0.0;

		for (int i = 0; i < c; i++) {
			Line l = getLatticeLine(vert,vert,0.0,size);
			latticePane.getChildren().add(l);
			vert += step;
		}

	}

	private Line getLatticeLine(double x1, double x2, double y1, double y2){

		Line line = new Line();
		line.setStrokeWidth(.5);
		line.setStroke(Color.GRAY);
		line.getStrokeDashArray().add(2d);

		line.setStartX(x1);
		line.setEndX(x2);
		line.setStartY(y1);
		line.setEndY(y2);

		return line;
	}

	private Double xToCoord (Double x){
		// Maps loX to pixel 0 and hiX to pixel size; for example, x=25 in a range of 0 to 100 at a
		// size of 600 maps to 150.
		return size * (x - model.getLoX()) / (xrange.doubleValue() );
		
	}
	private Double yToCoord (Double y){
		// Inverts the axis so that loY is at the bottom (pixel size) and hiY is at the top (pixel
		// 0); for example, y=25 maps to 450.
		return size * (1 - ((y - model.getLoY())/ yrange.doubleValue()));
	}

	private Double coordToX (double x){
		// Inverse of xToCoord; dividing by size keeps it correct at any zoom.
		return (xrange.doubleValue() * x / size) + model.getLoX();
	}
	private Double coordToY (double y){
		// Inverse of yToCoord; pixel 450 maps back to 25 on a 0 to 100 range at a size of 600.
		return (yrange.doubleValue() * (size - y) / size) + model.getLoY();
	}


	/**
	 * Put what needs to be cleaned up here.
	 */
	public void unInstall(){
		model.unbind();
	}

	//dynamic mouse interactions
	private void pressed(MouseEvent e){
		// The marker circle lives on the lattice pane, because initFunc clears mainPane on every
		// redraw. The press is then handled like a drag so that a single click also sets a point.
		latticePane.getChildren().add(circle);
		dragged(e);
	}

	private void dragged(MouseEvent e){
		double x = roundToPoint(e.getX());
		double y = coordToY(e.getY());

		// Snaps x to the nearest multiple of span from loX; for example, with a span of 10, a
		// mouse x of 23.7 becomes 20.
		double x_x = Math.round((x - model.getLoX())/ span.doubleValue()) * span.doubleValue() + model.getLoX() ;

		//set the first point within half a span of the snapped x
		for (OrderedPair _p : points) {
			OrderedPair p = _p;
			// Updates only the first point within half a span of the snapped x, and clamps the
			// dragged y to the range.
			if (Math.abs(p.getX() - x_x) < span.doubleValue() / 2){
				p.setY(checkY(y));
				break;
			}
		}

		initFunc();

		circle.setCenterX(xToCoord(x));
		// The marker is placed at the unclamped y, so it can follow the mouse outside the range
		// while the point stays at the limit.
		circle.setCenterY(yToCoord(y));
	}

	private void released(MouseEvent e){
		latticePane.getChildren().remove(circle);
	}

	/**
	 * Converts a pixel to an x value and rounds it to the nearest sample position on the span
	 * grid.
	 */
	private Double roundToPoint(double x){
		double o = coordToX(x) - model.getLoX();
		double g = (Math.round(o / span.doubleValue()) *span.doubleValue());
		return g + model.getLoX();
	}

	private void moved (MouseEvent e){
		// Feeds the tooltip that follows the mouse with the current x and y values, unsnapped.
		xProp.set(nf.format(coordToX(e.getX())));
		yProp.set(nf.format(coordToY(e.getY())));
	}

	private Double checkY(Double y){
		// Clamps to the closed range from loY to hiY; for example, with a range of 0 to 100, 120
		// becomes 100 and -5 becomes 0.
		return Math.min(model.getHiY(), Math.max(y, model.getLoY()));
	}

	//controller stuff
	@FXML
	private void handleType(Event RB){
		// The radio button's fx:id must match a FuncType constant name exactly, or Enum.valueOf
		// throws IllegalArgumentException.
		FuncType t = Enum.valueOf(FuncType.class, ((Node) RB.getSource()).getId());
		model.setFuncType(t);
		initFunc();
	}
	
	@FXML
	private void handleCSVType(Event RB){
		model.setCSVType(Enum.valueOf(CSVType.class, ((Node) RB.getSource()).getId()));
		initFunc();
	}

	@FXML
	private void handleReset(){
		// Held false so that setting the spinner and fields, and the reInitX inside rangeChange,
		// do not resample; the points are then rebuilt from scratch with y equal to 0.
		redoFlag = false;
		dataPointsSpinner.getValueFactory().setValue(11);
		loXfield.setValue(0.0);
		hiXfield.setValue(100.0);
		loYfield.setValue(0.0);
		hiYfield.setValue(100.0);
		rangeChange();

		redoFlag = true;
		initPoints();
		initFunc();
	}

	@FXML
	private void handleHelp(){
		// Opens the "GraphTerm" help popup, anchored to the model's term view node.
		model.getTerm().getMainApp().showPopup("GraphTerm", model.getTerm().getView().getNode());
	}
	
	@FXML
	private void handleCSV(Event e){
		
		FileChooser fc = new FileChooser();
		fc.setTitle("CSV or TSV File");
		fc.getExtensionFilters().add(new ExtensionFilter("CSV or TSV files (*.csv, *.tsv)", "*.csv","*.tsv"));
		
		File file = null;
		
		try {
			
			String s = csvField.getText();
			fc.setInitialDirectory(new File (System.getProperty("user.dir")));
			if (s != null && !s.isEmpty())
				fc.setInitialFileName(csvField.getText());

			
			// One handler serves both buttons: an fx:id of "loadCSV" opens a file and any other id
			// saves.
			if (((Button) e.getSource()).getId().equals("loadCSV"))
				file = fc.showOpenDialog(dialogStage);
			else
				file = fc.showSaveDialog(dialogStage);

		} catch (Exception e2) {
		}
		
		if (file != null) {
			// Only the file name goes into the field, not its directory.
			csvField.setText(file.getName());
			if (((Button) e.getSource()).getId().equals("loadCSV"))	loadData(file); else saveData(file);
		}
		//move the caret to the end of the file name
		if (!csvField.textProperty().isEmpty().get())
			csvField.selectPositionCaret(csvField.getText().length());
	}
	
	private void saveData(File file) {

		try {
			
			PrintWriter w = new PrintWriter(new FileWriter(file));
			StringBuffer sb1, sb2;
			sb1 = new StringBuffer();
			sb2 = new StringBuffer();
			String delim;
			
			// The file name's extension picks the delimiter: a name ending ".csv" uses commas, and
			// anything else uses tabs.
			delim = file.getName().endsWith(".csv") ? "," : "\t";
			
			// Rows layout writes two lines, all x values and then all y values, with no trailing
			// delimiter.
			if (model.getCSVType() == CSVType.Rows){
				for (int i = 0;  i < points.size(); i++) {
					OrderedPair p = points.get(i);
					sb1.append(p.getX()).append(i < points.size() - 1 ? delim : "");
					sb2.append(p.getY()).append(i < points.size() - 1 ? delim : "");
				}
				w.println(sb1.toString());
				w.println(sb2.toString());
			}else{
				for (int i = 0;  i < points.size(); i++){
					OrderedPair p = points.get(i);
					// Columns layout writes one "x,y" line per point with %f in Locale.ROOT, so it
					// always has six decimals, for example "10.000000,25.000000".
					w.println(String.format(Locale.ROOT, "%f%s%f",p.getX(), delim, p.getY()));
				}
			}
			
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void loadData(File file){
		
		try {

			BufferedReader reader = new BufferedReader(new FileReader(file));
			// Uses the same extension rule as saveData, so a file saved with a given name reads
			// back with the same delimiter.
			String delim = file.getName().endsWith(".csv") ? "," : "\t";
		
			if (model.getCSVType() == CSVType.Cols)
				loadColsData(delim, reader);
			else
				loadRowsData(delim, reader);
			

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}
	
	private void loadRowsData(String delim, BufferedReader reader) throws IOException{
		
		// read the rows
		String line1 = reader.readLine();
		double x,y;
		String [] row1, row2;
		// The first line holds x values and the second holds y values; pairs are formed up to the
		// shorter line, and any extra entries are ignored.
		String line2 = reader.readLine();

		row1 = line1.split(delim);
		row2 = line2.split(delim);

		ArrayList<OrderedPair> loaded = new ArrayList<>();

		// The y range is seeded with extreme values so that the first parsed y sets both bounds.
		double loY = Double.MAX_VALUE;
		double hiY = -Double.MAX_VALUE;
		
		for (int i = 0; i < Math.min(row1.length, row2.length); i++) {

			x = Double.parseDouble(row1[i].trim());
			y = Double.parseDouble(row2[i].trim());
			
			loY = Math.min(loY,y);
			hiY = Math.max(hiY, y);

			loaded.add(new OrderedPair(x,y));
		}

		points.setAll(loaded);
		importPoints(loY, hiY);		
	}
	
	private void loadColsData(String delim, BufferedReader reader) throws IOException{
		
		String line;
		String [] row;
		double x,y;
		ArrayList<OrderedPair> loaded = new ArrayList<>();

		double loY = Double.MAX_VALUE;
		double hiY = -Double.MAX_VALUE;

		while ((line = reader.readLine()) != null) {
			row = line.split(delim);
			// Only the first two fields of each line are read, and they are not trimmed before
			// parsing.
			x = Double.parseDouble(row[0]);
			y = Double.parseDouble(row[1]);
			
			loY = Math.min(loY,y);
			hiY = Math.max(hiY, y);

			loaded.add(new OrderedPair(x,y));
		}

		points.setAll(loaded);
		importPoints(loY,hiY);
	}
	
	private void importPoints(double min, double max){
		
		// Takes the x range from the first and last loaded points, so the file is expected to list
		// x in ascending order.
		int s = points.size();
		double loX = points.get(0).getX();
		double hiX = points.get(points.size()-1).getX();
		
		redoFlag = false;
		// Sets the count and all four range fields with redoFlag off so that the old curve is not
		// resampled on each change.
		dataPointsSpinner.getValueFactory().setValue(s);
		loXfield.setValue(loX);
		hiXfield.setValue(hiX);
		loYfield.setValue(min);
		hiYfield.setValue(max);
		rangeChange();
		
		redoFlag = true;
		// Resamples the loaded points onto an even grid over the same range and count. For
		// example, x values 0, 5 and 20 become 0, 10 and 20, with the y at 10 interpolated between
		// the points at 5 and 20.
		reInitX();
		
		
	}
	
	private void rangeChange(){

		//reset the zoom before relabelling the range
		timeZoomSlider.setValue(0);

		loXlabel.setText(nf.format(model.getLoX()));
		hiXlabel.setText(nf.format(model.getHiX()));
		loYlabel.setText(nf.format(model.getLoY()));
		hiYlabel.setText(nf.format(model.getHiY()));
		
		
		// A new range moves the sample positions, so the curve is resampled and redrawn.
		reInitX();
	}

	public static void main(String[] args) {
		launch(args);
	}


}
