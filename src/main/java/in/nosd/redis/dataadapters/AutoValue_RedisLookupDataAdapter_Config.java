/*
 * Final class that the builder instantiates. It passes all seven values to the abstract parent and
 * adds get-prefixed getters that delegate to the accessors. Each getter carries @JsonIgnore, so
 * Jackson writes only the snake_case properties and not a second camelCase copy of every value.
 * The repeated validation annotations put the same bounds on the getter form as well.
 */
package in.nosd.redis.dataadapters;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import reactor.util.annotation.Nullable;

final class AutoValue_RedisLookupDataAdapter_Config extends $AutoValue_RedisLookupDataAdapter_Config {
    AutoValue_RedisLookupDataAdapter_Config(
            String type,
            String redisHost,
            int   redisPort,
            int redisDB,
            long redisKeyTTL,
            String redisUsername,
            String redisPassword
    ) {
        super(
                type,
                redisHost,
                redisPort,
                redisDB,
                redisKeyTTL,
                redisUsername,
                redisPassword
        );
    }

    @JsonIgnore
    public final String getType() {
        return this.type();
    }

    @JsonIgnore
    @NotEmpty
    public final String getRedisHost() {
        return this.redisHost();
    }

    @JsonIgnore
    @Min(1L)
    public final int getRedisPort() {
        return this.redisPort();
    }

    @JsonIgnore
    @Min(0L)
    public final int getRedisDB() {
        return this.redisDB();
    }

    @JsonIgnore
    @Min(-1L)
    public final long getRedisKeyTTL() {
        return this.redisKeyTTL();
    }

    @JsonIgnore
    @Nullable
    public final String getRedisUsername() {
        return this.redisUsername();
    }

    @JsonIgnore
    @Nullable
    public final String getRedisPassword() {
        return this.redisPassword();
    }
}
