package util;

/**
 * The type of a request body object, named by HttpRequest.setBody(RequestBody). HttpRequest
 * sends only String bodies and does not support this overload, so the type has no members.
 */
public abstract class RequestBody {
}
