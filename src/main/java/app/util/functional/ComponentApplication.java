package app.util.functional;

/**
 * Supplies a value of type {@code T}.
 *
 * <p>This is a functional interface whose functional method is {@link #get()}.
 *
 * @param <T> the type of the returned component
 */
public interface ComponentApplication<T>
{
  /**
   * Returns the supplied component.
   *
   * @return the supplied component
   */
  T get();
}
