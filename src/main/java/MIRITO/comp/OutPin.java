/*
 * Output pin that either evaluates like an ordinary converter in scalar mode or, for cell
 * matrices, cube grids, agent vectors and node networks, returns a script object built once in its
 * constructor. Each non-scalar constructor first looks up the script factories, then sets the
 * parent, then calls one factory and tags the result with _comp_ set to the parent. In those modes
 * eval hands back that same object on every call.
 */
package MIRITO.comp;

import MIRITO.Engine;
import MIRITO.NSScope;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class OutPin extends Converter implements Pin {
	public JSObject cmf;
	public JSObject cmf3;
	public JSObject avf0;
	public JSObject avf;
	public JSObject nnf;
	public Pin.PinMode mode = Pin.PinMode.SCALAR;
	public JSObject fun;
	public Integer size = 0;
	/**
	 * Scalar pin, as Plugin.init creates for each named output.
	 */
	public OutPin(String s) throws ScriptException {
		super(s,true);
		init();
	}	
	public OutPin(String s, Cell[][] cells, Simulator p) throws ScriptException {
		super(s);
		init();
		setParent(p);
		
		// The cell matrix is the parent itself or the SimWorld's cellmatrix, and its hex flag is
		// copied onto the script object.
		final CellMatrix cm = p instanceof CellMatrix ? (CellMatrix) p :  (p instanceof SimWorld) ? 
			((SimWorld) p).cellmatrix : null;
		fun = (JSObject) cmf.call(getParent(),cells,cm.getSize(),s);
		((ScriptObjectMirror) fun).put("_comp_", getParent());
		if (cm != null)
			((ScriptObjectMirror) fun).put("isHex", cm.isHex());
		size = p.getSize(); 
		mode = Pin.PinMode.MATRIX;
	}
	public OutPin(String s, Cube[][][] cubes, Simulator p) throws ScriptException {
		super(s);
		init();
		setParent(p);
		fun = (JSObject) cmf3.call(getParent(),cubes,s);
		((ScriptObjectMirror) fun).put("_comp_", getParent());
		mode = Pin.PinMode.MATRIX3D;
	}
	public OutPin(String s, AgentVector av) throws ScriptException {
		super(s);
		init();
		setParent(av);
		// The name AData selects the ADataOutPin factory, called with the vector only; any other
		// name goes to AgentOutPin together with the name.
		if (s.equals("AData"))
			fun = (JSObject) avf0.call(av);
		else fun = (JSObject) avf.call(av,s);
		((ScriptObjectMirror) fun).put("_comp_", getParent());
		mode = Pin.PinMode.VECTOR;
	}
	public OutPin(String s, NodeNetwork nn) throws ScriptException {
		super(s);
		init();
		setParent(nn);
		// nscopes is already filled here, since NodeNetwork registers its nodes before creating
		// out pins.
		NSScope[] vals = nn.nscopes;
		fun = (JSObject) nnf.call(nn,vals,s);
		((ScriptObjectMirror) fun).put("_comp_", getParent());
		mode = Pin.PinMode.VECTOR;
	}
	/**
	 * The script factories are fetched from the engine for every new pin, so they must be defined
	 * there before any non-scalar pin is built.
	 */
	private void init() {
		cmf = (ScriptObjectMirror) Engine.get("CellOutPin");
		cmf3 = (ScriptObjectMirror) Engine.get("Cell3OutPin");
		avf0 = (ScriptObjectMirror) Engine.get("ADataOutPin");
		avf = (ScriptObjectMirror) Engine.get("AgentOutPin");
		nnf = (ScriptObjectMirror) Engine.get("NodeOutPin");
	}
	@Override
	public Object eval() {
		switch (mode) {
			case MATRIX:
			case MATRIX3D:
			case VECTOR:
				return fun;
			case SCALAR:
			default: 
				return super.eval();
		}
	}
	/**
	 * Drops the script references; in a non-scalar mode eval returns null afterwards.
	 */
	@Override
	public void disposer() {
		fun = null;
		nnf = null;
		cmf3 = null;	
		cmf = null;
		avf0 = null;
		avf = null;
	}
}
