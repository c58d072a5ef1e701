package be.jalrovan.boseclient.domain;

import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * Something a speaker can be switched to: an input, selected as a ContentItem (source and
 * sourceAccount), or a preset, selected with its key.
 */
public class BoseTrack extends AudioTrack {

    private final String source;
    private final String sourceAccount;
    private final String presetKey;

    public BoseTrack(String source, String sourceAccount) {
        super(sourceAccount, null, null);
        this.source = source;
        this.sourceAccount = sourceAccount;
        this.presetKey = null;
    }

    /**
     * Presets are numbered from 1.
     */
    public BoseTrack(int preset) {
        super("PRESET_" + preset, null, null);
        this.source = null;
        this.sourceAccount = null;
        this.presetKey = "PRESET_" + preset;
    }

    public String getSource() {
        return source;
    }

    public String getSourceAccount() {
        return sourceAccount;
    }

    public String getPresetKey() {
        return presetKey;
    }
}
