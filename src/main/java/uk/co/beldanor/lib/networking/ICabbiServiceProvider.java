/*
 * Builds Retrofit service proxies that call the API URL from the settings through the shared
 * OkHttp client, decode JSON with Gson and return RxJava observables. The Gson instance adds two
 * rules: Date fields are parsed from the server's text format, and objects whose @RequiredNonNull
 * fields are left null by the JSON are refused. createService builds a new Gson and Retrofit on
 * every call, so it reads the current API URL each time.
 */
package uk.co.beldanor.lib.networking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.http.client.OkHttpClientWrapper;

/**
 * Makes Retrofit services for the booking server at the base URL of the settings.
 */
public class ICabbiServiceProvider {

    /** The server's date format, e.g. "2024-Mar-05 18:30:00". */
    private static final String DATE_FORMAT = "yyyy-MMM-dd HH:mm:ss";

    public static <S> S createService(Class<S> serviceClass) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                        try {
                            // A new SimpleDateFormat for each value because the class is not
                            // thread-safe; Locale.US keeps month names such as "Mar" parsing on
                            // devices set to other languages.
                            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(json.getAsString());
                        } catch (ParseException e) {
                            // A bad date fails the conversion of the whole response instead of
                            // giving null.
                            throw new JsonParseException(e);
                        }
                    }
                })
                .registerTypeAdapterFactory(new RequiredNonNullFactory())
                .create();
        return new Retrofit.Builder()
                .baseUrl(AmberApp.getSettings().getApiUrl())
                .client(OkHttpClientWrapper.getInstance())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(serviceClass);
    }

    /**
     * Refuses (JsonParseException) an object read with a @RequiredNonNull field left null.
     */
    private static class RequiredNonNullFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the delegate reads normally without
            // calling back into create.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final List<Field> required = new ArrayList<>();
            // Walks up through the superclasses so that annotated fields inherited from a parent
            // class are checked too.
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(RequiredNonNull.class)) {
                        // Lets read access private fields.
                        field.setAccessible(true);
                        required.add(field);
                    }
                }
            }
            // Types with no annotated field get the plain adapter and pay no extra cost.
            if (required.isEmpty()) {
                return delegate;
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T value = delegate.read(in);
                    for (Field field : required) {
                        try {
                            // A JSON null for the whole object passes; only an object that is
                            // present but missing a required field is refused, for example
                            // {"name":null} when name is required.
                            if (value != null && field.get(value) == null) {
                                throw new JsonParseException("Missing required field " + field.getName());
                            }
                        } catch (IllegalAccessException e) {
                            throw new JsonParseException(e);
                        }
                    }
                    return value;
                }
            };
        }
    }
}
