package nova.bbox.scripting;

/**
 * Context of a black-box scripting session. A ProjectBBEngine makes one when it is built; the
 * commands themselves are run by the engine, so the context holds no state of its own.
 */
public class ScriptContext {

	/**
	 * Left empty; anything added here runs once for every engine that is built.
	 */
	public ScriptContext() {
	}
}
