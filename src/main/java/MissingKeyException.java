/**
 * Checked exception that adds nothing beyond its type.
 */
public final class MissingKeyException extends Exception
{
}
