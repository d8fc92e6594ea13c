/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package nova.project.util;

public class ParamManager {

}
