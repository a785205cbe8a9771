/*
 * Provides a pipeline function that checks whether a trimmed key maps to a non-empty string value
 * in one fixed lookup table. The constructor builds a lookup handle for that table once. Each
 * evaluate call reads the key argument, queries through the handle and maps the outcome to TRUE or
 * FALSE. The descriptor exposes the single key parameter and the result type.
 */
package in.nosd.redis.functions;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.graylog.plugins.pipelineprocessor.EvaluationContext;
import org.graylog.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.graylog.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.graylog.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.graylog.plugins.threatintel.functions.GenericLookupResult;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLookupPluginFunction extends LookupTableFunction<GenericLookupResult> {
    private static final Logger LOG = LoggerFactory.getLogger(RedisLookupPluginFunction.class);
    public static final String NAME = "redis_lookup";
    private static final String VALUE = "value";
    /**
     * Name of the table the lookup handle is bound to; it is not taken from any argument.
     */
    private static final String LOOKUP_TABLE_NAME = "redis-lookup";


    private final ParameterDescriptor<String, String> keyParam = ParameterDescriptor.string(VALUE)
            .description("The key to look up.")
            .build();

    /**
     * Built once per instance and reused by every evaluate call.
     */
    private final LookupTableService.Function lookupFunction;

    @Inject
    public RedisLookupPluginFunction(LookupTableService lookupTableService) {
        this.lookupFunction = lookupTableService.newBuilder().lookupTable(LOOKUP_TABLE_NAME).build();
    }

    @Override
    public GenericLookupResult evaluate(FunctionArgs args, EvaluationContext context) {
        final String key = keyParam.required(args, context);
        // A null key is logged and returns null rather than FALSE, so callers get a different
        // result here than for a miss.
        if (key == null) {
            LOG.error("NULL parameter passed to Redis lookup.");
            return null;
        }
        LOG.debug("Running Redis lookup for key [{}].", key);
        // Surrounding whitespace is trimmed, so " abc " is looked up as "abc".
        LookupResult lookupResult = lookupFunction.lookup(key.trim());

        // Only a non-empty string value counts as a match
        if (lookupResult != null && !lookupResult.isEmpty()) {
            final Object value =  lookupResult.singleValue();
            // A non-string single value, such as a number, falls through to FALSE even though an
            // entry exists.
            if (value instanceof String) {
                // Value "x" gives TRUE; value "" gives FALSE.
                return (!Strings.isNullOrEmpty((String) value) ? GenericLookupResult.TRUE : GenericLookupResult.FALSE);
            }
        }
        // Reached for a null or empty result and for any non-string single value.
        return GenericLookupResult.FALSE;
    }

    @Override
    public FunctionDescriptor<GenericLookupResult> descriptor() {
        return FunctionDescriptor.<GenericLookupResult>builder()
                .name(NAME)
                .description("Match a key into Redis instance and return value. Do not use, prefer standard 'lookup_*' functions")
                .params(keyParam)
                .returnType(GenericLookupResult.class)
                .build();
    }
}
