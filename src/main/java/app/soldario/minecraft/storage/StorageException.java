package app.soldario.minecraft.storage;

/**
 * A purchase store change that could not be persisted. The change was rolled back in memory.
 */
public final class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is null when the commit was refused because the store failed to load.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
