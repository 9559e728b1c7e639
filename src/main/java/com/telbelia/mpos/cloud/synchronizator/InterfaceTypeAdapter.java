/*
 * Serialization wraps a value as an object with a type member holding the runtime class name and a
 * data member holding the serialized value. Deserialization reads both members, loads the named
 * class and deserializes data as that class. As a result, the declared interface type passed in is
 * never used to choose the class.
 */
package com.telbelia.mpos.cloud.synchronizator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * It allows one to build a gson instance that can serialize and deserialise
 * interfaces by recording/retrieving the actual class name at serialise time.
 */
public final class InterfaceTypeAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {

    private JsonElement getRequiredMember(JsonObject object, String name) {
        JsonElement member = object.get(name);
        if (member == null) {
            // A missing member becomes a JsonParseException rather than a null passed on to later
            // steps.
            throw new JsonParseException("no '" + name + "' member found in what was expected to be an interface wrapper");
        }
        return member;
    }

    private Type loadClass(JsonElement type) {
        try {
            // The class name must resolve through Class.forName; a ClassNotFoundException is
            // rethrown as JsonParseException.
            return Class.forName(type.getAsString());
        } catch (ClassNotFoundException ex) {
            throw new JsonParseException(ex);
        }
    }

    @Override
    public T deserialize(JsonElement elem, Type interfaceType, JsonDeserializationContext context) throws JsonParseException {
        // The cast throws ClassCastException if elem is not a JSON object, for example a bare
        // string.
        JsonObject wrapper = (JsonObject) elem;
        JsonElement typeName = getRequiredMember(wrapper, "type");
        JsonElement data = getRequiredMember(wrapper, "data");
        Type actualType = loadClass(typeName);
        return context.deserialize(data, actualType);
    }

    @Override
    public JsonElement serialize(T src, Type interfaceType, JsonSerializationContext context) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("type", src.getClass().getName());
        // For example, an object of class a.B becomes {"type":"a.B","data":{...}}.
        wrapper.add("data", context.serialize(src));
        return wrapper;
    }
}
