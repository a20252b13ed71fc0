package COM.elrolix.web.marshaling.writer;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import COM.elrolix.web.marshaling.SerializationProps;

/**
 * Turns objects into JSON values by the rules of a {@link SerializationProps}: null, strings,
 * numbers and booleans as they are; enums by name; dates as milliseconds; maps as objects;
 * collections, iterators and arrays as arrays; registered classes as objects of their bean
 * properties (see {@link #handleType}); anything else by its string form.
 */
public class ServiceTypeSerializer
{
	private final SerializationProps props_;

	public ServiceTypeSerializer(SerializationProps props)
	{
		props_ = props;
	}

	/** The rules this serializer follows. */
	public SerializationProps getProps()
	{
		return props_;
	}

	public Object serialize(Object obj) throws SerializeException
	{
		try {
			if (obj == null)
				return JSONObject.NULL;
			if (obj instanceof String || obj instanceof Number || obj instanceof Boolean)
				return obj;
			if (obj instanceof CharSequence || obj instanceof Character)
				return obj.toString();
			if (obj instanceof Enum)
				return ((Enum<?>) obj).name();
			if (obj instanceof Date)
				return ((Date) obj).getTime();
			if (obj instanceof Map) {
				final JSONObject jsobj = new JSONObject();
				for (Map.Entry<?, ?> ent : ((Map<?, ?>) obj).entrySet())
					jsobj.put(String.valueOf(ent.getKey()), serialize(ent.getValue()));
				return jsobj;
			}
			if (obj instanceof Iterable)
				return serializeAll(((Iterable<?>) obj).iterator());
			if (obj instanceof Iterator)
				return serializeAll((Iterator<?>) obj);
			if (obj.getClass().isArray()) {
				final JSONArray jsarr = new JSONArray();
				for (int c = 0; c < Array.getLength(obj); c++)
					jsarr.put(serialize(Array.get(obj, c)));
				return jsarr;
			}
			final Map<String, Method> props = props_.propertiesOf(obj.getClass());
			if (props == null)
				return obj.toString();
			final JSONObject jsobj = new JSONObject();
			for (Map.Entry<String, Method> ent : props.entrySet())
				jsobj.put(ent.getKey(), serialize(ent.getValue().invoke(obj)));
			return handleType(obj, jsobj);
		} catch (JSONException | IntrospectionException | IllegalAccessException e) {
			throw new SerializeException(e);
		} catch (InvocationTargetException e) {
			throw new SerializeException(e.getCause());
		}
	}

	/**
	 * Called with each object of a registered class and the JSON object written for it; returns
	 * the value to write in its place. This one returns the JSON object.
	 */
	protected Object handleType(Object original, Object ret) throws JSONException, SerializeException
	{
		return ret;
	}

	private JSONArray serializeAll(Iterator<?> it) throws SerializeException
	{
		final JSONArray jsarr = new JSONArray();
		while (it.hasNext())
			jsarr.put(serialize(it.next()));
		return jsarr;
	}
}
