package app.config.util;

/**
 * Created by LoaderActivity before each download; it holds nothing.
 */
public class HttpHelper {
}
