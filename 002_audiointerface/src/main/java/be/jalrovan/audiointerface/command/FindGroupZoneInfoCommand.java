/*
 * Requests group information from the finder and returns the finder's result.
 */
package be.jalrovan.audiointerface.command;

public class FindGroupZoneInfoCommand extends FindCommand {

    @Override
    protected boolean execute() {
        return audioSystemFinder.findGroupInfo(this);
    }
}
