package lifecycle;

/**
 * Settings of an ActivityBinder; none are set yet.
 */
public final class BinderConfig {
}
