/*
 * Stores the settings for a web export as JavaFX properties: page text fields, feature flags, a
 * timestep slider's range and step, an integer interval and a rendering choice. Each setting has a
 * plain getter and setter for XML binding, plus a property accessor for UI binding. The three
 * string settings carry their XmlAttribute on the setter, the rest on the getter.
 */
package nova.project;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;

public class WebParams {
	/**
	 * Rendering choice stored in webRendering, defaulting to Auto.
	 */
	public enum WebRendering {Auto, Boot, Plain}
	/**
	 * The three text settings start null, so their getters return null until a value is set or
	 * read from XML.
	 */
	private StringProperty webRoot = new SimpleStringProperty();
	private StringProperty webTitle = new SimpleStringProperty();
	private StringProperty webAuthor = new SimpleStringProperty();
	/**
	 * Flag defaults: the end and delay sliders start on, while document inclusion, acceleration
	 * mode and the timestep slider start off.
	 */
	private BooleanProperty webIncludeDoc = new SimpleBooleanProperty(false);
	private BooleanProperty webAccelMode = new SimpleBooleanProperty(false);
	private BooleanProperty endSlider = new SimpleBooleanProperty(true);
	private BooleanProperty dtSlider = new SimpleBooleanProperty(false);
	private BooleanProperty delaySlider = new SimpleBooleanProperty(true);
	/**
	 * The default timestep slider range is 0.001 to 1 with step 0.001, which gives 999 steps
	 * across the range; nothing here keeps min below max.
	 */
	private DoubleProperty dtSliderMin = new SimpleDoubleProperty(.001);
	private DoubleProperty dtSliderMax = new SimpleDoubleProperty(1);
	private DoubleProperty dtSliderStep = new SimpleDoubleProperty(.001);
	/**
	 * Holds an int, and setWebInterval unboxes its Integer, so null throws NullPointerException;
	 * the same happens for null passed to the Boolean and Double setters.
	 */
	private IntegerProperty webInterval = new SimpleIntegerProperty(50);
	private ObjectProperty<WebRendering> webRendering = 
			new SimpleObjectProperty<>(WebRendering.Auto);

	@XmlAttribute(name = "webRoot")
	public void setWebRoot(String value) {
		webRoot.set(value);
	}
	public String getWebRoot() {
		return webRoot.get();
	}
	public StringProperty webRootProperty() {
		return webRoot;
	}
	@XmlAttribute(name = "webTitle")
	public void setWebTitle(String value) {
		webTitle.set(value);
	}
	public String getWebTitle() {
		return webTitle.get();
	}
	public StringProperty webTitleProperty() {
		return webTitle;
	}
	@XmlAttribute(name = "webAuthor")
	public void setWebAuthor(String value) {
		webAuthor.set(value);
	}
	public String getWebAuthor() {
		return webAuthor.get();
	}
	public StringProperty webAuthorProperty() {
		return webAuthor;
	}
	@XmlAttribute(name = "webIncludeDoc")
	public Boolean isWebIncludeDoc() {
		return webIncludeDoc.get();
	}
	public void setWebIncludeDoc(Boolean value) {
		webIncludeDoc.set(value);
	}
	public BooleanProperty webIncludeDocProperty() {
		return webIncludeDoc;
	}
	@XmlAttribute(name = "webRendering")
	public WebRendering getWebRendering() {
		return webRendering.get();
	}
	/**
	 * Unlike the primitive-backed settings, the object property accepts null, and getWebRendering
	 * then returns null instead of a default.
	 */
	public void setWebRendering(WebRendering value) {
		webRendering.set(value);
	}
	public ObjectProperty<WebRendering> webRenderingProperty() {
		return webRendering;
	}
	@XmlAttribute(name = "webAccelMode")
	public Boolean isWebAccelMode() {
		return webAccelMode.get();
	}
	public void setWebAccelMode(Boolean value) {
		webAccelMode.set(value);
	}
	public BooleanProperty webAccelModeProperty() {
		return webAccelMode;
	}
	@XmlAttribute(name = "webInterval")
	public Integer getWebInterval() {
		return webInterval.get();
	}
	public void setWebInterval(Integer value) {
		webInterval.set(value);
	}
	public IntegerProperty webIntervalProperty() {
		return webInterval;
	}
	@XmlAttribute(name = "endSlider")
	public Boolean isEndSlider() {
		return endSlider.get();
	}
	public void setEndSlider(Boolean value) {
		endSlider.set(value);
	}
	public BooleanProperty endSliderProperty() {
		return endSlider;
	}
	@XmlAttribute(name = "dtSlider")
	public Boolean isDtSlider() {
		return dtSlider.get();
	}
	public void setDtSlider(Boolean value) {
		dtSlider.set(value);
	}
	public BooleanProperty dtSliderProperty() {
		return dtSlider;
	}
	@XmlAttribute(name = "delaySlider")
	public Boolean isDelaySlider() {
		return delaySlider.get();
	}
	public void setDelaySlider(Boolean value) {
		delaySlider.set(value);
	}
	public BooleanProperty delaySliderProperty() {
		return delaySlider;
	}
	@XmlAttribute(name = "dtSliderMin")
	public Double getDtSliderMin() {
		return dtSliderMin.get();
	}
	public void setDtSliderMin(Double value) {
		dtSliderMin.set(value);
	}
	public DoubleProperty dtSliderMinProperty() {
		return dtSliderMin;
	}
	@XmlAttribute(name = "dtSliderMax")
	public Double getDtSliderMax() {
		return dtSliderMax.get();
	}
	public void setDtSliderMax(Double value) {
		dtSliderMax.set(value);
	}
	public DoubleProperty dtSliderMaxProperty() {
		return dtSliderMax;
	}
	@XmlAttribute(name = "dtSliderStep")
	public Double getDtSliderStep() {
		return dtSliderStep.get();
	}
	public void setDtSliderStep(Double value) {
		dtSliderStep.set(value);
	}
	public DoubleProperty dtSliderStepProperty() {
		return dtSliderStep;
	}
}
