/*
 * Caches a field map for each class and converts between field values and strings, for request
 * binding and result rendering. getMetaClass builds one MetaClass per runtime class, listing every
 * non-static, non-synthetic, non-@Transient field from the class up through its superclasses. FGS
 * wraps one field made accessible; setAttribute and setObject convert strings to the field's type,
 * and getAttribute turns a value back into text. Conversion failures are logged rather than
 * thrown, so the field keeps its previous value.
 */
package com.telberio.service.framework.utils.binding;

import com.telberio.service.framework.utils.annotation.Mapping;
import com.telberio.service.framework.utils.annotation.Transient;
import com.telberio.tools.log.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类的字段映射: 非静态字段按字段名或 @Mapping 名映射, @Transient 字段不映射
 */
public class ClassHelper {

	static Logger logger = new Logger(ClassHelper.class);

	/**
	 * Concurrent first calls for one class may each build a MetaClass; the last put is kept, and
	 * both hold the same mapping.
	 */
	private static Map<Class<?>, MetaClass> hMetaClasses = new ConcurrentHashMap<Class<?>, MetaClass>();

	public static MetaClass getMetaClass(Object obj) {
		MetaClass mc = hMetaClasses.get(obj.getClass());
		if (mc == null) {
			mc = new MetaClass(obj.getClass());
			hMetaClasses.put(obj.getClass(), mc);
		}
		return mc;
	}

	public static class MetaClass {

		private Map<String, FGS> fields = new LinkedHashMap<String, FGS>();
		private Map<String, FGS> aliases = new HashMap<String, FGS>();

		private MetaClass(Class<?> clazz) {
			// Subclass fields are read first, so when two fields share a mapped name, the
			// superclass field replaces the subclass one in fields while keeping the subclass's
			// position.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)) {
						continue;
					}
					FGS fgs = new FGS(f);
					Mapping m = f.getAnnotation(Mapping.class);
					// The mapped name is the key used for output and lookups; for example,
					// @Mapping(name = "mail") on email gives the key mail.
					fields.put(m == null ? f.getName() : m.name(), fgs);
					// An alias is only a second lookup key and is never listed by getNames.
					if (m != null && m.alias().length() > 0) {
						aliases.put(m.alias(), fgs);
					}
				}
			}
		}

		public Collection<FGS> getMappingFields() {
			return fields.values();
		}

		/**
		 * 按映射名或别名查找字段
		 */
		public FGS getMapppingField(String name) {
			FGS fgs = fields.get(name);
			// Mapped names take priority over aliases; the result is null when neither matches.
			return fgs == null ? aliases.get(name) : fgs;
		}

		public Set<String> getNames() {
			return fields.keySet();
		}

	}

	public static class FGS {

		private Field field;

		private FGS(Field field) {
			this.field = field;
			// Lets private and package-private fields be read and set through reflection.
			field.setAccessible(true);
		}

		public Field getField() {
			return field;
		}

		public Object getValue(Object obj) {
			try {
				return field.get(obj);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		public String getAttribute(Object obj) {
			return ClassHelper.getAttribute(obj, this);
		}

	}

	/**
	 * 字符串按字段类型转换 (String, 基本类型及其包装类), 其他值原样设置
	 */
	public static void setAttribute(Object obj, FGS fgs, Object value) {
		try {
			// Non-string values, including null, are set as they are; setting null into a
			// primitive field throws, and the error is logged.
			if (value instanceof String) {
				value = convert((String) value, fgs.getField().getType());
			}
			fgs.getField().set(obj, value);
		}
		catch (Exception e) {
			logger.error("Set " + fgs.getField() + " = " + value + " exception: " + e, e);
		}
	}

	/**
	 * 数组字段, 每个值按数组元素类型转换
	 */
	public static void setObject(Object obj, FGS fgs, String[] values) {
		try {
			Class<?> type = fgs.getField().getType().getComponentType();
			// values.length decides the array size, so tags=a&tags=b gives a two-element array.
			Object array = Array.newInstance(type, values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, convert(values[i], type));
			}
			fgs.getField().set(obj, array);
		}
		catch (Exception e) {
			logger.error("Set " + fgs.getField() + " exception: " + e, e);
		}
	}

	public static String getAttribute(Object obj, FGS fgs) {
		Object value = fgs.getValue(obj);
		return value == null ? null : String.valueOf(value);
	}

	private static Object convert(String s, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			// trim lets surrounding spaces pass, so " 30 " becomes 30. Other text throws
			// NumberFormatException, which the callers log.
			return Integer.valueOf(s.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(s.trim());
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(s.trim());
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(s.trim());
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			// Any text other than true, in any letter case, gives false.
			return Boolean.valueOf(s.trim());
		}
		if (type == char.class || type == Character.class) {
			// Only the first character is kept, and an empty string throws.
			return s.charAt(0);
		}
		// Other types get the string unchanged, so the later set succeeds only for fields that
		// accept a String.
		return s;
	}

}
