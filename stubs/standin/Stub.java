/*
 * Stand-in portal (not Liferay): the plumbing behind its stand-ins. A java.lang.reflect.Proxy for
 * one of the portal's large interfaces hands each call to the first given object that has a public
 * method of the same name whose parameters take the arguments; a call that none of them has reads
 * or writes the proxy's map like a model's getter or setter, and else answers the type's default.
 */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class Stub implements InvocationHandler {

	public static <T> T of(Class<T> type, Object... impls) {
		return type.cast(of(new Class<?>[] {type}, impls));
	}

	public static Object of(Class<?>[] types, Object... impls) {
		return Proxy.newProxyInstance(Stub.class.getClassLoader(), types, new Stub(impls));
	}

	/** A model whose getters answer the given key and value pairs. */
	public static <T> T model(Class<T> type, Object... keyValues) {
		T model = of(type);

		for (int i = 0; i < keyValues.length; i += 2) {
			map(model).put((String)keyValues[i], keyValues[i + 1]);
		}

		return model;
	}

	public static Map<String, Object> map(Object proxy) {
		return ((Stub)Proxy.getInvocationHandler(proxy)).map;
	}

	@SuppressWarnings("unchecked")
	public static <T> T impl(Object proxy) {
		return (T)((Stub)Proxy.getInvocationHandler(proxy)).impls[0];
	}

	public Stub(Object... impls) {
		this.impls = impls;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		Class<?>[] types = method.getParameterTypes();

		for (Object impl : impls) {
			Method target = _find(impl.getClass(), name, types);

			if (target != null) {
				try {
					Object result = target.invoke(impl, args);

					return result == impl ? proxy : result;
				}
				catch (InvocationTargetException ite) {
					throw ite.getCause();
				}
			}
		}

		if (name.equals("equals")) {
			return proxy == args[0];
		}
		else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		else if (name.equals("toString")) {
			return String.valueOf(map);
		}
		else if (name.equals("compareTo")) {
			return Long.compare((Long)map.get("plid"), (Long)map(args[0]).get("plid"));
		}
		else if (name.equals("hasAttribute")) {
			return map.containsKey(args[0]);
		}
		else if (name.equals("getAttribute")) {
			return map.get(args[0]);
		}

		Object value = null;

		if (name.startsWith("set") && (types.length == 1)) {
			map.put(_key(name.substring(3)), args[0]);
		}
		else if (name.startsWith("get")) {
			value = map.get(_key(name.substring(3)));
		}
		else if (name.startsWith("is")) {
			value = map.get(_key(name.substring(2)));
		}

		Class<?> returnType = method.getReturnType();

		if ((value == null) && returnType.isPrimitive() && (returnType != void.class)) {
			return Array.get(Array.newInstance(returnType, 1), 0);
		}

		return value;
	}

	private static Method _find(Class<?> clazz, String name, Class<?>[] types) {
		for (Method method : clazz.getMethods()) {
			Class<?>[] params = method.getParameterTypes();

			if (!method.getName().equals(name) || (params.length != types.length) ||
				(method.getDeclaringClass() == Object.class)) {

				continue;
			}

			boolean match = true;

			for (int i = 0; i < params.length; i++) {
				match &= _box(params[i]).isAssignableFrom(_box(types[i]));
			}

			if (match) {
				method.setAccessible(true);

				return method;
			}
		}

		return null;
	}

	private static Class<?> _box(Class<?> type) {
		return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
	}

	private static String _key(String name) {
		return java.beans.Introspector.decapitalize(name);
	}

	private final Object[] impls;
	private final Map<String, Object> map = new HashMap<>();

}
