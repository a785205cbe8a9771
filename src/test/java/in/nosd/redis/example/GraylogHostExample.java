/*
 * Stands in for the Graylog server, which cannot run here (it needs MongoDB and OpenSearch). It does
 * the host's part with Graylog's own classes: it finds the plugin through ServiceLoader, installs its
 * modules in a Guice injector, starts Graylog's LookupTableService over an in-memory lookup
 * configuration (in place of the MongoDB-stored one) and runs a pipeline rule on a message.
 */
package in.nosd.redis.example;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.graylog.plugins.pipelineprocessor.EvaluationContext;
import org.graylog.plugins.pipelineprocessor.ast.Rule;
import org.graylog.plugins.pipelineprocessor.ast.functions.Function;
import org.graylog.plugins.pipelineprocessor.ast.statements.Statement;
import org.graylog.plugins.pipelineprocessor.functions.conversion.StringConversion;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupAddStringList;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupAssignTtl;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupClearKey;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupRemoveStringList;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupSetStringList;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupSetValue;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupStringList;
import org.graylog.plugins.pipelineprocessor.functions.lookup.LookupValue;
import org.graylog.plugins.pipelineprocessor.functions.messages.SetField;
import org.graylog.plugins.pipelineprocessor.parser.FunctionRegistry;
import org.graylog.plugins.pipelineprocessor.parser.PipelineRuleParser;
import org.graylog2.lookup.LookupDefaultValue;
import org.graylog2.lookup.LookupTableConfigService;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.lookup.caches.NullCache;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.inject.Graylog2Module;
import org.graylog2.plugin.inject.JacksonSubTypes;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.system.SystemEntity;

/**
 * Use one instance per adapter configuration. The constructor builds the injector, start() must
 * run before lookups or rules touch the table, and stop() ends the service. Each instance has its
 * own injector, lookup configuration and service, so two hosts can run side by side, as the tests
 * do.
 */
public class GraylogHostExample {
    /**
     * The table is registered under this name. Callers fetch it from the service by this name, and
     * the in-memory getTable also matches on it.
     */
    public static final String TABLE_NAME = "redis-lookup";

    /**
     * Takes the first Plugin implementation listed through META-INF/services on the classpath. If
     * none is listed, orElseThrow fails with NoSuchElementException while the field is
     * initialised.
     */
    public final Plugin plugin = ServiceLoader.load(Plugin.class).findFirst().orElseThrow();
    public final Injector injector;
    /**
     * Starts as a plain ObjectMapper. The constructor then registers the plugin's Jackson subtypes
     * on it, so adapter JSON can be read into the plugin's Config class by its registered name.
     */
    public final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This object is shared with HostModule, which binds it as the LookupTableConfigService.
     * start() fills its fields before the service reads them.
     */
    private final InMemoryLookupConfig lookupConfig = new InMemoryLookupConfig();
    private LookupTableService lookupTableService;

    public GraylogHostExample() {
        // The plugin's modules and HostModule go into one injector. The plugin's bindings depend
        // on the host bindings HostModule supplies.
        final List<Module> modules = new ArrayList<>(plugin.modules());
        modules.add(new HostModule(lookupConfig));
        injector = Guice.createInjector(modules);
        // The subtypes come from the JacksonSubTypes set that the plugin's adapter registration
        // adds to. Without this step, readConfig could not map the adapter's type name to its
        // Config class.
        objectMapper.registerSubtypes(injector.getInstance(
                Key.get(new TypeLiteral<Set<NamedType>>() {}, JacksonSubTypes.class)).toArray(new NamedType[0]));
    }

    /** Reads an adapter configuration as Graylog's REST API receives it. */
    public LookupDataAdapterConfiguration readConfig(String json) throws Exception {
        return objectMapper.readValue(json, LookupDataAdapterConfiguration.class);
    }

    /** Puts the adapter, a NullCache and the table into the lookup configuration and starts the service. */
    public LookupTableService start(LookupDataAdapterConfiguration adapterConfig) {
        // Each call replaces the single adapter, cache and table. The table refers to the cache
        // and adapter by the ids set here, so those strings must stay in step.
        lookupConfig.adapter = DataAdapterDto.builder().id("redis-adapter").name("redis-adapter")
                .title("Redis").description("").config(adapterConfig).build();
        lookupConfig.cache = CacheDto.builder().id("null-cache").name("null-cache").title("No cache")
                .description("").config(NullCache.Config.builder().type(NullCache.NAME).build()).build();
        lookupConfig.table = LookupTableDto.builder().id("redis-table").name(TABLE_NAME).title("Redis")
                .description("").cacheId("null-cache").dataAdapterId("redis-adapter")
                .defaultSingleValue("").defaultSingleValueType(LookupDefaultValue.Type.NULL)
                .defaultMultiValue("").defaultMultiValueType(LookupDefaultValue.Type.NULL).build();
        // The service is fetched here, not in the constructor, so it starts only after the
        // configuration is filled. awaitRunning blocks until it is running.
        lookupTableService = injector.getInstance(LookupTableService.class);
        lookupTableService.startAsync().awaitRunning();
        return lookupTableService;
    }

    public void stop() {
        // start() must have run first, or lookupTableService is still null. The call blocks until
        // the service has terminated.
        lookupTableService.stopAsync().awaitTerminated();
    }

    /** Parses the rule with the plugin's functions and Graylog's, and runs it as the interpreter does. */
    public EvaluationContext run(String ruleSource, Map<String, Object> fields) throws Exception {
        // The injected function map is copied into a HashMap so Graylog's built-in functions can
        // be added beside the plugin's.
        final Map<String, Function<?>> functions = new HashMap<>(
                injector.getInstance(Key.get(new TypeLiteral<Map<String, Function<?>>>() {})));
        // Guice creates each built-in and keys it by its descriptor name. A rule can call only the
        // functions in this map.
        Stream.of(StringConversion.class, SetField.class, LookupValue.class, LookupStringList.class,
                        LookupSetValue.class, LookupSetStringList.class, LookupAddStringList.class,
                        LookupRemoveStringList.class, LookupClearKey.class, LookupAssignTtl.class)
                .map(injector::getInstance)
                .forEach(function -> functions.put(function.descriptor().name(), function));
        final Rule rule = new PipelineRuleParser(new FunctionRegistry(functions)).parseRule(ruleSource, false);

        // The fake message receives the given fields, such as key=bad-host, before the rule runs.
        final EvaluationContext context = new EvaluationContext(MessageFactory.createFakeMessage());
        context.currentMessage().addFields(fields);
        context.setRule(rule);
        // The then block runs only if the condition is true and produced no errors. It stops at
        // the first statement that records an evaluation error, and the caller reads the fields
        // and errors from the returned context.
        if (rule.when().evaluateBool(context) && !context.hasEvaluationErrors()) {
            for (Statement statement : rule.then()) {
                statement.evaluate(context);
                if (context.hasEvaluationErrors()) {
                    break;
                }
            }
        }
        return context;
    }

    public static void main(String[] args) throws Exception {
        final GraylogHostExample host = new GraylogHostExample();
        final PluginMetaData metaData = host.plugin.metadata();
        System.out.println("Plugin: " + metaData.getName() + " " + metaData.getVersion()
                + " (requires Graylog " + metaData.getRequiredVersion() + ")");

        // args[0] is the adapter JSON file and args[1] the rule file; the remaining arguments are
        // name=value fields.
        final LookupDataAdapterConfiguration adapterConfig = host.readConfig(Files.readString(Path.of(args[0])));
        // When validation reports field errors, the program exits with status 1 before the service
        // starts.
        final Optional<Multimap<String, String>> errors = adapterConfig.validate();
        if (errors.isPresent()) {
            System.err.println("Invalid adapter configuration: " + errors.get());
            System.exit(1);
        }
        host.start(adapterConfig);

        final Map<String, Object> fields = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            // A limit of 2 keeps any further = signs in the value, so url=a=b gives url and a=b.
            // An argument with no = has no field[1] and throws ArrayIndexOutOfBoundsException.
            final String[] field = args[i].split("=", 2);
            fields.put(field[0], field[1]);
        }
        final EvaluationContext context = host.run(Files.readString(Path.of(args[1])), fields);
        // Copying into a TreeMap prints the fields sorted by name.
        new TreeMap<>(context.currentMessage().getFields()).forEach((name, value) -> System.out.println(name + " = " + value));
        context.evaluationErrors().forEach(error -> System.out.println("Evaluation error: " + error));
        host.stop();
    }

    /** The host's bindings that Graylog's own modules make and the plugin does not. */
    private static class HostModule extends Graylog2Module {
        private final LookupTableConfigService lookupConfig;

        HostModule(LookupTableConfigService lookupConfig) {
            this.lookupConfig = lookupConfig;
        }

        @Override
        protected void configure() {
            // Fresh instances are bound for the metrics, event bus and scheduler the lookup
            // service is built with. The scheduler's thread is a daemon, so it does not keep the
            // JVM running after main returns.
            bind(MetricRegistry.class).toInstance(new MetricRegistry());
            bind(EventBus.class).toInstance(new EventBus());
            bind(ScheduledExecutorService.class).annotatedWith(Names.named("daemonScheduler")).toInstance(
                    Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build()));
            bind(LookupTableConfigService.class).toInstance(lookupConfig);
            // Registering NullCache lets the cache configuration's type resolve.
            installLookupCache(NullCache.NAME, NullCache.class, NullCache.Factory.class, NullCache.Config.class);
            // Declares the adapter factory map the plugin adds to, so the map exists as a binding.
            lookupDataAdapterBinder();
            // A MapBinder with no entries still binds an empty map, so the SystemEntity-annotated
            // factory map can be injected.
            MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory2.class, SystemEntity.class);
        }
    }

    /** Stands in for Graylog's MongoDB-stored lookup configuration: one table, one cache, one adapter. */
    private static class InMemoryLookupConfig implements LookupTableConfigService {
        /**
         * start() writes these fields and the service reads them. All three are null until start()
         * runs; before that, a loadAll call throws NullPointerException because List.of rejects
         * null.
         */
        LookupTableDto table;
        CacheDto cache;
        DataAdapterDto adapter;

        @Override
        public Optional<LookupTableDto> getTable(String idOrName) {
            // Matches by id or by name, so both redis-table and redis-lookup find the table. An
            // unset table gives an empty Optional.
            return Optional.ofNullable(table).filter(t -> idOrName.equals(t.id()) || idOrName.equals(t.name()));
        }

        @Override
        public Collection<LookupTableDto> loadAllTables() {
            return List.of(table);
        }

        @Override
        public Collection<LookupTableDto> findTablesForDataAdapterIds(Set<String> ids) {
            // Each find method returns the one stored entry when the id set contains its id, and
            // an empty list otherwise.
            return ids.contains(table.dataAdapterId()) ? List.of(table) : List.of();
        }

        @Override
        public Collection<LookupTableDto> findTablesForCacheIds(Set<String> ids) {
            return ids.contains(table.cacheId()) ? List.of(table) : List.of();
        }

        @Override
        public Collection<DataAdapterDto> loadAllDataAdapters() {
            return List.of(adapter);
        }

        @Override
        public Collection<DataAdapterDto> findDataAdaptersForIds(Set<String> ids) {
            return ids.contains(adapter.id()) ? List.of(adapter) : List.of();
        }

        @Override
        public Collection<CacheDto> loadAllCaches() {
            return List.of(cache);
        }

        @Override
        public Collection<CacheDto> findCachesForIds(Set<String> ids) {
            return ids.contains(cache.id()) ? List.of(cache) : List.of();
        }
    }
}
