// Replacement of the maker's library class com.zhimadj.utils.Jackson: JSON mapping handed on to Jackson databind.
package com.zhimadj.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Maps the app's public-field models. Unknown properties are ignored because the models hold only
 * the fields the app reads. A text that cannot be mapped gives null (and is logged).
 */
public class Jackson
{
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);

	public static String toJson(Object obj)
	{
		try
		{
			return MAPPER.writeValueAsString(obj);
		}
		catch (Exception e)
		{
			LogUtils.d("Jackson.toJson failed: " + e);
			return null;
		}
	}

	public static <T> T toObject(String json, Class<T> clazz)
	{
		if (json == null)
			return null;
		try
		{
			return MAPPER.readValue(json, clazz);
		}
		catch (Exception e)
		{
			LogUtils.d("Jackson.toObject failed: " + e);
			return null;
		}
	}

	public static <T> List<T> toList(String json, Class<T> clazz)
	{
		if (json == null)
			return null;
		try
		{
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
		}
		catch (Exception e)
		{
			LogUtils.d("Jackson.toList failed: " + e);
			return null;
		}
	}

	public static <T> Map<String, T> toMap(String json, Class<T> clazz)
	{
		if (json == null)
			return null;
		try
		{
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructMapType(HashMap.class, String.class, clazz));
		}
		catch (Exception e)
		{
			LogUtils.d("Jackson.toMap failed: " + e);
			return null;
		}
	}
}
