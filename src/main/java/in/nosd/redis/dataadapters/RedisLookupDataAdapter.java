/*
 * Connects a Graylog lookup data adapter to a Redis server through a synchronous Lettuce
 * connection, serving lookups and writes on string and list keys. The constructor builds the Redis
 * URI and client from Config and registers one timer and one error meter per operation. doStart
 * opens the connection that every command method uses, so no lookup or write works before it, and
 * doStop closes it. Reads choose GET or LRANGE from the key's Redis TYPE, string writes use SET or
 * SETEX, list writes combine LTRIM, RPUSH and LREM, and TTL changes go through EXPIRE or PERSIST.
 * Factory, Descriptor and Config let the platform create the adapter and bind its JSON settings.
 */
package in.nosd.redis.dataadapters;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.util.annotation.Nullable;

/**
 * Redis Lookup Adapter main class
 *
 */
public class RedisLookupDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(RedisLookupDataAdapter.class);

    /**
     * The same name serves as the Descriptor's adapter type and as the JSON type name of Config,
     * so the two must stay equal for saved configurations to deserialize into this adapter.
     */
    public static final String NAME = "RedisLookup";

    /**
     * Returned unchanged by refreshInterval.
     */
    private static final Duration REFRESH_INTERVAL_DURATION = Duration.ZERO;

    /**
     * Cast from the DTO in the constructor, so the DTO must carry this adapter's Config or the
     * cast fails before any connection is attempted.
     */
    private final Config config;
    /**
     * Created once in the constructor but not connected; doStart and doRefresh open connections
     * from it, and doStop shuts it down.
     */
    private final RedisClient client;
    /**
     * Null until doStart runs; every lookup, write and TTL method dereferences it, so calling them
     * earlier throws a NullPointerException.
     */
    private RedisCommands<String, String> commands;
    private StatefulRedisConnection<String, String> connection;

    /**
     * Each Timer/Meter pair below times one public operation and counts its failures; the meters
     * also count non-exception outcomes such as a missing key on GET or a DEL that removed
     * nothing.
     */
    private final Timer redisGetRequestTimer;
    private final Meter redisGetRequestErrors;

    private final Timer redisSetRequestTimer;
    private final Meter redisSetRequestErrors;

    private final Timer redisDelRequestTimer;
    private final Meter redisDelRequestErrors;

    private final Timer redisAssignTtlRequestTimer;
    private final Meter redisAssignTtlRequestErrors;

    private final Timer redisAddStringListRequestTimer;
    private final Meter redisAddStringListRequestErrors;

    private final Timer redisSetStringListRequestTimer;
    private final Meter redisSetStringListRequestErrors;

    private final Timer redisSetStringListWithTtlRequestTimer;
    private final Meter redisSetStringListWithTtlRequestErrors;

    private final Timer redisRemoveStringListRequestTimer;
    private final Meter redisRemoveStringListRequestErrors;

    /**
     * Adapter's entry point
     *
     * @param dto - common parameters
     * @param metricRegistry - metrics registry
     */
    @Inject
    public RedisLookupDataAdapter(@Assisted("dto") DataAdapterDto dto, MetricRegistry metricRegistry)  {
        super(dto, metricRegistry);
        this.config = (Config) dto.config();

        // prepare redis connection token
        RedisURI redisUri = RedisURI.Builder.redis(config.redisHost(), config.redisPort())
                .withPort(config.redisPort())
                .withDatabase(config.redisDB())
                .build();

        // Credentials are applied only when non-empty, so the default empty username and password
        // from Descriptor leave the connection unauthenticated.
        if (config.redisPassword() != null && config.redisPassword().length() > 0) {
            redisUri.setPassword(config.redisPassword());
        }
        if (config.redisUsername() != null && config.redisUsername().length() > 0) {
            redisUri.setUsername(config.redisUsername());
        }

        // No network traffic happens here; the client only holds the URI until connect is called.
        client = RedisClient.create(redisUri);

        // MetricRegistry.name prefixes each metric with this class's name, and the registry
        // returns an existing metric on a repeated name, so several adapter instances share the
        // same timers and meters.
        redisGetRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisGetRequestTime"));
        redisGetRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisGetRequestErrors"));

        redisSetRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisSetRequestTime"));
        redisSetRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisSetRequestErrors"));

        redisDelRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisDelRequestTime"));
        redisDelRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisDelRequestErrors"));

        redisAssignTtlRequestTimer = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisAssignTtlRequestTime"));
        redisAssignTtlRequestErrors= metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisAssignTtlRequestErrors"));

        redisAddStringListRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisAddStringListRequestTime"));
        redisAddStringListRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisAddStringListRequestErrors"));

        redisSetStringListRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisSetStringListRequestTime"));
        redisSetStringListRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisSetStringListRequestErrors"));

        redisSetStringListWithTtlRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisSetStringListWithTtlRequestTime"));
        redisSetStringListWithTtlRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisSetStringListWithTtlRequestErrors"));

        redisRemoveStringListRequestTimer       = metricRegistry.timer(MetricRegistry.name(
                getClass(), "redisRemoveStringListRequestTime"));
        redisRemoveStringListRequestErrors      = metricRegistry.meter(MetricRegistry.name(
                getClass(), "redisRemoveStringListRequestErrors"));
    }

    /** {@inheritDoc} */
    @Override
    protected void doStart() throws Exception {
        // The sync view makes every command block until Redis replies, which is why each public
        // method can time a command by stopping its timer in finally.
        connection = client.connect();
        commands = connection.sync();
    }

    /** {@inheritDoc} */
    @Override
    protected void doStop() throws Exception {
        // The connection is closed before the client shuts down, since the client owns the
        // resources the connection runs on.
        connection.close();
        client.close();
    }

    /** {@inheritDoc} */
    @Override
    public Duration refreshInterval() {
        return REFRESH_INTERVAL_DURATION;
    }

    /** {@inheritDoc} */
    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // Opens a fresh connection from the same client, then purges every cached lookup so later
        // reads go back to Redis instead of serving stale values.
        doStart();
        cachePurge.purgeAll();
    }

    /**
     * GET returns null for a missing key, which doGet then passes to LookupResult.single.
     */
    private String getSingleValue(String key) {
        return commands.get(key);
    }

    /** {@inheritDoc} */
    @Override
    protected LookupResult doGet(Object key) {
        // Started before the blank-key check, so the timer covers the whole lookup including the
        // TYPE round trip.
        final Timer.Context time = redisGetRequestTimer.time();
        // Surrounding whitespace is stripped, so " user1 " looks up key "user1"; a key of only
        // spaces becomes null.
        String trimmedKey = StringUtils.trimToNull(key.toString());
        if (trimmedKey == null) {
            LOG.debug("A blank key was supplied");
            return getEmptyResult();
        }

        LookupResult result;
        try  {
            // TYPE decides how to read the key, because GET on a list raises a WRONGTYPE error in
            // Redis.
            final String type = commands.type(trimmedKey);
            switch(type) {
                case "none":
                    // Key does not exist
                    LOG.debug("Redis TYPE request for key <{}> returned null, key do not exists.", trimmedKey);
                    // A missing key counts as a GET error in the meter even though it is an
                    // ordinary miss; the return inside try still passes through finally, so the
                    // timer stops.
                    redisGetRequestErrors.mark();
                    return LookupResult.empty();
                case "list":
                    // Start 0 and stop -1 select the whole list, first element to last.
                    final List<String> listValue = commands.lrange(trimmedKey, 0, -1);
                    return LookupResult.withoutTTL().stringListValue(listValue).build();
                default:
                    // Strings land here, but so do hashes, sets and other types; GET on those
                    // raises WRONGTYPE, which the catch turns into an empty result and a counted
                    // error.
                    final String value = getSingleValue(trimmedKey);
                    result = LookupResult.single(value);
            }
        } catch (Exception e) {
            LOG.error("Exception: Redis GET request error for key <{}>", trimmedKey, e);
            redisGetRequestErrors.mark();
            return LookupResult.empty();
        } finally {
            time.stop();
        }
        return result;
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void set(Object key, Object value) {
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult setValue(Object key, Object value) {
        // The configured TTL decides expiry: with the default of -1 the value is stored with plain
        // SET and never expires, with 300 it is stored with SETEX for 300 seconds.
        return setValueWithTtl(key, value, config.redisKeyTTL());
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult setValueWithTtl(Object key, Object value, Long ttlSec) {
        // Unlike the lookup and list methods, no blank-key check is made here, so a blank key
        // reaches Redis as null.
        Timer.Context time = redisSetRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());
        try  {
            String result;

            // Any TTL of zero or below means no expiry; SETEX itself would reject a TTL of zero.
            if (ttlSec > 0) {
                result = commands.setex(trimmedKey, ttlSec, value.toString());
            } else {
                result = commands.set(trimmedKey, value.toString());
            }

            // Both SET and SETEX answer "OK" on success, so any other reply is logged and counted
            // as a failed write.
            if (!result.equals("OK")) {
                LOG.warn("Redis SET(EX) key <{}> to value <{}> with TTL <{}> returned {}", key, value, ttlSec, result);
                redisSetRequestErrors.mark();
                return LookupResult.empty();
            }
            return LookupResult.single(value.toString());
        } catch (Exception e) {
            LOG.error("Exception: Redis SET(EX) key <{}> to value <{}> with TTL <{}> returned {}", key, value, ttlSec, e);
            redisSetRequestErrors.mark();
            // A thrown exception yields an error result, while an unexpected reply yields an empty
            // one, so callers can tell the two cases apart.
            return LookupResult.withError();
        } finally {
            time.stop();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clearKey(Object key) {
        // Used to evict a single key; no result is returned, so failures show only in the log and
        // the DEL error meter.
        Timer.Context time = redisDelRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());
        try  {
            // DEL returns how many keys it removed: 1 for an existing key, 0 for a missing one.
            Long result = commands.del(trimmedKey);
            // Deleting a key that does not exist returns 0 and is counted as an error, but is only
            // logged at debug level.
            if (result != 1) {
                LOG.debug("Redis DEL key <{}> returned {}", trimmedKey, result);
                redisDelRequestErrors.mark();
            }
        } catch (Exception e) {
            LOG.error("Exception: Redis DEL key <{}> returned {}", trimmedKey, e);
            redisDelRequestErrors.mark();
        } finally {
            time.stop();
        }
    }

    /**
     * Called only by assignTtl with a positive TTL; the returned result carries the key's current
     * value so callers see what now expires.
     */
    private LookupResult setExpire(String key, Long ttl) {
        try {
            // EXPIRE returns false when the key does not exist, so setting a TTL on a missing key
            // yields an error result without touching Redis data.
            if (!commands.expire(key, ttl)) {
                LOG.warn("Redis EXPIRE key <{}> to <{}> returned false (key does not exist or the timeout could not be set)", key, ttl);
                return LookupResult.withError();
            }
            return LookupResult.single(commands.get(key).toString());
        } catch (Exception e) {
            // Redis reports a type clash with a message starting "WRONGTYPE". For a list key, the
            // GET above raises it after EXPIRE has set the expiry, so the list is read instead.
            if (e.getMessage().startsWith("WRONGTYPE Operation against a key holding the wrong kind of value")) {
                // Wrong-type error: fall back to returning the list
                return LookupResult.withoutTTL().stringListValue(commands.lrange(key, 0, -1)).build();
            }
            LOG.error("Exception: Redis EXPIRE key <{}> to <{}> returned {}", key, ttl, e);
            return LookupResult.withError(e.toString());
        }
    }

    private LookupResult setPersist(String key) {
        try {
            // PERSIST also returns false for a key that has no expiry, which is already the wanted state
            if (!commands.persist(key) && commands.exists(key) == 0) {
                LOG.debug("Redis PERSIST key <{}> returned false (key does not exist)", key);
                return LookupResult.withError();
            }
            // Reached either after PERSIST removed an expiry or for an existing key that had none;
            // a list key makes GET raise WRONGTYPE, handled below.
            return LookupResult.single(commands.get(key).toString());
        } catch (Exception e) {
            if (e.getMessage().startsWith("WRONGTYPE Operation against a key holding the wrong kind of value")) {
                // Wrong-type error: fall back to returning the list
                return LookupResult.withoutTTL().stringListValue(commands.lrange(key, 0, -1)).build();
            }
            LOG.error("Exception: Redis PERSIST key <{}> returned {}", key, e);
            return LookupResult.withError(e.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult assignTtl(Object key, Long ttlSec) {
        // Timing covers setExpire or setPersist, each of which already catches its own exceptions
        // and turns WRONGTYPE into a list result.
        Timer.Context time = redisAssignTtlRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());
        LookupResult result;
        try  {
            // Example: 60 sets a 60-second expiry through EXPIRE, while 0 or -1 removes any expiry
            // through PERSIST and keeps the key permanently.
            if (ttlSec > 0) {
                result = setExpire(trimmedKey, ttlSec);
            } else {
                result = setPersist(trimmedKey);
            }
            return result;
        } catch (Exception e) {
            // Only errors other than WRONGTYPE are logged and counted. A WRONGTYPE error skips
            // this block and reaches the LRANGE after the finally, which runs after the timer
            // has already stopped.
            if (!e.getMessage().startsWith("WRONGTYPE Operation against a key holding the wrong kind of value")) {
                LOG.error("Exception: assignTtl <{}> to key <{}> returned {}", ttlSec, trimmedKey, e);
                redisAssignTtlRequestErrors.mark();
                return LookupResult.withError();
            }
        } finally {
            time.stop();
        }
        // Wrong-type error: fall back to the list
        return LookupResult.withoutTTL().stringListValue(commands.lrange(trimmedKey, 0, -1)).build();
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult addStringList(Object key, List<String> listValue, boolean keepDuplicates) {
        // Appends to the list stored under the key, creating it if missing, and returns the full
        // list after the change.
        Timer.Context time = redisAddStringListRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());

        if (trimmedKey == null) {
            LOG.debug("A blank key was supplied");
            return getEmptyResult();
        }

        try  {
            // Example: with the list [a, b, c] and input [b, d] without duplicates, LREM first
            // drops b, then RPUSH appends, giving [a, c, b, d]; duplicates inside the input list
            // itself are still pushed twice.
            if (!keepDuplicates) {
                //  unique values add only
                removeStringList(trimmedKey ,listValue);
            }

            // RPUSH appends in input order and returns the new list length, so any successful push
            // gives a length of at least 1.
            Long len = commands.rpush(trimmedKey, listValue.toArray(new String[0]));

            if (len > 0) {
                return LookupResult.withoutTTL().stringListValue(commands.lrange(trimmedKey, 0, -1)).build();
            } else {
                return LookupResult.empty();
            }

        } catch (Exception e) {
            LOG.error("Exception: Redis RPUSH request error for key <{}>: <{}>", trimmedKey, e);
            redisAddStringListRequestErrors.mark();
            return LookupResult.empty();
        } finally {
            time.stop();
        }
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult setStringList(Object key, List<String> listValue) {
        // Replaces the whole list stored under the key with the given values and returns the new
        // contents.
        Timer.Context time = redisSetStringListRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());

        if (trimmedKey == null) {
            LOG.debug("A blank key was supplied");
            return getEmptyResult();
        }

        try  {
            // Wipe out all the elements from the list
            // NOTE. Here is a trick about `ltrim` that we are using start index (1) greater that stop (0). Such combination
            // of args will drop elements which matched, but not affect keys without any elements there
            commands.ltrim(trimmedKey, 1, 0);
            // Once LTRIM has emptied the list, Redis deletes the key, so RPUSH starts a new list;
            // a key holding a string or other non-list type makes LTRIM raise WRONGTYPE first, and
            // the catch returns empty without changing it.
            Long len = commands.rpush(trimmedKey, listValue.toArray(new String[0]));

            if (len > 0) {
                return LookupResult.withoutTTL().stringListValue(commands.lrange(trimmedKey, 0, -1)).build();
            } else {
                return LookupResult.empty();
            }

        } catch (Exception e) {
            LOG.error("Exception: Redis RPUSH request error for key <{}>: <{}>", trimmedKey, e);
            redisSetStringListRequestErrors.mark();
            return LookupResult.empty();
        } finally {
            time.stop();
        }
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult setStringListWithTtl(Object key, List<String> listValue, Long ttlSec) {
        // The outer timer spans both inner calls, which also record their own timers and error
        // meters.
        Timer.Context time = redisSetStringListWithTtlRequestTimer.time();
        try {
            // The list result is discarded; the returned value comes from assignTtl, so the TTL
            // step decides success. Example: with a TTL of 60, EXPIRE succeeds, setExpire's GET
            // raises WRONGTYPE, and the list is returned.
            setStringList(key, listValue); // It also will return initialized list
            return assignTtl(key, ttlSec);
        } catch (Exception e) {
            // A WRONGTYPE error reaching this catch is not logged or counted. Control then falls
            // through to the LRANGE below, so the caller gets the freshly written list.
            if (!e.getMessage().startsWith("WRONGTYPE Operation against a key holding the wrong kind of value")) {
                LOG.error("Exception: Redis RPUSH request error for key <{}>: <{}>", key, e);
                redisSetStringListWithTtlRequestErrors.mark();
                return LookupResult.empty();
            }
        } finally {
            time.stop();
        }
        // Wrong-type error: fall back to the current list contents
        return LookupResult.withoutTTL().stringListValue(commands.lrange(StringUtils.trimToNull(key.toString()), 0, -1)).build();
    }

    /** {@inheritDoc} */
    @Override
    public LookupResult removeStringList(Object key, List<String> listValue) {
        // Removes every occurrence of each given value and returns the remaining list, which may
        // be empty.
        Timer.Context time = redisRemoveStringListRequestTimer.time();
        String trimmedKey = StringUtils.trimToNull(key.toString());

        if (trimmedKey == null) {
            LOG.debug("A blank key was supplied");
            return getEmptyResult();
        }

        try  {
            long removed = 0;
            // An empty input list runs no LREM and simply returns the current contents.
            for (String value :  listValue) {
                // A count of 0 tells LREM to remove all matches, so [a, b, a] minus [a] becomes
                // [b] and adds 2 to removed; the total is used only in the debug log.
                removed += commands.lrem(trimmedKey, 0, value);
            }
            LOG.debug("Redis LREM for key <{}> and value <{}> deleted <{}> items", trimmedKey, listValue, removed);
            // Read after all removals, so the result reflects every value removed in this call.
            return LookupResult.withoutTTL().stringListValue(commands.lrange(trimmedKey, 0, -1)).build();

        } catch (Exception e) {
            LOG.error("Exception: Redis LREM request error for key <{}> and value <{}>: <{}>", trimmedKey, listValue, e);
            redisRemoveStringListRequestErrors.mark();
            return LookupResult.empty();
        } finally {
            time.stop();
        }
    }

    // ---------------------------
    // FACTORY
    // ---------------------------

    public interface Factory extends LookupDataAdapter.Factory2<RedisLookupDataAdapter> {
        /**
         * The platform's assisted injection provides the DTO binding for each configured adapter
         * instance.
         */
        @Override
        RedisLookupDataAdapter create(@Assisted("dto") DataAdapterDto dto);

        @Override
        RedisLookupDataAdapter.Descriptor getDescriptor();
    }

    // ---------------------------
    // ADAPTER DESCRIPTION PAGE
    // Configuration dialog configuration
    // ---------------------------

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        /**
         * Registers this adapter under NAME and tells the platform to bind its settings to Config.
         */
        public Descriptor() {
            super(
                NAME,
                Config.class
            );
        }

        @Override
        public Config defaultConfiguration() {
            // Defaults target a local Redis on its standard port with database 0, a TTL of -1
            // meaning no expiry for setValue, and empty credentials that the constructor skips.
            return Config.builder()
                .type(NAME)
                .redisHost("127.0.0.1")
                .redisPort(6379)
                .redisDB(0)
                .redisKeyTTL(-1L)
                .redisUsername("")
                .redisPassword("")
                .build();
        }
    }

    // ---------------------------
    // CONFIG
    // ---------------------------
    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = $AutoValue_RedisLookupDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        // Adapter type name
        @JsonProperty("type")
        public abstract String type();

        /**
         * The JSON property names here and in Builder must match so a stored configuration
         * round-trips through Jackson.
         */
        @JsonProperty("redis_host")
        @NotEmpty
        public abstract String redisHost();

        /**
         * Bean validation enforces only the lower bound; the upper bound of 65535 is checked in
         * validate.
         */
        @JsonProperty("redis_port")
        @Min(1)
        public abstract int redisPort();

        @JsonProperty("redis_database")
        @Min(0)
        public abstract int redisDB();

        /**
         * -1 is the lowest allowed value; setValue treats it and 0 alike as no expiry.
         */
        @JsonProperty("redis_ttl")
        @Min(-1)
        public abstract long redisKeyTTL();

        /**
         * May be null or empty; both cases leave the Redis URI without credentials.
         */
        @JsonProperty("redis_username")
        @Nullable
        public abstract String redisUsername();

        @JsonProperty("redis_password")
        @Nullable
        public abstract String redisPassword();

        public static Builder builder() {
            return new $AutoValue_RedisLookupDataAdapter_Config.Builder();
        }

        @Override
        public Optional<Multimap<String, String>> validate() {
            // Each invalid field maps to one message keyed by its JSON property name, so the error
            // can be shown next to that field.
            final ArrayListMultimap<String, String> errors = ArrayListMultimap.create();

            // Example: port 70000 fails this check, and port 0 fails both this check and the
            // @Min(1) constraint.
            if (redisPort() < 1 || redisPort() > 65535) {
                errors.put("redis_port", "Value cannot neither be smaller than 1 nor greater than 65535");
            }
            if (redisDB() < 0) {
                errors.put("redis_database", "Value cannot be smaller than 0");
            }

            // An empty Optional signals that the configuration is valid; otherwise the caller
            // receives every collected message.
            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);

        }

        /**
         * Jackson calls these setters through their JSON property names, so renaming a property
         * here without matching the getter breaks round-tripping.
         */
        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("redis_host")
            public abstract Builder redisHost(String host);

            @JsonProperty("redis_port")
            public abstract Builder redisPort(int port);

            @JsonProperty("redis_database")
            public abstract Builder redisDB(int database);

            @JsonProperty("redis_ttl")
            public abstract Builder redisKeyTTL(long ttl);

            @JsonProperty("redis_username")
            public abstract Builder redisUsername(String username);

            @JsonProperty("redis_password")
            public abstract Builder redisPassword(String password);

            public abstract Config build();

        }
    }

}
