/*
 * Builds one shared Moshi instance, and a Retrofit converter factory from it, when the class is
 * loaded, and hands out typed JSON codecs that use it. The static initializer registers every
 * adapter from BeaconCoreMoshiAdapters before KotlinJsonAdapterFactory, then wraps the result for
 * Retrofit. Both adapter and parameterizedAdapter create a MoshiAdapter, which looks up its
 * JsonAdapter from that same Moshi when it is constructed, so each call repeats the lookup.
 */
package beacon.config;

import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import json.BeaconStorage;
import json.JsonCodec;
import okio.BufferedSource;
import retrofit2.Converter;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class BeaconMoshi implements BeaconStorage {
    public static final BeaconMoshi INSTANCE;

    private static final Converter.Factory converterFactory;

    private static final Moshi moshi;

    public static final class MoshiAdapter<T> implements JsonCodec<T> {

        private final JsonAdapter<T> adapter;

        @SuppressWarnings("unchecked")
        public MoshiAdapter(Class<?> type, Class<?>... typeArguments) {
            JsonAdapter<?> resolvedAdapter;
            // With no type arguments the raw class is looked up. Otherwise a parameterized type is
            // built: for example, type List with argument String resolves the adapter for
            // List<String>.
            if (typeArguments.length == 0) {
                resolvedAdapter = BeaconMoshi.getMoshi().adapter(type);
            } else {
                JsonAdapter<?> jsonAdapter = BeaconMoshi.getMoshi().adapter(Types.newParameterizedType(type, Arrays.copyOf(typeArguments, typeArguments.length)));
                resolvedAdapter = jsonAdapter;
            }
            this.adapter = (JsonAdapter<T>) resolvedAdapter;
        }

        @Override
        public T fromJson(BufferedSource source) throws IOException {
            return this.adapter.fromJson(source);
        }

        @Override
        public T fromJson(String json) {
            try {
                return this.adapter.fromJson(json);
            } catch (IOException e) {
                // An IOException from parsing a string is rethrown unchecked, so callers of this
                // overload get the original exception without a throws clause.
                throw sneakyThrow(e);
            }
        }

        @Override
        public String toJson(T obj) {
            String json = this.adapter.toJson(obj);
            return json;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        BeaconMoshi beaconMoshi = new BeaconMoshi();
        INSTANCE = beaconMoshi;
        Moshi.Builder builder = new Moshi.Builder();
        // Moshi consults adapters in the order they were added, so these core adapters take
        // precedence over the reflective Kotlin factory added last.
        Iterator<Object> iterator = BeaconCoreMoshiAdapters.INSTANCE.get().iterator();
        while (iterator.hasNext()) {
            builder.add(iterator.next());
        }
        Moshi builtMoshi = builder.add((JsonAdapter.Factory) new KotlinJsonAdapterFactory()).build();
        moshi = builtMoshi;
        Converter.Factory factory = MoshiConverterFactory.create(builtMoshi);
        converterFactory = factory;
    }

    private BeaconMoshi() {
    }

    public static Moshi getMoshi() {
        return moshi;
    }

    @Override
    public <T> MoshiAdapter<T> adapter(Class<T> type) {
        return new MoshiAdapter<>(type, new Class[0]);
    }

    @Override
    public Converter.Factory getConverterFactory() {
        return converterFactory;
    }

    /**
     * The caller chooses T, and it is not checked against type and typeArguments; a mismatch shows
     * up only when a decoded value is used as T.
     */
    public <T> MoshiAdapter<T> parameterizedAdapter(Class<?> type, Class<?>... typeArguments) {
        return new MoshiAdapter<>(type, (Class[]) Arrays.copyOf(typeArguments, typeArguments.length));
    }
}
