/*
 * Supplies the descriptive metadata Graylog reads for this plugin: a fixed id, name, author, link
 * and description, plus the plugin version and the required Graylog version, both read from a
 * properties file on the classpath.
 */
package in.nosd.redis;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;

public class RedisLookupMetaData implements PluginMetaData {
    private static final String PLUGIN_PROPERTIES = "in.nosd.redis.graylog-plugin-redis-lookup/graylog-plugin.properties";

    @Override
    public String getUniqueId() {
        return "in.nosd.redis.RedisLookupPlugin";
    }

    @Override
    public String getName() {
        return "Redis Lookup";
    }

    @Override
    public String getAuthor() {
        return "Example Author <author@plugin.example>";
    }

    @Override
        public URI getURL() {
            return URI.create("https://git.plugin.example/owner/graylog-plugin-redis-lookup");
        }

    @Override
    public Version getVersion() {
        // When the properties file or the key cannot be read, the lookup falls back to version
        // 0.0.0 tagged "unknown"; getRequiredVersion uses the same fallback.
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public String getDescription() {
        return "Redis database lookup & write functions for the Graylog Pipeline Processor";
    }

    @Override
    public Version getRequiredVersion() {
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "graylog.version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public Set<ServerStatus.Capability> getRequiredCapabilities() {
        // An empty set means no server capability has to be present before the plugin loads.
        return Collections.emptySet();
    }
}
