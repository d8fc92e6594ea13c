/*
 * Wraps a value of one of several shapes (a Java collection, a Java array, a Nashorn script array,
 * a script function, or a script object whose "type" member names a pin kind) behind one indexed
 * accessor. The constructor classifies the source once into an AiType, and the get overloads,
 * iterator, getSize and getDim all switch on that type. Size and dimensions are computed on first
 * use and cached. The iterators are inner classes that read the enclosing instance through get,
 * getSize and getDim, so they share its cached values.
 */
package MIRITO.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.script.Bindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ArrayInput<T> {
	private Object source;
	private ScriptObjectMirror scriptObject = null;
	private AiType type;
	private Integer size = null;
	private Object dim;
	private Boolean isHex = false;

	public static enum AiType {
		None, Collect, JArray, Array, Func, CellOutPin, Cell3OutPin, ADataOutPin, AgentOutPin, NodeOutPin
	}
	;
	
	public ArrayInput(Object source) {
		this.source = source;
		init();
	}
	
	/**
	 * Checks run in order: Collection, then Java array, then any non-mirror becomes None. For a
	 * mirror, a script array wins over a "type" member, and an unknown type name falls back to
	 * Func if callable, else None.
	 */
	private void init() {
		Object temp;
		
		if (source instanceof Collection) {
			type = AiType.Collect;
		}
		else if (source.getClass().isArray()) {
			this.type = AiType.JArray;
		}
		else if (!(source instanceof ScriptObjectMirror)) {
			type = AiType.None;
		} else {
			scriptObject = (ScriptObjectMirror) source;
			// valueOf throws for names that are not an AiType
			try {
				if (scriptObject.isArray()) {
					type = AiType.Array;
				} else if ((temp = scriptObject.get("type")) != null &&
						((type = AiType.valueOf(temp.toString())) != null)) {
				} else {
					this.type = scriptObject.isFunction() ? AiType.Func :
						AiType.None;
				}
			} catch (Exception ex) {
				this.type = scriptObject.isFunction() ? AiType.Func :
						AiType.None;
			}
			// Only CellOutPin objects consult their isHex member.
			if ((type == AiType.CellOutPin) && 
					((Boolean)(scriptObject).get("isHex"))) {
				isHex = true;
			}
		}

	}
	
	/**
	 * Func and the pin types call the script object with scope as its this value and the index as
	 * the argument. Collect assumes the collection is a List.
	 */
	public T get(Integer i, Bindings scope) {
		switch(type) {
		case Collect: return ((List<T>)source).get(i);
		case None: return null;
		case Array: return (T) scriptObject.getSlot(i);
		case JArray: return ((T[])source)[i];
		default: return (T) scriptObject.call(scope, i);
		}
	}
	
	/**
	 * Collect and JArray wrap element i in a new ArrayInput, so nested elements may have any
	 * supported shape. Array returns null unless slot i is itself a script array.
	 */
	public T get(Integer i, Integer j, Bindings scope) {
		switch(type) {
		case Collect: 
			Object obj = ((List<T>)source).get(i);
			return new ArrayInput<T>(obj).get(j, scope);
		case None: return null;
		case Array: 
			Object childObj;
			if (((childObj = scriptObject.getSlot(i)) instanceof
					ScriptObjectMirror) && ((ScriptObjectMirror)childObj).isArray()) {
				return (T)((ScriptObjectMirror)childObj).getSlot(j);
			}
			return null;
		case JArray:
			return new ArrayInput<T>(((T[])source)[i]).get(j, scope);
		default: 
			return (T)scriptObject.call(scope, i, j);
		}
	}
	
	/**
	 * For Array, both slot i and its slot j must be script arrays, or the result is null.
	 */
	public T get(Integer i, Integer j, Integer k, Bindings scope) {
		switch(type) {
		case Collect: 
			Object obj = ((List<T>)source).get(i);
			return new ArrayInput<T>(obj).get(j, k, scope);
		case None: return null;
		case Array: 
			Object childObj;
			if (((childObj = scriptObject.getSlot(i)) instanceof
					ScriptObjectMirror) && ((ScriptObjectMirror)childObj).isArray()) {
				Object childObj2;
				if (((childObj2 = ((ScriptObjectMirror)childObj).getSlot(j)) instanceof
						ScriptObjectMirror) && ((ScriptObjectMirror)childObj2).isArray()) {
					return (T)((ScriptObjectMirror)childObj2).getSlot(k);
				}
			}
			return null;
		case JArray:
			return new ArrayInput<T>(((T[])source)[i]).get(j, k, scope);
		default: 
			return (T) scriptObject.call(scope, i, j, k);
		}
	}
	
	/**
	 * NodeOutPin reuses ArrayIterator, whose get call invokes the object with each index. Func and
	 * ADataOutPin reach the default branch and yield nothing.
	 */
	public Iterator<T> iterator(Bindings scope) {
		switch(type) {
		case Collect: return ((Collection<T>)source).iterator();
		case None: return new NullIterator<T>();
		case Array: return new ArrayIterator(scope);
		case JArray: return new JArrayIterator(scope);
		case CellOutPin: return new MatrixIterator(scope);
		case Cell3OutPin: return new CubeIterator(scope);
		case AgentOutPin: return new VectorIterator(scope);
		case NodeOutPin: return new ArrayIterator(scope);
		default: return new NullIterator<T>();
		}
	}
	
	/**
	 * None and Func cache -1, so base-iterator hasNext is false at once. Pin types invoke their
	 * "size" member with a null this.
	 */
	public Integer getSize() {
		if (size == null) {
			switch(type) {
			case Collect: 
				size = ((Collection<T>)source).size(); 
				break;
			case None:
			case Func:
				size = -1;
				break;
			case Array:
				size = ((Number)scriptObject.get("length")).intValue();
				break;
			case JArray:
				size = ((T[])source).length;
				break;
			default:
				size = ((Number)((ScriptObjectMirror)scriptObject.get("size"))
						.call(null)).intValue();
				break;
			}
		}
		return size;
	}
	
	/**
	 * Matrix and cube iterators cast the pin's "dim" result to a script array and read 2 or 3
	 * numbers from it.
	 */
	public Object getDim() {
		if (dim == null) {
			switch(type) {
			case Collect: 
			case None:
			case Array:
			case JArray:
			case Func:
				dim = getSize(); 
				break;
			default:
				dim = ((ScriptObjectMirror)scriptObject.get("dim")).call(null);
				break;
			}
		}
		return dim;
	}
	
	/**
	 * idx counts the elements handed out, and hasNext stops once it reaches getSize.
	 */
	abstract class ArrayInputIterator implements Iterator<T> {
		protected Bindings scope;
		protected int idx = 0;
		
		public ArrayInputIterator(Bindings scope) {
			this.scope = scope;
		}
		
		public boolean hasNext() {
			if (idx < getSize()) {
				return true;
			}
			return false;
		}
	}
	
	class MatrixIterator extends ArrayInputIterator {
		int rows, cols;
		int row = 0, col = 0;
		
		public MatrixIterator(Bindings scope) {
			super(scope);
			ScriptObjectMirror dims = (ScriptObjectMirror) getDim();
			rows = ((Number)dims.getSlot(0)).intValue();
			cols = ((Number)dims.getSlot(1)).intValue();
		}
		
		/**
		 * Walks rows in order: when col reaches cols it wraps to 0 and row advances before the
		 * read. With cols=3, after (0,2) the next call yields (1,0). On a hex grid, skipped cells
		 * undo the idx increment, so idx counts only returned cells. For example (0,1) is skipped
		 * and (0,2) is returned.
		 */
		@Override
		public T next() {
			idx++;
			if (col == cols) {
				row++;
				col = 0;
			}
			// on a hex grid only cells with an even row + col sum are used
			if (isHex && ((row+col) % 2) != 0) {
				idx--;
				col++;
				return next();
			}
			else return get(row, col++, scope);
		}
	}
	
	class CubeIterator extends ArrayInputIterator {
		int rows, cols, planes;
		
		int row = 0, col = 0, plane = 0;
		
		public CubeIterator(Bindings scope) {
			super(scope);
			ScriptObjectMirror dims = (ScriptObjectMirror) getDim();
			rows = ((Number)dims.getSlot(0)).intValue();
			cols = ((Number)dims.getSlot(1)).intValue();
			planes = ((Number)dims.getSlot(2)).intValue();
		}
		
		/**
		 * Plane varies fastest, then col, then row. With cols=2 and planes=2 the order is (0,0,0),
		 * (0,0,1), (0,1,0), (0,1,1), (1,0,0).
		 */
		@Override
		public T next() {
			idx++;
			if (plane == planes) {
				col++;
				plane = 0;
			}
			if (col == cols ) {
				row++;
				col = 0;
			}
			return get(row, col, plane++, scope);
		}
	}

	
	/**
	 * Visits only the ids returned by calling the object's "ids" member once. hasNext compares
	 * against that count rather than getSize, and each id is passed to get as the index.
	 */
	class VectorIterator extends ArrayInputIterator {
		ScriptObjectMirror ids;
		int idsSize;
		
		public VectorIterator(Bindings scope) {
			super(scope);
			ids = (ScriptObjectMirror) ((ScriptObjectMirror)scriptObject
					.get("ids")).call(null);
			idsSize = ids.size();
		}
		
		@Override
		public boolean hasNext() {
			if (idx < idsSize) {
				return true;
			}
			return false;
		}

		@Override
		public T next() {
			int id = ((Number)ids.getSlot(idx++)).intValue();
			return get(id, scope);
		}
	}
	
	class JArrayIterator extends ArrayInputIterator {
		public JArrayIterator(Bindings scope) {
			super(scope);
		}

		@Override
		public T next() {
			// Reads the Java array directly, bounded by its length through getSize.
			return ((T[])source)[idx++];
		}
	}
	
	class ArrayIterator extends ArrayInputIterator {
		public ArrayIterator(Bindings scope) {
			super(scope);
		}

		@Override
		public T next() {
			return get(idx++, scope);
		}
	}
	
	
	/**
	 * Always empty, and next returns null instead of throwing.
	 */
	static class NullIterator<T> implements Iterator<T> {
		private NullIterator() {}
		
		public boolean hasNext() {
			return false;
		}

		public T next() {
			return null;
		}
	}
	
}
