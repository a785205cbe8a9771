/*
 * Entry point Graylog uses to load the plugin, pairing a new metadata object with a list holding
 * one RedisLookupModule, built fresh on each call.
 */
package in.nosd.redis;

import java.util.Collection;
import java.util.Collections;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

public class RedisLookupPlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        return new RedisLookupMetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        return Collections.singletonList(new RedisLookupModule());
    }
}
