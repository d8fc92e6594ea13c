/*
 * Gives reflective access to methods and fields declared directly on an object's runtime class and
 * forces them accessible. It can also turn such a method into a MethodHandle, and call a handle
 * while printing and swallowing any failure.
 */
package nova.util.menu.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

	public static MethodHandle getHandle(Object target, String name, Class<?>... params) throws ReflectiveOperationException {
		return MethodHandles.lookup().unreflect(getAccessibleMethod(target, name, params));
	}
	
	public static Method getAccessibleMethod(Object target, String name, Class<?>... params) throws NoSuchMethodException {
		// Only the runtime class's own declarations are searched, so an inherited method raises
		// NoSuchMethodException.
		Method method = target.getClass().getDeclaredMethod(name, params);
		method.setAccessible(true);
		return method;
	}
	
	public static Field getAccessibleField(Object target, String name) throws NoSuchFieldException, SecurityException{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	
	public static void invokeQuietly(MethodHandle handle, Object args) {
		try {
			handle.invoke(args);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
