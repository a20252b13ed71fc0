package COM.elrolix.web.marshaling;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rules for serializing objects as JSON: the classes that are written as objects of their bean
 * properties (tagged or touched), and per class the properties to keep, to hide and to rename.
 * The rules of a class hold for its subclasses and implementers too, and the rules of a parent
 * hold for its children. {@link #compile} works out the properties of every registered class.
 */
public class SerializationProps
{
	private SerializationProps parent_;
	private final Set<Class<?>> classes_ = new HashSet<Class<?>>();
	private final Map<Class<?>, Set<String>> tagged_ = new HashMap<Class<?>, Set<String>>();
	private final Map<Class<?>, Set<String>> hidden_ = new HashMap<Class<?>, Set<String>>();
	private final Map<Class<?>, Map<String, String>> renamed_ = new HashMap<Class<?>, Map<String, String>>();
	private final Map<Class<?>, Map<String, Method>> compiled_ = new HashMap<Class<?>, Map<String, Method>>();

	public SerializationProps()
	{
	}

	/** Rules that add to the parent's. */
	public SerializationProps(SerializationProps parent)
	{
		parent_ = parent;
	}

	/** The ancestor that has no parent. */
	public SerializationProps getRoot()
	{
		SerializationProps root = this;
		while (root.parent_ != null)
			root = root.parent_;
		return root;
	}

	/** Makes the given rules the parent of these, unless that would make a loop. */
	public synchronized void inherit(SerializationProps parent)
	{
		for (SerializationProps p = parent; p != null; p = p.parent_)
			if (p == this)
				return;
		parent_ = parent;
		compiled_.clear();
	}

	public void tagClass(Class<?> cls)
	{
		classes_.add(cls);
	}

	public void tagClasses(Class<?>... classes)
	{
		for (Class<?> cls : classes)
			tagClass(cls);
	}

	/** Registers classes whose rules come from their registered supertypes. */
	public void touchClasses(Class<?>... classes)
	{
		tagClasses(classes);
	}

	/** Registers the class, keeping only the given properties. */
	public void tagProps(Class<?> cls, String... props)
	{
		tagClass(cls);
		set(tagged_, cls).addAll(java.util.Arrays.asList(props));
	}

	public void hideProps(Class<?> cls, String... props)
	{
		tagClass(cls);
		set(hidden_, cls).addAll(java.util.Arrays.asList(props));
	}

	public void renameProperty(Class<?> cls, String sProperty, String sName)
	{
		tagClass(cls);
		Map<String, String> map = renamed_.get(cls);
		if (map == null)
			renamed_.put(cls, map = new HashMap<String, String>());
		map.put(sProperty, sName);
	}

	private static Set<String> set(Map<Class<?>, Set<String>> map, Class<?> cls)
	{
		Set<String> set = map.get(cls);
		if (set == null)
			map.put(cls, set = new HashSet<String>());
		return set;
	}

	/** Works out the written properties of every registered class. */
	public synchronized void compile() throws IntrospectionException
	{
		compiled_.clear();
		for (Class<?> cls : classes_)
			compiled_.put(cls, introspect(cls));
	}

	/**
	 * The properties to write for the class, by written name, or null when no registered type
	 * is a supertype of it.
	 */
	public synchronized Map<String, Method> propertiesOf(Class<?> cls) throws IntrospectionException
	{
		if (compiled_.containsKey(cls))
			return compiled_.get(cls);
		final Map<String, Method> props = registered(cls) ? introspect(cls) : null;
		compiled_.put(cls, props);
		return props;
	}

	private boolean registered(Class<?> cls)
	{
		for (SerializationProps p = this; p != null; p = p.parent_)
			for (Class<?> reg : p.classes_)
				if (reg.isAssignableFrom(cls))
					return true;
		return false;
	}

	private Map<String, Method> introspect(Class<?> cls) throws IntrospectionException
	{
		final Set<String> keep = new HashSet<String>(), hide = new HashSet<String>();
		final Map<String, String> names = new HashMap<String, String>();
		boolean bKeepAll = true;
		for (SerializationProps p = this; p != null; p = p.parent_)
			for (Class<?> reg : p.classes_) {
				if (!reg.isAssignableFrom(cls))
					continue;
				if (p.tagged_.containsKey(reg)) {
					keep.addAll(p.tagged_.get(reg));
					bKeepAll = false;
				}
				if (p.hidden_.containsKey(reg))
					hide.addAll(p.hidden_.get(reg));
				if (p.renamed_.containsKey(reg))
					for (Map.Entry<String, String> ent : p.renamed_.get(reg).entrySet())
						names.putIfAbsent(ent.getKey(), ent.getValue());
			}
		final Map<String, Method> props = new LinkedHashMap<String, Method>();
		for (PropertyDescriptor pd : descriptors(cls)) {
			final String name = pd.getName();
			if (pd.getReadMethod() == null || hide.contains(name) || (!bKeepAll && !keep.contains(name)))
				continue;
			pd.getReadMethod().setAccessible(true);
			props.put(names.containsKey(name) ? names.get(name) : name, pd.getReadMethod());
		}
		return props;
	}

	/** The bean properties of the class, with those of its interfaces where it is one. */
	private static Set<PropertyDescriptor> descriptors(Class<?> cls) throws IntrospectionException
	{
		final Map<String, PropertyDescriptor> all = new LinkedHashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
			all.put(pd.getName(), pd);
		if (cls.isInterface())
			for (Class<?> sup : cls.getInterfaces())
				for (PropertyDescriptor pd : descriptors(sup))
					all.putIfAbsent(pd.getName(), pd);
		return new java.util.LinkedHashSet<PropertyDescriptor>(all.values());
	}
}
