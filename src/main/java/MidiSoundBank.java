/*
 * Loads nine MIDI clips from the application's resources into media players when constructed, then
 * plays them one at a time on request. Each play method checks the shared soundEnabled switch,
 * stops every player through stopAll, marks the clip's slot in stateFlags as playing and starts
 * that clip's player. updateStates rebuilds stateFlags from the players' actual states, so after
 * it runs a slot reads 1 only while its player is STARTED. The constructor creates both the
 * players and the flag array, so it must finish before any other method is used.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiSoundBank {
    /**
     * Static, so one switch covers every instance; when false the play methods do nothing, while
     * stopAll and updateStates still act on the players.
     */
    static boolean soundEnabled = true;
    /**
     * Each player stays null if its load was never reached because an earlier load in the
     * constructor threw, which is why stopAll and updateStates test every player for null.
     */
    private Player touyunPlayer;
    private Player overPlayer;
    private Player logoPlayer;
    private Player movePlayer;
    private Player passPlayer;
    private Player touchPlayer;
    private Player bridgePlayer;
    private Player sepPlayer;
    private Player errorPlayer;
    /**
     * One slot per clip, 1 meaning playing: 0 touyun, 2 over, 3 logo, 4 move, 5 pass, 6 touch, 7
     * bridge, 8 sep, 9 error; slot 1 is tied to no player here and is only ever cleared.
     */
    byte[] stateFlags;

    public MidiSoundBank() {
        touyunPlayer = null;
        overPlayer = null;
        logoPlayer = null;
        movePlayer = null;
        passPlayer = null;
        touchPlayer = null;
        bridgePlayer = null;
        sepPlayer = null;
        errorPlayer = null;
        // All nine loads share one try block, so the first exception ends loading; for example, if
        // move.mid fails, the logo, pass and over players are ready while move and the five loaded
        // after it stay null.
        try {
            final MidiSoundBank midiSoundBank = this;
            midiSoundBank.logoPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/logo.mid"), "audio/midi");
            // realize followed by prefetch moves the player to PREFETCHED, acquiring its resources
            // now so that start in the play methods can begin playback with less delay.
            midiSoundBank.logoPlayer.realize();
            midiSoundBank.logoPlayer.prefetch();
            final VolumeControl volumeControl;
            // getControl returns null where volume control is not supported, hence the check; 100
            // is the top of the 0 to 100 level range. Only the logo, pass and over players get
            // this setting, and the rest keep their default level.
            if ((volumeControl = (VolumeControl)midiSoundBank.logoPlayer.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(100);
            }
            midiSoundBank.passPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/pass.mid"), "audio/midi");
            midiSoundBank.passPlayer.realize();
            midiSoundBank.passPlayer.prefetch();
            final VolumeControl volumeControl2;
            if ((volumeControl2 = (VolumeControl)midiSoundBank.passPlayer.getControl("VolumeControl")) != null) {
                volumeControl2.setLevel(100);
            }
            midiSoundBank.overPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/over.mid"), "audio/midi");
            midiSoundBank.overPlayer.realize();
            midiSoundBank.overPlayer.prefetch();
            final VolumeControl volumeControl3;
            if ((volumeControl3 = (VolumeControl)midiSoundBank.overPlayer.getControl("VolumeControl")) != null) {
                volumeControl3.setLevel(100);
            }
            midiSoundBank.movePlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/move.mid"), "audio/midi");
            midiSoundBank.movePlayer.realize();
            midiSoundBank.movePlayer.prefetch();
            midiSoundBank.touchPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/touchorgan.mid"), "audio/midi");
            midiSoundBank.touchPlayer.realize();
            midiSoundBank.touchPlayer.prefetch();
            midiSoundBank.bridgePlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/openbridge.mid"), "audio/midi");
            midiSoundBank.bridgePlayer.realize();
            midiSoundBank.bridgePlayer.prefetch();
            midiSoundBank.touyunPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/touyun1.mid"), "audio/midi");
            midiSoundBank.touyunPlayer.realize();
            midiSoundBank.touyunPlayer.prefetch();
            midiSoundBank.sepPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/sep.mid"), "audio/midi");
            midiSoundBank.sepPlayer.realize();
            midiSoundBank.sepPlayer.prefetch();
            midiSoundBank.errorPlayer = Manager.createPlayer(midiSoundBank.getClass().getResourceAsStream("/sounds/cuowu.mid"), "audio/midi");
            midiSoundBank.errorPlayer.realize();
            midiSoundBank.errorPlayer.prefetch();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Created after the try block, so the array exists even when loading failed and the play
        // and update methods can still index it.
        this.stateFlags = new byte[10];
        this.resetStates();
    }

    /**
     * Clears all ten slots to 0, the not-playing value.
     */
    private void resetStates() {
        for (int i = 0; i < 10; ++i) {
            this.stateFlags[i] = 0;
        }
    }

    /**
     * Because every slot is cleared first, the PREFETCHED branches only confirm 0; a slot becomes
     * 1 only when its player is STARTED, and a null player or any other state leaves 0. For
     * example, once the logo clip plays to its end its player returns to PREFETCHED, so slot 3
     * goes from 1 to 0 on the next call.
     */
    public final void updateStates() {
        this.resetStates();
        if (this.touyunPlayer != null && this.touyunPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[0] = 0;
        }
        else if (this.touyunPlayer != null && this.touyunPlayer.getState() == Player.STARTED) {
            this.stateFlags[0] = 1;
        }
        if (this.overPlayer != null && this.overPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[2] = 0;
        }
        else if (this.overPlayer != null && this.overPlayer.getState() == Player.STARTED) {
            this.stateFlags[2] = 1;
        }
        if (this.logoPlayer != null && this.logoPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[3] = 0;
        }
        else if (this.logoPlayer != null && this.logoPlayer.getState() == Player.STARTED) {
            this.stateFlags[3] = 1;
        }
        if (this.movePlayer != null && this.movePlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[4] = 0;
        }
        else if (this.movePlayer != null && this.movePlayer.getState() == Player.STARTED) {
            this.stateFlags[4] = 1;
        }
        if (this.passPlayer != null && this.passPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[5] = 0;
        }
        else if (this.passPlayer != null && this.passPlayer.getState() == Player.STARTED) {
            this.stateFlags[5] = 1;
        }
        if (this.touchPlayer != null && this.touchPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[6] = 0;
        }
        else if (this.touchPlayer != null && this.touchPlayer.getState() == Player.STARTED) {
            this.stateFlags[6] = 1;
        }
        if (this.bridgePlayer != null && this.bridgePlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[7] = 0;
        }
        else if (this.bridgePlayer != null && this.bridgePlayer.getState() == Player.STARTED) {
            this.stateFlags[7] = 1;
        }
        if (this.sepPlayer != null && this.sepPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[8] = 0;
        }
        else if (this.sepPlayer != null && this.sepPlayer.getState() == Player.STARTED) {
            this.stateFlags[8] = 1;
        }
        if (this.errorPlayer != null && this.errorPlayer.getState() == Player.PREFETCHED) {
            this.stateFlags[9] = 0;
        }
        else if (this.errorPlayer != null && this.errorPlayer.getState() == Player.STARTED) {
            this.stateFlags[9] = 1;
        }
    }

    /**
     * Plays the over clip and marks slot 2; an exception is printed and not passed to the caller.
     */
    public final void playOver() {
        if (MidiSoundBank.soundEnabled) {
            try {
                // Stopping every player first means at most one of these clips sounds at a time.
                this.stopAll();
                // The flag is set before start, so if start throws, or the player is null and the
                // NullPointerException is caught, the slot still reads 1 until updateStates runs.
                this.stateFlags[2] = 1;
                this.overPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the logo clip and slot 3.
     */
    public final void playLogo() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[3] = 1;
                this.logoPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the move clip and slot 4.
     */
    public final void playMove() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[4] = 1;
                this.movePlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the pass clip and slot 5.
     */
    public final void playPass() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[5] = 1;
                this.passPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the touch organ clip and slot 6.
     */
    public final void playTouch() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[6] = 1;
                this.touchPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the open bridge clip and slot 7.
     */
    public final void playBridge() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[7] = 1;
                this.bridgePlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the touyun clip and slot 0, the one slot below 2 that any
     * play method uses.
     */
    public final void playTouyun() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[0] = 1;
                this.touyunPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the sep clip and slot 8.
     */
    public final void playSep() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[8] = 1;
                this.sepPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same sequence as playOver, for the clip loaded from cuowu.mid and slot 9.
     */
    public final void playError() {
        if (MidiSoundBank.soundEnabled) {
            try {
                this.stopAll();
                this.stateFlags[9] = 1;
                this.errorPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops each loaded player inside its own try, so a failure on one does not leave the later
     * ones playing. stateFlags are not touched here; slots set by a play method stay 1 until
     * updateStates runs. stop pauses without rewinding, so a clip cut off here resumes from that
     * point when it is started again, while a clip that reached its end starts over.
     */
    public final void stopAll() {
        if (this.touyunPlayer != null) {
            try {
                // stop on a player that is not started has no effect, so calling it on every
                // player is harmless.
                this.touyunPlayer.stop();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (this.overPlayer != null) {
            try {
                this.overPlayer.stop();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        if (this.logoPlayer != null) {
            try {
                this.logoPlayer.stop();
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        if (this.movePlayer != null) {
            try {
                this.movePlayer.stop();
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
        if (this.passPlayer != null) {
            try {
                this.passPlayer.stop();
            }
            catch (Exception ex5) {
                ex5.printStackTrace();
            }
        }
        if (this.touchPlayer != null) {
            try {
                this.touchPlayer.stop();
            }
            catch (Exception ex6) {
                ex6.printStackTrace();
            }
        }
        if (this.bridgePlayer != null) {
            try {
                this.bridgePlayer.stop();
            }
            catch (Exception ex7) {
                ex7.printStackTrace();
            }
        }
        if (this.sepPlayer != null) {
            try {
                this.sepPlayer.stop();
            }
            catch (Exception ex8) {
                ex8.printStackTrace();
            }
        }
        if (this.errorPlayer != null) {
            try {
                this.errorPlayer.stop();
            }
            catch (Exception ex9) {
                ex9.printStackTrace();
            }
        }
    }
}
