/*
 * Stand-in portal (not Liferay): takes the place of petra.reflect's ReflectionUtil, whose static
 * initializer reads Field.modifiers and so cannot load on the JDK 17 here. Only the members that
 * the portal kernel calls on the stand-in's paths (ProxyUtil, ServiceProxyFactory).
 */
package com.liferay.petra.reflect;

import java.lang.reflect.Field;

public class ReflectionUtil {

	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);

		try {
			field.setAccessible(true);
		}
		catch (RuntimeException re) {

			// A field of the JDK's own modules stays closed on this JDK

		}

		return field;
	}

	@SuppressWarnings("unchecked")
	public static <T, E extends Throwable> T throwException(Throwable throwable) throws E {
		throw (E)throwable;
	}

}
