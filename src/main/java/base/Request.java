package base;

/**
 * Base type of every request object handed to a request class's send().
 */
public abstract class Request {
}
