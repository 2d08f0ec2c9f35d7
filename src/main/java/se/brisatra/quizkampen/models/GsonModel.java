package se.brisatra.quizkampen.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The model that have a contract of serializing and deserializing utilizing {@link Gson}.
 * <p/>
 * Exclusions may occur when following this contract. See the child class in order to why that might be the case.
 */
public abstract class GsonModel
{
	/**
	 * The Gson serializer accessible from every point in one app session
	 */
	private static Gson sGson = new GsonBuilder().create();

	/**
	 * Deserializes a generic type using the ordinary {@link GsonModel} serializer
	 *
	 * @param json        The JSON string
	 * @param destination The destination generic class
	 * @param <T>         The actual destination class
	 * @return Generic T
	 */
	public static <T extends GsonModel> T deserialize(String json, Class<T> destination)
	{
		return deserialize(json, destination, sGson);
	}

	/**
	 * Deserializes a generic type using an appointed serializer
	 *
	 * @param json        The JSON string
	 * @param destination The destination generic class
	 * @param gson        An explicit serializer attached
	 * @param <T>         The actual destination class
	 * @return Generic T
	 */
	public static <T extends GsonModel> T deserialize(String json, Class<T> destination, Gson gson)
	{
		// Gson returns null for null or empty JSON and throws JsonSyntaxException on malformed
		// input.
		return gson.fromJson(json, destination);
	}

	/**
	 * Retrieves a serializer of the callee instance
	 *
	 * @return Gson
	 */
	protected Gson getSerializer()
	{
		// Subclasses may override this to use a differently configured Gson. serialize() picks up
		// the override, but the static deserialize(json, destination) always uses the shared
		// instance.
		return sGson;
	}

	/**
	 * Serializes the current instance
	 *
	 * @return The instance in JSON
	 */
	public String serialize()
	{
		return getSerializer().toJson(this);
	}
}
