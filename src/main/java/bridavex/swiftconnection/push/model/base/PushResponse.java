/*
 * Base class of both schedule replies; it declares no fields.
 */
package bridavex.swiftconnection.push.model.base;

public class PushResponse
{
}
