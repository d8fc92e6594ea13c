/*
 * Shows one value as right-aligned text in a bordered label, with an optional caption above it.
 * The constructor sets up a number format; initFX builds the nodes later through Synch.
 * setSpyValue only schedules text changes through Clock.scheduleFX, so it relies on spyValue
 * existing by the time each task runs.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.FixedSize;
import MIRITO.display.JNSFXPanelFX;

import java.text.NumberFormat;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.paint.Color;

public class SpyPanel extends JNSFXPanelFX implements FixedSize{
	/**
	 * Pixel gap used for the label's inner padding and the panel's insets; the bottom inset is
	 * doubled.
	 */
	final public static int PAD = 5;
	private int width;
	private int height;
	private Label spyValue;
	private NumberFormat nf;

	public SpyPanel(StringExpression ports, int width, int height, String caption, int seqNo, int levNo) {
		super(ports, caption, seqNo, levNo);
		this.width = width;
		this.height = height;
		Platform.setImplicitExit(false);
		nf = NumberFormat.getInstance();
		// Caps the fraction digits at six: 1.23456789 shows as 1.234568. Grouping and the decimal
		// mark follow the default locale.
		nf.setMaximumFractionDigits(6);
	}
	
	@Override
	public void initFX() {
		new Synch(new Runnable() {
			@Override
			public void run() {
				SpyPanel.this.setStyle("-fx-background-color: white;");
				spyValue = new Label();
				spyValue.setMinWidth(80);
				// Makes the label as wide as the panel, so right alignment puts the text at the
				// panel's right edge.
				SpyPanel.this.widthProperty()
					.addListener((observable, oldValue, newValue) -> {
						spyValue.setPrefWidth((double) newValue);
					});
				spyValue.setStyle("-fx-background-color: white;");
		        spyValue.setPadding(new Insets(PAD, PAD, PAD, PAD));
				spyValue.setBorder(new Border(new BorderStroke(Color.BLACK, 
						BorderStrokeStyle.SOLID, null, null) ));
				SpyPanel.this.setPadding(new Insets(PAD, PAD, 2*PAD, PAD));
				spyValue.setAlignment(Pos.CENTER_RIGHT);
				setPrefSize(width, height);
				if (caption != null) {
					BorderPane borderPane = new BorderPane();
					setPrefSize(width, height);
					Label capLab = new Label(caption);
					capLab.setPadding(new Insets(0, 0, PAD-2, 0));
					borderPane.setTop(capLab);
					borderPane.setCenter(spyValue);
					SpyPanel.this.getChildren().add(borderPane);
				} else
					SpyPanel.this.getChildren().add(spyValue);
			}
		}).schedule();
	}

	public void setSpyValue(boolean v) {
		Clock.scheduleFX( () -> spyValue.setText(Boolean.toString(v)) );
	}

	public void setSpyValue(double v) {
		Clock.scheduleFX( () -> spyValue.setText(nf.format(v)) );
	}

	/**
	 * Lets a FixedSize layout stretch this panel sideways.
	 */
	@Override
	public boolean isHorizontalResizable() {
		return true;
	}

}
