/*
 * Holds a user-written code block: its name, argument and result names, optional fields with
 * initial values, source text and cacheable and pre flags, as JavaFX properties and observable
 * lists that JAXB persists. Code chips wrapping the model register through addWrapper; a change to
 * the argument or result list makes every registered chip rebuild its pins, and renaming resets
 * each chip's initializer. toNS renders the model as a NovaScript entry, passing the generated
 * function text through the capturing translator.
 */
package nova.project;

import common.Capturing;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import nova.model.components.NMCodeChip;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.Wrappable;
import nova.runtime.schema.CodeText;
import nova.runtime.schema.SchemaWriter;
import nova.util.NVUtil;

public class NMCodeModel implements Wrappable {
	private ObservableList<String> args;
	private ObservableList<String> results;

	/**
	 * Having any fields makes the code static: toNS wraps the function in an outer function whose
	 * formals are the field names.
	 */
	private ObservableList<Field> fields;

	private StringProperty name;
	private StringProperty code;
	private BooleanProperty cacheable;
	private BooleanProperty pre;

	/**
	 * Starts with an empty name and empty code, with both flags true.
	 */
	public NMCodeModel() {
		init("", null, null, null, "", true, true);
	}

	public NMCodeModel(String name) {
		init(name, null, null, null, "", true, true);
	}

	public NMCodeModel(
			String name,
			Collection<String> args,
			Collection<String> results,
			Collection<NMCodeModel.Field> fields,
			String code,
			Boolean cacheable,
			Boolean pre
	) {
		this.init(name, args, results, fields, code, cacheable, pre);
	}

	/**
	 * Always builds new observable lists and copies the given collections into them, so a null
	 * collection yields an empty list; the pin-rebuild listeners attach only to these new lists.
	 */
	public void init(
			String name,
			Collection<String> args,
			Collection<String> results,
			Collection<Field> fields,
			String code,
			Boolean cacheable,
			Boolean pre) {
		this.name = new SimpleStringProperty(name);
		this.args = FXCollections.observableArrayList();
		if (args != null) this.args.addAll(args);
		this.results = FXCollections.observableArrayList();
		if (results != null) this.results.addAll(results);
		this.fields = FXCollections.observableArrayList();
		if (fields != null) this.fields.addAll(fields);
		this.code = new SimpleStringProperty(code);
		this.cacheable = new SimpleBooleanProperty(cacheable);
		this.pre = new SimpleBooleanProperty(pre);
		// when in-pins or out-pins change, rebuild the pins for all components that use this
		this.args.addListener((InvalidationListener) observable -> rebuildPins());
		this.results.addListener((InvalidationListener) observable -> rebuildPins());
	}

	@XmlAttribute(name = "name")
	public void setName(String name) {
		this.name.set(name);
		// Each chip's initializer is unbound before it is set, because setting a bound JavaFX
		// property throws.
		reInitialize(name);
	}

	public String getName() {
		return name.get();
	}

	public StringProperty nameProperty() {
		return name;
	}

	@XmlElement(name = "arg")
	public ObservableList<String> getArgs() {
		return args;
	}

	public void setArgs(ObservableList<String> args) {
		this.args = args;
	}

	@XmlElement(name = "result")
	public ObservableList<String> getResults() {
		return results;
	}

	public void setResults(ObservableList<String> results) {
		this.results = results;
	}

	@XmlElement(name="field")
	public ObservableList<Field> getFields() {
		return fields;
	}

	public void setFields(ObservableList<Field> fields) {
		this.fields = fields;
	}

	@XmlElement
	public String getCode() {
		return code.get();
	}

	public void setCode(String code) {
		this.code.set(code);
	}

	public StringProperty codeProperty() {
		return code;
	}

	@XmlAttribute
	public Boolean isCacheable() {
		return cacheable.get();
	}

	public void setCacheable(Boolean cacheable) {
		this.cacheable.set(cacheable);
	}

	public BooleanProperty cacheableProperty() {
		return cacheable;
	}

	@XmlAttribute
	public Boolean isPre() {
		return pre.get();
	}

	public void setPre(Boolean pre) {
		this.pre.set(pre);
	}

	public BooleanProperty preProperty() {
		return pre;
	}

	/**
	 * @return the name of this code model
	 */
	@Override
	public String toString() {
		return name.get();
	}

	/**
	 * @return a copy of this code model
	 */
	public NMCodeModel duplicate() {
		// The copy gets fresh lists through init, but the Field objects in them are the same
		// instances, so editing a field in one model changes the other; no chips carry over.
		return new NMCodeModel(getName(),
				getArgs(),
				getResults(),
				getFields(),
				getCode(),
				isCacheable(),
				isPre());
	}

	// INTERFACE WRAPPABLE

	private ArrayList<NMCodeChip> codeChips = new ArrayList<>();

	@Transient
	public Collection<NMCodeChip> getCodeChips() {
		return codeChips;
	}

	@Override
	public String getModelName() {
		return getName();
	}

	@Override
	public StringProperty modelNameProperty() {
		return nameProperty();
	}

	@Override
	public void addWrapper(NMPinComponent<?> comp) {
		// Only NMCodeChip wrappers are accepted, any other kind throws ClassCastException; adding
		// the same chip twice keeps two entries and removeWrapper drops one.
		codeChips.add((NMCodeChip) comp);
	}

	@Override
	public void removeWrapper(NMPinComponent<?> comp) {
		codeChips.remove((NMCodeChip) comp);
	}

	public void reInitialize(String name) {
		for (NMCodeChip codeChip : codeChips) {
			codeChip.initializerProperty().unbind();
			codeChip.setInitializer(name);
		}
	}

	/**
	 * Like reInitialize(name), then binds each chip's initializer to another model's name so later
	 * renames of mc follow automatically.
	 */
	public void reInitialize(String name, NMCodeModel mc) {
		for (NMCodeChip codeChip : codeChips) {
			codeChip.initializerProperty().unbind();
			codeChip.setInitializer(name);
			codeChip.initializerProperty().bind(mc.modelNameProperty());
		}
	}

	@Override
	public ObservableList<String> getInPins() {
		return args;
	}

	@Override
	public ObservableList<String> getOutPins() {
		return results;
	}

	private void rebuildPins() {
		for (NMCodeChip codeChip : codeChips) {
			codeChip.rebuildPins();
		}
	}

	public void toNS(StringBuffer sb, int indent, Capturing cx, NMCapsule capsule) {
		// Indents step by four: entries at indent+4, the inner return function at indent+8, body
		// at indent+12 and returned members at indent+16. Without fields the body moves to
		// indent+8 and members to indent+12; for example indent 0 with no fields and result r puts
		// var r at column 8, r:r at 12 and the closing brace at bodyIndent-4 = 4.
		int codeIndent = indent + 4;
		int fieldIndent = codeIndent + 4;
		int bodyIndent = fieldIndent + 4;
		int retIndent = bodyIndent + 4;

		StringBuffer body = new StringBuffer();

		NMComponent.line(sb, indent, "%s: {", getName());

		if (!getFields().isEmpty()) {
			// static code: an outer function over the fields returns the inner function
			List<String> fieldFormals = getFields().stream().map(x -> x.getName()).collect(Collectors.toList());
			// The first line uses indent 0 because it is appended right after "code: " in the
			// output.
			NMComponent.line(body, 0, "function(%s) {", NVUtil.listify(fieldFormals));
			NMComponent.line(body, fieldIndent, "return function(%s) {", NVUtil.listify(getArgs()));
		} else {
			bodyIndent = fieldIndent;
			retIndent = fieldIndent + 4;

			NMComponent.line(body, 0, "function(%s) {", NVUtil.listify(getArgs()));
		}

		// Each result is declared up front so the user code can assign it and the return object
		// can collect it.
		for (String v : getResults()) {
			NMComponent.line(body, bodyIndent, "var %s;", v);
		}

		// The code is trimmed and normalized before splitting, and every line is then re-indented
		// to bodyIndent.
		String raw_code = getCode().trim();
		String normalized = CodeText.normalize(raw_code);
		String[] lines = normalized.split("\n");

		for (String l : lines) {
			NMComponent.line(body, bodyIndent, "%s", l);
		}

		if (!getResults().isEmpty()) {
			NMComponent.line(body, bodyIndent, "return {");
			for (String v : getResults()) {
				NMComponent.line(body, retIndent, "%s:%s,", v, v);
			}
			NMComponent.line(body, bodyIndent, "};");
		}

		NMComponent.line(body, bodyIndent - 4, "}");
		if (!getFields().isEmpty()) {
			NMComponent.line(body, codeIndent, "}");
		}
		String result = body.toString();
		// The finished function text is translated for this capsule and model name before being
		// written without quotes.
		result = cx.translate(capsule, result, getName());
		NMComponent.line(sb, codeIndent, "code: %s,", SchemaWriter.stringifyValue(result, 0, Capturing.StringifyMode.NOQUOTE));
		NMComponent.line(sb, codeIndent, "type: \"%s\",", getFields().isEmpty() ? "dynamic" : "static");
		NMComponent.line(sb, codeIndent, "results: %s,", NMComponent.arrayify(getResults().size(), getResults().toArray(new String[0]), true));
		if (!getFields().isEmpty()) {
			// Initial values follow field order, matching the outer function's formal list.
			String[] fields = getFields().stream().map(x -> x.getValue()).toArray(x -> new String[x]);
			NMComponent.line(sb, codeIndent, "initial: '%s',", NMComponent.arrayify(fields.length, fields, false));
		}
		NMComponent.line(sb, codeIndent, "when: \"%s\",", isPre() ? "pre" : "post");
		NMComponent.line(sb, codeIndent, "cacheable: %s,", isCacheable());
		NMComponent.line(sb, indent, "},");
	}

	/**
	 * One field name and its initial value; toNS uses the names as outer formals and the values
	 * for the initial entry.
	 */
	public static class Field {
		private StringProperty name = new SimpleStringProperty();
		private StringProperty value = new SimpleStringProperty();

		@XmlAttribute(name="name")
		public void setName(String name) {
			this.name.set(name);
		}

		public String getName() {
			return name.get();
		}

		public StringProperty nameProperty() {
			return name;
		}

		@XmlAttribute(name="value")
		public String getValue() {
			return value.get();
		}

		public void setValue(String value) {
			this.value.set(value);
		}

		public StringProperty valueProperty() {
			return value;
		}
	}
}
