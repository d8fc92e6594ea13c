/*
 * Declares a method-free interface whose only member is the nested four-constant PinMode enum.
 */
package MIRITO.comp;

public interface Pin {
    public enum PinMode {
		SCALAR,VECTOR,MATRIX,MATRIX3D;		
	};
}
