/*
 * Casts an object to the inferred type without a check; a wrong type fails only where the value is
 * later used.
 */
package app.util.functional;

/**
 * Utility class for handling functional components.
 */
public final class ComponentHelper
{

  /** Unchecked cast to the requested type. */
  @SuppressWarnings("unchecked")
  public static <T> T unsafeCast(Object obj)
  {
    return (T) obj;
  }
}
