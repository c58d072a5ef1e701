package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.util.Logger;

/**
 * The find audio sources command requests all available audio sources.
 * When the command has a parent, the requested audio source is looked up in the result and passed to the parent.
 */
public class FindAudioSourcesCommand extends FindCommand {

    public FindAudioSourcesCommand() {
    }

    FindAudioSourcesCommand(AudioSourceDependentCommand command) {
        super(command);
    }

    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioSourcesEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    for (int i = 0; i < ((AudioSourcesEvent) audioEvent).getAudioSources().length; i++) {
                        AudioSource src = ((AudioSourcesEvent) audioEvent).getAudioSources()[i];
                        // Compared through the parent's source, so a null source on the parent
                        // throws here.
                        if (((AudioSourceDependentCommand) getParent()).getAudioSource().equals(src)) {
                            Logger.debug("Requested audio source found");
                            ((AudioSourceDependentCommand) getParent()).setAudioSource(src);
                            resumeParent();
                            return;
                        }
                    }
                    // Like the player lookup, a missing source cancels this command and, through
                    // it, the parent.
                    Logger.warn("Requested audio source '" + ((AudioSourceDependentCommand) getParent()).getAudioSource().getName() + "' not found");
                    cancel();
                }
            });
        }
        return audioSystemFinder.findAudioSources(this);
    }

}
