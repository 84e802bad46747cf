package app.util.functional;

/**
 * A {@link ComponentApplication} whose result is untyped.
 */
public interface ComponentProvider
  extends ComponentApplication<Object>
{
}
