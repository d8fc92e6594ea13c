package MIRITO.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Lets a generic builder learn the class its subclass names as type argument.
 */
public final class ReflectionUtil
{
	private ReflectionUtil()
	{
	}

	/**
	 * Type arguments of the object's generic superclass, e.g. [SVector] for a builder declared
	 * "extends IterableBuilder&lt;SVector&gt;". A raw superclass has none: null.
	 */
	public static Type[] getParameterizedTypes(Object object)
	{
		// Only the direct superclass is read. A subclass of a subclass that is not itself
		// parameterized gets null.
		Type superclassType = object.getClass().getGenericSuperclass();
		if (!(superclassType instanceof ParameterizedType))
			return null;
		return ((ParameterizedType) superclassType).getActualTypeArguments();
	}

	/**
	 * The class a type names; a parameterized type gives its raw class.
	 */
	public static Class<?> getClass(Type type) throws ClassNotFoundException
	{
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return getClass(((ParameterizedType) type).getRawType());
		// Type variables, wildcards and generic arrays are looked up by their type name, which can
		// throw ClassNotFoundException.
		return Class.forName(type.getTypeName());
	}
}
