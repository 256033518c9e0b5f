package app.log;

public final class LoggerFactory {

    /**
     * Creates a {@link Logger} instance using Android's logging system.
     */
    public static Logger create(Class<?> clazz) {
        // The class argument is ignored; every call yields a new AndroidLogger.
        return new AndroidLogger();
    }
}
