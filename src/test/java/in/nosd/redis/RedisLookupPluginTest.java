/*
 * Integration tests that start a real redis-server process on a free local port, boot the plugin
 * inside GraylogHostExample around one shared lookup table, and drive that table and a pipeline
 * rule against it. The static state (server process, Lettuce client, host and table) is built once
 * in @BeforeAll and torn down in @AfterAll. Because flushall runs before each test, every test
 * starts from an empty Redis. Tests check Redis directly through the synchronous commands object
 * to confirm the values, lists and TTLs the adapter wrote. The redis-server binary must be on the
 * PATH.
 */
package in.nosd.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.collect.Multimap;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import in.nosd.redis.dataadapters.RedisLookupDataAdapter;
import in.nosd.redis.dataadapters.RedisLookupDataAdapter.Config;
import in.nosd.redis.example.GraylogHostExample;
import in.nosd.redis.functions.RedisLookupPluginFunction;

import io.lettuce.core.AclSetuserArgs;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.graylog.plugins.pipelineprocessor.ast.functions.Function;
import org.graylog2.lookup.LookupTable;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.inject.JacksonSubTypes;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedisLookupPluginTest {
    private static Process redisServer;
    private static int port;
    private static RedisClient client;
    private static RedisCommands<String, String> redis;
    private static GraylogHostExample host;
    private static LookupTable table;

    @BeforeAll
    static void startRedisAndPlugin() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed before redis-server
        // starts so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // `--save ""` disables snapshots and `--appendonly no` disables the append-only file, so
        // nothing is written to disk; server output is discarded.
        redisServer = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        client = RedisClient.create(RedisURI.create("127.0.0.1", port));
        // redis-server needs a moment before it accepts connections, so the connect is retried
        // every 100 ms. The 50th failure is rethrown, after about 4.9 seconds of sleeping.
        for (int attempt = 1; redis == null; attempt++) {
            try {
                redis = client.connect().sync();
            } catch (RedisConnectionException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        host = new GraylogHostExample();
        // The shared table uses database 0, an empty username and password, and TTL -1. Database 0
        // is also the one the redis connection uses, so tests see the adapter's writes directly.
        table = host.start(host.readConfig(adapterJson(0, "", ""))).getTable(GraylogHostExample.TABLE_NAME);
    }

    @AfterAll
    static void stopPluginAndRedis() {
        // The host is stopped before the server process is destroyed, so the adapter shuts down
        // while Redis still answers.
        host.stop();
        client.shutdown();
        redisServer.destroy();
    }

    @BeforeEach
    void emptyRedis() {
        // FLUSHALL clears every database, not only 0, so keys written to another database by an
        // earlier test are gone too.
        redis.flushall();
    }

    /**
     * Builds adapter JSON with a fixed host and a TTL of -1. Username and password are inserted
     * without escaping, so they must not contain quotes or backslashes.
     */
    private static String adapterJson(int database, String username, String password) {
        return String.format("{\"type\":\"RedisLookup\",\"redis_host\":\"127.0.0.1\",\"redis_port\":%d,"
                + "\"redis_database\":%d,\"redis_ttl\":-1,\"redis_username\":\"%s\",\"redis_password\":\"%s\"}",
                port, database, username, password);
    }

    @Test
    void pluginIsFoundWithItsPropertiesAndRegistrations() {
        final PluginMetaData metaData = host.plugin.metadata();
        assertNotEquals(Version.from(0, 0, 0, "unknown"), metaData.getVersion());
        assertEquals(Version.from(6, 1, 0), metaData.getRequiredVersion());

        final Map<String, LookupDataAdapter.Factory2> adapterTypes = host.injector.getInstance(
                Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory2>>() {}));
        assertEquals(Config.class, adapterTypes.get(RedisLookupDataAdapter.NAME).getDescriptor().getConfigClass());
        assertTrue(host.injector.getInstance(Key.get(new TypeLiteral<Set<NamedType>>() {}, JacksonSubTypes.class))
                .contains(new NamedType(Config.class, RedisLookupDataAdapter.NAME)));
        assertInstanceOf(RedisLookupPluginFunction.class, host.injector.getInstance(
                Key.get(new TypeLiteral<Map<String, Function<?>>>() {})).get(RedisLookupPluginFunction.NAME));
    }

    @Test
    void configurationReadsWritesDefaultsValidatesAndMasks() throws Exception {
        final String json = "{\"type\":\"RedisLookup\",\"redis_host\":\"redis.local\",\"redis_port\":6380,"
                + "\"redis_database\":2,\"redis_ttl\":60,\"redis_username\":\"alice\",\"redis_password\":\"secret\"}";
        // This is a round trip: the JSON reads into an equal Config and writes back to the same
        // JSON tree, and toString must not contain the password.
        final Config config = (Config) host.readConfig(json);
        assertEquals(Config.builder().type("RedisLookup").redisHost("redis.local").redisPort(6380).redisDB(2)
                .redisKeyTTL(60).redisUsername("alice").redisPassword("secret").build(), config);
        assertEquals(host.objectMapper.readTree(json), host.objectMapper.readTree(host.objectMapper.writeValueAsString(config)));
        assertFalse(config.toString().contains("secret"));

        final Config defaults = (Config) new RedisLookupDataAdapter.Descriptor().defaultConfiguration();
        assertEquals(List.of("127.0.0.1", 6379, 0, -1L),
                List.of(defaults.redisHost(), defaults.redisPort(), defaults.redisDB(), defaults.redisKeyTTL()));
        assertTrue(defaults.validate().isEmpty());
        // Builds a Config with the given port and database and returns the names of the fields
        // validate() rejects, or an empty set when it accepts. For example, port 0 or 65536 gives
        // {redis_port}, and database -1 gives {redis_database}.
        final BiFunction<Integer, Integer, Set<String>> errors = (redisPort, database) -> Config.builder()
                .type("RedisLookup").redisHost("h").redisPort(redisPort).redisDB(database).redisKeyTTL(0).build()
                .validate().map(Multimap::keySet).orElse(Set.of());
        assertEquals(Set.of("redis_port"), errors.apply(0, 0));
        assertEquals(Set.of("redis_port"), errors.apply(65536, 0));
        assertEquals(Set.of("redis_database"), errors.apply(6379, -1));

        // Port and TTL have no builder defaults, so leaving them unset fails in build() with both
        // names listed. Username and password are not listed, so they may be left unset.
        final IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> Config.builder().type("RedisLookup").redisHost("h").redisDB(0).build());
        assertEquals("Missing required properties: redisPort redisKeyTTL", missing.getMessage());
    }

    @Test
    void lookupAnswersStringsListsAndEmptyResults() {
        // A string key comes back as a single value and a list key as a string list. A missing key
        // and a blank key both give an empty result.
        redis.set("host", "malicious");
        redis.rpush("tags", "a", "b");
        assertEquals("malicious", table.lookup("host").singleValue());
        assertEquals(List.of("a", "b"), table.lookup("tags").stringListValue());
        assertTrue(table.lookup("missing").isEmpty());
        assertTrue(table.lookup(" ").isEmpty());
    }

    @Test
    void setValueUsesTheConfiguredOrTheGivenTtl() {
        // setValue uses the configured TTL of -1, so the key gets no expiry and TTL reports -1.
        // setValueWithTtl then gives k2 a positive expiry.
        assertEquals("v1", table.setValue("k1", "v1").singleValue());
        assertEquals("v1", redis.get("k1"));
        assertEquals(-1L, redis.ttl("k1"));

        table.setValueWithTtl("k2", "v2", 100L);
        assertEquals("v2", redis.get("k2"));
        assertTrue(redis.ttl("k2") > 0);
    }

    @Test
    void clearKeyDeletesTheKey() {
        redis.set("k", "v");
        table.clearKey("k");
        assertEquals(0L, redis.exists("k"));
    }

    @Test
    void assignTtlExpiresOrPersists() {
        redis.set("k", "v");
        // TTL 100 sets an expiry and TTL 0 removes it, after which TTL reports -1. A second 0 on a
        // key that already has no expiry still returns the value. A missing key gives an error
        // result, and a list key returns its list.
        assertEquals("v", table.assignTtl("k", 100L).singleValue());
        assertTrue(redis.ttl("k") > 0);
        assertEquals("v", table.assignTtl("k", 0L).singleValue());
        assertEquals(-1L, redis.ttl("k"));
        assertEquals("v", table.assignTtl("k", 0L).singleValue());
        assertTrue(table.assignTtl("missing", 0L).hasError());
        redis.rpush("tags", "a");
        assertEquals(List.of("a"), table.assignTtl("tags", 100L).stringListValue());
    }

    @Test
    void addStringListDropsOrKeepsDuplicates() {
        // Starting from [a, b, a], adding [a, c] without duplicates gives [b, a, c]. Adding b with
        // duplicates kept then appends it, giving [b, a, c, b].
        redis.rpush("tags", "a", "b", "a");
        assertEquals(List.of("b", "a", "c"), table.addStringList("tags", List.of("a", "c"), false).stringListValue());
        table.addStringList("tags", List.of("b"), true);
        assertEquals(List.of("b", "a", "c", "b"), redis.lrange("tags", 0, -1));
    }

    @Test
    void setStringListReplacesTheListWithOrWithoutTtl() {
        redis.rpush("tags", "x");
        // Replacing [x] with [a, b] leaves no expiry. The TTL variant both replaces the contents
        // and sets an expiry.
        table.setStringList("tags", List.of("a", "b"));
        assertEquals(List.of("a", "b"), redis.lrange("tags", 0, -1));
        assertEquals(-1L, redis.ttl("tags"));

        assertEquals(List.of("c"), table.setStringListWithTtl("tags", List.of("c"), 100L).stringListValue());
        assertEquals(List.of("c"), redis.lrange("tags", 0, -1));
        assertTrue(redis.ttl("tags") > 0);
    }

    @Test
    void removeStringListRemovesEveryOccurrence() {
        // Every occurrence is removed, not only the first: [a, b, a, c] minus [a, c] leaves [b].
        redis.rpush("tags", "a", "b", "a", "c");
        table.removeStringList("tags", List.of("a", "c"));
        assertEquals(List.of("b"), redis.lrange("tags", 0, -1));
    }

    @Test
    void redisLookupInARuleIndicatesNonEmptyStrings() throws Exception {
        redis.set("bad-host", "malicious");
        // The rule stores threat_indicated from the redis_lookup result in the field hit. A key
        // holding a non-empty string gives true, and a key that does not exist gives false.
        final String rule = "rule \"t\" when true then "
                + "set_field(\"hit\", redis_lookup(to_string($message.key)).threat_indicated); end";
        assertEquals(true, host.run(rule, Map.of("key", "bad-host")).currentMessage().getField("hit"));
        assertEquals(false, host.run(rule, Map.of("key", "good-host")).currentMessage().getField("hit"));
    }

    @Test
    void connectionSelectsTheDatabaseLogsInRefreshesClosesAndFailsOnAWrongPassword() throws Exception {
        // Creates the ACL user alice with password secret and access to all keys and commands, so
        // the adapter can authenticate with a username.
        redis.aclSetuser("alice", AclSetuserArgs.Builder.on().addPassword("secret").allKeys().allCommands());
        final GraylogHostExample aliceOnDb3 = new GraylogHostExample();
        final LookupTableService service = aliceOnDb3.start(aliceOnDb3.readConfig(adapterJson(3, "alice", "secret")));
        final LookupDataAdapter adapter = service.getTable(GraylogHostExample.TABLE_NAME).dataAdapter();
        // Refreshes the adapter with the service's cache purge and then writes through the table.
        // getError must still be empty afterwards.
        adapter.refresh(service.newCachePurge(GraylogHostExample.TABLE_NAME).orElseThrow());
        service.getTable(GraylogHostExample.TABLE_NAME).setValue("k", "v");
        assertTrue(adapter.getError().isEmpty());
        // CLIENT LIST shows user=alice only for a connection authenticated as alice.
        assertTrue(redis.clientList().contains("user=alice"));
        aliceOnDb3.stop();
        // Connections may close after stop() returns, so CLIENT LIST is polled up to 50 times at
        // 20 ms intervals, about one second, before asserting none remain.
        for (int wait = 0; wait < 50 && redis.clientList().contains("user=alice"); wait++) {
            Thread.sleep(20);
        }
        assertFalse(redis.clientList().contains("user=alice"));
        // The key is absent from database 0 and present in 3, which shows the adapter selected
        // database 3. The shared connection is switched back to 0 because later tests rely on it.
        assertNull(redis.get("k"));
        redis.select(3);
        assertEquals("v", redis.get("k"));
        redis.select(0);

        final GraylogHostExample wrongPassword = new GraylogHostExample();
        // A wrong password must not stop the service from starting. Instead, the adapter reports
        // an error and writes return an error result. The finally block stops this host even when
        // an assertion fails.
        try {
            final LookupTable failed = wrongPassword.start(wrongPassword.readConfig(adapterJson(0, "alice", "wrong")))
                    .getTable(GraylogHostExample.TABLE_NAME);
            assertTrue(failed.dataAdapter().getError().isPresent());
            assertTrue(failed.setValue("k", "v").hasError());
        } finally {
            wrongPassword.stop();
        }
    }
}
