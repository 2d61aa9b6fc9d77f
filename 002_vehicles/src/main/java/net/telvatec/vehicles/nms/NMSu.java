package net.telvatec.vehicles.nms;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reflection over the running server's NMS and CraftBukkit classes and the plugin's own version package.
 */
public class NMSu {

	private static final String CB = Bukkit.getServer().getClass().getPackage().getName();

	/** CraftBukkit package suffix of the running server, e.g. "v1_8_R2". */
	public static final String VERSION = CB.substring(CB.lastIndexOf('.') + 1);

	/** Minor Minecraft version, e.g. 8 for v1_8_R2. */
	public static final int NUMERICAL_VERSION = Integer.parseInt(VERSION.split("_")[1]);

	private static final int NO = 1 << 20;
	private static final Map<Class<?>, List<Class<?>>> WIDENS = new HashMap<>();

	static {
		List<Class<?>> n = Arrays.<Class<?>>asList(byte.class, short.class, int.class, long.class, float.class, double.class);
		WIDENS.put(Byte.class, n);
		WIDENS.put(Short.class, n.subList(1, 6));
		WIDENS.put(Character.class, Arrays.<Class<?>>asList(char.class, int.class, long.class, float.class, double.class));
		WIDENS.put(Integer.class, n.subList(2, 6));
		WIDENS.put(Long.class, n.subList(3, 6));
		WIDENS.put(Float.class, n.subList(4, 6));
		WIDENS.put(Double.class, n.subList(5, 6));
		WIDENS.put(Boolean.class, Collections.<Class<?>>singletonList(boolean.class));
	}

	/** {nms}, {cb} and {me} expand to the running version's packages; Outer.Inner finds Outer$Inner. */
	public static RefClass getRefClass(String pattern) {
		String name = pattern.replace("{nms}", "net.minecraft.server." + VERSION).replace("{cb}", "org.bukkit.craftbukkit." + VERSION)
				.replace("{me}", "net.telvatec.vehicles.nms." + VERSION);
		for (String n = name;;) {
			try {
				return new RefClass(Class.forName(n, false, NMSu.class.getClassLoader()));
			} catch (ClassNotFoundException e) {
				int i = n.lastIndexOf('.');
				if (i < 0) throw new RuntimeException("No class " + name);
				n = n.substring(0, i) + '$' + n.substring(i + 1);
			}
		}
	}

	public static RefClass getRefClass(Class<?> clazz) {
		return new RefClass(clazz);
	}

	/* A Bukkit wrapper handed where its NMS handle is meant is replaced by getHandle(). */
	private static Object handle(Class<?> owner, Object o) {
		if (o == null || owner.isInstance(o)) return o;
		try {
			Method m = o.getClass().getMethod("getHandle");
			m.setAccessible(true);
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			return o;
		}
	}

	private static RuntimeException fail(Exception e) {
		Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
		if (t instanceof Error) throw (Error) t;
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	/* The overload the arguments fit best: exact types first, then subtypes and widened primitives. */
	private static <M extends Executable> M pick(List<M> members, Object[] args) {
		M best = null;
		int least = NO;
		for (M m : members) {
			Class<?>[] p = m.getParameterTypes();
			int cost = p.length == args.length ? 0 : NO;
			for (int i = 0; i < p.length && cost < NO; i++)
				cost += cost(p[i], args[i]);
			if (cost < least) {
				best = m;
				least = cost;
			}
		}
		if (best == null) throw new IllegalArgumentException("No " + members.get(0).getName() + " takes " + Arrays.toString(args));
		best.setAccessible(true);
		return best;
	}

	private static int cost(Class<?> p, Object arg) {
		if (arg == null) return p.isPrimitive() ? NO : 1;
		if (p.isInstance(arg)) return p == arg.getClass() ? 0 : 1;
		List<Class<?>> to = WIDENS.get(arg.getClass());
		return to == null || !to.contains(p) ? NO : to.indexOf(p);
	}

	public static class RefClass {
		private final Class<?> clazz;

		private RefClass(Class<?> clazz) {
			this.clazz = clazz;
		}

		@SuppressWarnings("rawtypes")
		public Class getRealClass() {
			return clazz;
		}

		public boolean isInstance(Object o) {
			return clazz.isInstance(o);
		}

		/* Declared methods of the class and its superclasses (any access), then public interface methods. */
		private List<Method> methods(String name, int args, Class<?>[] types) {
			List<Method> all = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			List<Method> ms = new ArrayList<>();
			for (Class<?> c = clazz; c != null; c = c.getSuperclass())
				ms.addAll(Arrays.asList(c.getDeclaredMethods()));
			ms.addAll(Arrays.asList(clazz.getMethods()));
			for (Method m : ms)
				if (m.getName().equals(name) && !m.isBridge() && (args < 0 || m.getParameterTypes().length == args)
						&& (types == null || Arrays.equals(m.getParameterTypes(), types))
						&& seen.add(Arrays.toString(m.getParameterTypes())))
					all.add(m);
			if (all.isEmpty()) throw new RuntimeException("No method " + name + " in " + clazz.getName());
			return all;
		}

		/** Every method of that name; the call's arguments choose among them. */
		public <T> RefMethod<T> findMethodByName(String name) {
			return new RefMethod<>(methods(name, -1, null));
		}

		public <T> RefMethod<T> findMethodByName(String name, int args) {
			return new RefMethod<>(methods(name, args, null));
		}

		/** Parameter types as Class or RefClass. */
		public <T> RefMethod<T> getMethod(String name, Object... types) {
			Class<?>[] classes = new Class<?>[types.length];
			for (int i = 0; i < types.length; i++)
				classes[i] = types[i] instanceof RefClass ? ((RefClass) types[i]).clazz : (Class<?>) types[i];
			return new RefMethod<>(methods(name, types.length, classes));
		}

		/** The field of the class or its nearest superclass (any access), else a public interface field. */
		public <T> RefField<T> getField(String name) {
			return getField(name, false);
		}

		/** declaredOnly: only a field declared by this very class. */
		public <T> RefField<T> getField(String name, boolean declaredOnly) {
			for (Class<?> c = clazz; c != null; c = declaredOnly ? null : c.getSuperclass())
				try {
					return new RefField<>(c.getDeclaredField(name));
				} catch (NoSuchFieldException e) {
				}
			try {
				if (!declaredOnly) return new RefField<>(clazz.getField(name));
			} catch (NoSuchFieldException e) {
			}
			throw new RuntimeException("No field " + name + " in " + clazz.getName());
		}

		/** Every field of exactly that type, the class's own first, in declaration order. */
		@SuppressWarnings("rawtypes")
		public RefField[] findField(Class<?> type) {
			List<RefField> found = new ArrayList<>();
			for (Class<?> c = clazz; c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getType() == type) found.add(new RefField<>(f));
			return found.toArray(new RefField[0]);
		}

		/** Every constructor with that many parameters; create's arguments choose among them. */
		public RefConstructor findConstructor(int args) {
			return findConstructorWithTypes(args);
		}

		/** Constructors with that many parameters whose first ones are the given types. */
		public RefConstructor findConstructorWithTypes(int args, Class<?>... types) {
			List<Constructor<?>> found = new ArrayList<>();
			for (Constructor<?> c : clazz.getDeclaredConstructors())
				if (c.getParameterTypes().length == args && Arrays.equals(Arrays.copyOf(c.getParameterTypes(), types.length), types))
					found.add(c);
			if (found.isEmpty()) throw new RuntimeException("No constructor with " + args + " parameters in " + clazz.getName());
			return new RefConstructor(found);
		}
	}

	public static class RefMethod<T> {
		private final List<Method> methods;

		private RefMethod(List<Method> methods) {
			this.methods = methods;
		}

		/** Return type of the candidate with the fewest parameters that returns something. */
		public RefClass getReturnRefClass() {
			Method best = methods.get(0);
			for (Method m : methods)
				if (best.getReturnType() == void.class || m.getReturnType() != void.class && m.getParameterTypes().length < best.getParameterTypes().length)
					best = m;
			return new RefClass(best.getReturnType());
		}

		public RefExecutor of(Object instance) {
			return new RefExecutor(instance);
		}

		/** Static call. */
		public T call(Object... args) {
			return of(null).call(args);
		}

		public class RefExecutor {
			private final Object instance;

			private RefExecutor(Object instance) {
				this.instance = instance;
			}

			@SuppressWarnings("unchecked")
			public T call(Object... args) {
				Method m = pick(methods, args);
				try {
					return (T) m.invoke(handle(m.getDeclaringClass(), instance), args);
				} catch (ReflectiveOperationException e) {
					throw fail(e);
				}
			}
		}
	}

	public static class RefField<T> {
		private final Field field;

		private RefField(Field field) {
			this.field = field;
			field.setAccessible(true);
		}

		public Field getRealField() {
			return field;
		}

		public RefClass getFieldRefClass() {
			return new RefClass(field.getType());
		}

		/** null for a static field. */
		public RefExecutor of(Object instance) {
			return new RefExecutor(instance);
		}

		public class RefExecutor {
			private final Object instance;

			private RefExecutor(Object instance) {
				this.instance = handle(field.getDeclaringClass(), instance);
			}

			@SuppressWarnings("unchecked")
			public T get() {
				try {
					return (T) field.get(instance);
				} catch (IllegalAccessException e) {
					throw fail(e);
				}
			}

			public void set(T value) {
				try {
					field.set(instance, value);
				} catch (IllegalAccessException e) {
					throw fail(e);
				}
			}
		}
	}

	public static class RefConstructor {
		private final List<Constructor<?>> constructors;

		private RefConstructor(List<Constructor<?>> constructors) {
			this.constructors = constructors;
		}

		public Object create(Object... args) {
			try {
				return pick(constructors, args).newInstance(args);
			} catch (ReflectiveOperationException e) {
				throw fail(e);
			}
		}
	}

	public static class Convenience {

		/**
		 * Shows the text above the player's hotbar: chat packet type 2 through the player's connection, where the
		 * running version has it; else as a chat line.
		 */
		public static void sendActionBar(Player player, String message) {
			try {
				Object text = getRefClass("{nms}.ChatComponentText").findConstructor(1).create(message);
				Object packet = getRefClass("{nms}.PacketPlayOutChat").findConstructor(2).create(text, (byte) 2);
				Object connection = getRefClass("{nms}.EntityPlayer").getField("playerConnection").of(getRefClass("{cb}.entity.CraftPlayer").getMethod("getHandle").of(player).call()).get();
				getRefClass("{nms}.PlayerConnection").findMethodByName("sendPacket").of(connection).call(packet);
			} catch (RuntimeException e) {
				player.sendMessage(message);
			}
		}
	}

}
