/*
 * Guard helpers that a method calls at its start to fail fast. The two null checks return the
 * checked reference unchanged, so a check can sit inside an assignment. The state check turns a
 * false condition into an IllegalStateException with a formatted message.
 */
package app.util.functional;

/**
 * Simple static methods to be called at the start of composed objects methods to
 * validate one or more parameters.
 */
public final class Preconditions
{
  /**
   * Throws a {@link NullPointerException} if {@code reference} is null.
   *
   * @return the non-null reference that was validated
   */
  public static <T> T requireNonNullReceiver(T reference)
  {
    // Calling getClass on a null reference throws NullPointerException with no message, so this
    // single call is the whole check; its result is discarded.
    reference.getClass();
    return reference;
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling
   * method is not null.
   *
   * @param reference
   *   an object reference
   * @param errorMessage
   *   the exception message to use if the check fails
   *
   * @return the non-null reference that was validated
   *
   * @throws NullPointerException
   *   if {@code reference} is null
   */
  public static <T> T requireNonNull(final T reference,
                                       final String errorMessage)
  {
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
    return reference;
  }

  /**
   * Ensures the truth of an expression involving the state of the calling
   * instance, but not involving any parameters to the calling method.
   *
   * @param expression
   *   a boolean expression
   * @param errorMessageTemplate
   *   a template for the exception message should the check fail. The message
   *   is formed by replacing the '%s' placeholders in the template with
   *   errorMessageArgs; see {@link String#format(String, Object[])}
   * @param errorMessageArgs
   *   the arguments to be substituted into the message template. Arguments
   *   are converted to strings using their toString() method
   *
   * @throws IllegalStateException
   *   if {@code expression} is false
   */
  public static void checkState(final boolean expression,
                                final String errorMessageTemplate,
                                final Object... errorMessageArgs)
  {
    if (!expression) {
      // The message is formatted only when the check fails, so the normal path pays no formatting
      // cost; a template with more %s than arguments makes String.format throw its own exception
      // instead.
      throw new IllegalStateException(String.format(errorMessageTemplate,
                                                    errorMessageArgs));
    }
  }

}
