/*
 * Serializes each element in order through the Gson context, so every element uses the adapters
 * that Gson instance has registered. An empty list gives an empty array.
 */
package com.galvelin.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

/** Writes a list as a JSON array of its elements. */
public class ArrayListObjectSerializer implements JsonSerializer<ArrayList<?>> {

	@Override
	public JsonElement serialize(ArrayList<?> src, Type typeOfSrc, JsonSerializationContext context) {
		JsonArray array = new JsonArray();
		for (Object element : src)
			array.add(context.serialize(element));
		return array;
	}
}
