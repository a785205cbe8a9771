/*
 * Wires the plugin into the host's Guice injector by adding the Redis lookup data adapter, with
 * its factory and configuration class, and a pipeline message-processor function, each under its
 * class's NAME constant.
 */
package in.nosd.redis;

import java.util.Collections;
import java.util.Set;

import in.nosd.redis.dataadapters.RedisLookupDataAdapter;
import in.nosd.redis.functions.RedisLookupPluginFunction;

import org.graylog.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class RedisLookupModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns an empty set, so the plugin declares no configuration beans of its own.
        return Collections.emptySet();
    }

    @Override
    protected void configure() {
        installLookupDataAdapter2(RedisLookupDataAdapter.NAME,
                RedisLookupDataAdapter.class,
                RedisLookupDataAdapter.Factory.class,
                RedisLookupDataAdapter.Config.class);
        ProcessorFunctionsModule.addMessageProcessorFunction(binder(), RedisLookupPluginFunction.NAME, RedisLookupPluginFunction.class);
    }
}
