/*
 * Immutable value holding the Redis settings of the lookup data adapter: type, host, port,
 * database, key TTL and optional username and password. Accessors carry Jackson names in
 * snake_case and validation bounds, and equals and hashCode cover all seven values. The nested
 * Builder gathers the values in any order and then creates the final subclass, or fails with a
 * list of what is missing.
 */
package in.nosd.redis.dataadapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import reactor.util.annotation.Nullable;

/**
 * Abstract so that only the final subclass is created; build() instantiates
 * AutoValue_RedisLookupDataAdapter_Config.
 */
abstract class $AutoValue_RedisLookupDataAdapter_Config extends RedisLookupDataAdapter.Config {

  private final String type;

  @NotEmpty
  private final String redisHost;

  @Min(1L)
  private final int redisPort;

  @Min(0L)
  private final int redisDB;

  /**
   * Validation admits -1 as the lowest TTL, while the port must be at least 1 and the database at
   * least 0.
   */
  @Min(-1L)
  private final long redisKeyTTL;

  @Nullable
  private final String redisUsername;

  @Nullable
  private final String redisPassword;

  $AutoValue_RedisLookupDataAdapter_Config(
      String type,
      @NotEmpty String redisHost,
      @Min(1L) int redisPort,
      @Min(0L) int redisDB,
      @Min(-1L) long redisKeyTTL,
      @Nullable String redisUsername,
      @Nullable String redisPassword) {
    // Only type and host are null-checked; username and password are stored as given, and the
    // primitive values cannot be null.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (redisHost == null) {
      throw new NullPointerException("Null redisHost");
    }
    this.redisHost = redisHost;
    this.redisPort = redisPort;
    this.redisDB = redisDB;
    this.redisKeyTTL = redisKeyTTL;
    this.redisUsername = redisUsername;
    this.redisPassword = redisPassword;
  }

  /**
   * The JSON names differ from the Java names, for example redisDB is written as redis_database
   * and redisKeyTTL as redis_ttl, so stored configs depend on these strings.
   */
  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @NotEmpty
  @JsonProperty("redis_host")
  @Override
  public String redisHost() {
    return redisHost;
  }

  @Min(1L)
  @JsonProperty("redis_port")
  @Override
  public int redisPort() {
    return redisPort;
  }

  @Min(0L)
  @JsonProperty("redis_database")
  @Override
  public int redisDB() {
    return redisDB;
  }

  @Min(-1L)
  @JsonProperty("redis_ttl")
  @Override
  public long redisKeyTTL() {
    return redisKeyTTL;
  }

  @Nullable
  @JsonProperty("redis_username")
  @Override
  public String redisUsername() {
    return redisUsername;
  }

  @Nullable
  @JsonProperty("redis_password")
  @Override
  public String redisPassword() {
    return redisPassword;
  }

  @Override
  public String toString() {
    // the password is masked so that it never ends up in logs
    return "Config{"
        + "type=" + type + ", "
        + "redisHost=" + redisHost + ", "
        + "redisPort=" + redisPort + ", "
        + "redisDB=" + redisDB + ", "
        + "redisKeyTTL=" + redisKeyTTL + ", "
        + "redisUsername=" + redisUsername + ", "
        + "redisPassword=" + (redisPassword == null ? null : "****")
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Config implementation, not only this class, by comparing through its accessors;
    // nullable strings count as equal when both are null.
    if (o instanceof RedisLookupDataAdapter.Config) {
      RedisLookupDataAdapter.Config that = (RedisLookupDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.redisHost.equals(that.redisHost())
          && this.redisPort == that.redisPort()
          && this.redisDB == that.redisDB()
          && this.redisKeyTTL == that.redisKeyTTL()
          && (this.redisUsername == null ? that.redisUsername() == null : this.redisUsername.equals(that.redisUsername()))
          && (this.redisPassword == null ? that.redisPassword() == null : this.redisPassword.equals(that.redisPassword()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each property in a fixed order: multiply the running value by 1000003, then XOR in the
    // property's hash, with null strings adding 0. The long TTL is reduced to an int by XORing its
    // high and low 32 bits, so a TTL of 3600 has zero high bits and adds 3600.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.redisHost.hashCode();
    h *= 1000003;
    h ^= this.redisPort;
    h *= 1000003;
    h ^= this.redisDB;
    h *= 1000003;
    h ^= (int) ((this.redisKeyTTL >>> 32) ^ this.redisKeyTTL);
    h *= 1000003;
    h ^= (this.redisUsername == null) ? 0 : this.redisUsername.hashCode();
    h *= 1000003;
    h ^= (this.redisPassword == null) ? 0 : this.redisPassword.hashCode();
    return h;
  }

  /**
   * Setters return the builder for chaining and may be called in any order or repeatedly, with the
   * last value kept.
   */
  static class Builder extends RedisLookupDataAdapter.Config.Builder {
    private String type;

    @NotEmpty
    private String redisHost;

    @Min(1L)
    private int redisPort;

    @Min(0L)
    private int redisDB;

    @Min(-1L)
    private long redisKeyTTL;

    private String redisUsername;

    private String redisPassword;

    // bit flags for the primitive properties that have been set (port, database, TTL)
    private byte set$0;

    @Override
    public RedisLookupDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisHost(String redisHost) {
      if (redisHost == null) {
        throw new NullPointerException("Null redisHost");
      }
      this.redisHost = redisHost;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisPort(int redisPort) {
      this.redisPort = redisPort;
      // The flag lets build() tell a port explicitly set to 0 apart from one never set, which the
      // default int value alone cannot show.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisDB(int redisDB) {
      this.redisDB = redisDB;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisKeyTTL(long redisKeyTTL) {
      this.redisKeyTTL = redisKeyTTL;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisUsername(String redisUsername) {
      this.redisUsername = redisUsername;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config.Builder redisPassword(String redisPassword) {
      this.redisPassword = redisPassword;
      return this;
    }

    @Override
    public RedisLookupDataAdapter.Config build() {
      // All three flag bits (1 | 2 | 4 = 7) and a non-null type and host are needed; username and
      // password may remain unset.
      if (set$0 == 7
          && this.type != null
          && this.redisHost != null) {
        return new AutoValue_RedisLookupDataAdapter_Config(
            this.type,
            this.redisHost,
            this.redisPort,
            this.redisDB,
            this.redisKeyTTL,
            this.redisUsername,
            this.redisPassword);
      }
      // Each missing name is appended with a leading space, so a builder without port and TTL
      // throws "Missing required properties: redisPort redisKeyTTL".
      StringBuilder missing = new StringBuilder();
      if (this.type == null) {
        missing.append(" type");
      }
      if (this.redisHost == null) {
        missing.append(" redisHost");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" redisPort");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" redisDB");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" redisKeyTTL");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
