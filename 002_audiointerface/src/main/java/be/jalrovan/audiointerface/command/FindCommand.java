/*
 * Base for lookup commands, holding the finder that subclass execute methods delegate to, so it
 * must be set before they run.
 */
package be.jalrovan.audiointerface.command;

abstract class FindCommand extends ExecutableCommand {

    protected AudioSystemFinder audioSystemFinder;

    FindCommand() {
    }

    FindCommand(Command parent) {
        super(parent);
    }

    final void setAudioSystemFinder(AudioSystemFinder audioSystemFinder) {
        this.audioSystemFinder = audioSystemFinder;
    }
}
