/*
 * Builds the list by passing each array element back to Gson's context with a single element type,
 * so nested types use their own registered adapters.
 */
package com.galvelin.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a JSON array as a list. Every list registration in Favoris shares the key ArrayList.class,
 * so the element type comes from the declared field type when it names one, and from the class
 * given here otherwise.
 */
public class ArrayListObjectDeserializer implements JsonDeserializer<ArrayList<?>> {

	private final Class<?> elementClass;

	public ArrayListObjectDeserializer(Class<?> elementClass) {
		this.elementClass = elementClass;
	}

	@Override
	public ArrayList<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A field declared as ArrayList<Image> arrives parameterized and yields Image; a raw
		// ArrayList falls back to the class given to the constructor.
		Type elementType = typeOfT instanceof ParameterizedType
				? ((ParameterizedType) typeOfT).getActualTypeArguments()[0] : elementClass;
		ArrayList<Object> list = new ArrayList<Object>();
		// The input must be a JSON array; anything else makes getAsJsonArray throw.
		for (JsonElement element : json.getAsJsonArray())
			list.add(context.deserialize(element, elementType));
		return list;
	}
}
