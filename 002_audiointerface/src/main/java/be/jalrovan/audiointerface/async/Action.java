package be.jalrovan.audiointerface.async;

/**
 * Callback that runs once the results it waits for have been loaded.
 */
public interface Action {

    /**
     * Called when all tasks this action waits for are done. Results can be looked up in the given collection.
     *
     * @param results collection of all scheduled tasks.
     */
    void resultsLoaded(TaskCollection results);
}
