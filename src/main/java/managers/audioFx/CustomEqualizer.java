/*
 * Keeps a BASS effect chain on one playback channel and stores the values that drive it per preset
 * in MusicService.localDataBase. The chain has ten parametric EQ bands, a reverb, a bass boost and
 * a compressor. initEqualizer rebuilds the chain from scratch: resetEqualizer removes the old
 * effects and creates the bands, then the stored band gains, band widths, reverb and bass boost
 * are applied through the setters below. The live handles sit in static fields shared by the
 * effect methods. Each effect setter and ensureOn bump an edit counter, which lets prepare build a
 * chain on a new channel off to the side and lets adopt swap it in and report whether settings
 * changed in between. Stored values are keyed by the active preset: factory presets take positions
 * 0 to 10, user presets stored through EqUserPresets come after them, and a frozen base copy is
 * used to detect and undo edits.
 */
package managers.audioFx;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;

import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.EqBandWidth;
import objects.EqUserPresets;

public class CustomEqualizer {

    private static final String TAG = CustomEqualizer.class.getName();
    /**
     * Infix placed between a preset key and the "_eq" or "_eff_eq" suffix, so the values a user
     * preset was saved with live apart from its live values, e.g. "<key>_base_eq3".
     */
    private static final String BASE = "_base";

    /**
     * Indexes into the four-slot array from getSavedEffects and the digit in each "_eff_eq<i>"
     * key; initEqualizer feeds slot 0 to setLowFreq, 1 to setHighFreq, 2 to setReverb and 3 to
     * setBassBoost.
     */
    public static final int LOW_FREQ = 0;
    public static final int HIGHT_FREQ = 1;
    public static final int REVERB = 2;
    public static final int BASS_BOOST = 3;

    // Equalizer band effect handles
    private static int fxBands[] = new int[10];
    /**
     * BASS handles of the live chain's reverb, bass boost and compressor, plus the channel they
     * are attached to; 0 means no effect or channel yet.
     */
    private static int fxReverb, fxBass, fxCompressor, fxChannel;

    /**
     * Bumps on every edit to the effect settings. {@link Handles} copies this
     * value when it is built, so {@link #adopt} can tell whether the settings
     * have moved since.
     */
    private static int edits;

    /**
     * Storage key prefix of the active preset; loadPresetIfNeeded recomputes it before each read
     * or write of stored values, so this starting value is replaced on first use.
     */
    private static String preset = "Default";

    /**
     * A handle to the EQ chain built on one stream channel.
     */
    public static final class Handles {
        /**
         * The very array that was in fxBands while prepare built the chain, so adopt installs this
         * same array object.
         */
        final int[] bands;
        final int reverb;
        final int bass;
        final int compressor;
        final int channel;
        /** Version of the effect settings this chain was built from. */
        int version;

        Handles(int[] bands, int reverb, int bass, int compressor, int channel) {
            this.bands = bands;
            this.reverb = reverb;
            this.bass = bass;
            this.compressor = compressor;
            this.channel = channel;
        }
    }

    /**
     * Builds a fresh EQ chain on the given channel and hands back a handle to
     * it, leaving the current chain untouched.
     */
    public static synchronized Handles prepare(Context context, int bassChannel) {
        // initEqualizer drives the global fx* fields, so build the chain against a
        // fresh copy and restore the current globals afterwards.
        int[] parkedBands = fxBands;
        // All five live fields are parked because initEqualizer, through resetEqualizer,
        // overwrites every one of them while it builds.
        int parkedReverb = fxReverb;
        int parkedBass = fxBass;
        int parkedCompressor = fxCompressor;
        int parkedChannel = fxChannel;
        try {
            // Zeroing the fields first means the removals inside resetEqualizer are issued against
            // channel 0 and handle 0 instead of the live chain, so the current chain keeps playing
            // with its effects attached.
            fxBands = new int[10];
            fxReverb = 0;
            fxBass = 0;
            fxCompressor = 0;
            fxChannel = 0;
            initEqualizer(context, bassChannel);
            Handles handles = new Handles(fxBands, fxReverb, fxBass, fxCompressor, bassChannel);
            // The version is read after the build, so the bumps the build itself makes to edits do
            // not count as a later change; any setter call between here and adopt will.
            handles.version = edits;
            return handles;
        } finally {
            // Runs even if the build throws, so the live chain's handles are back in the fields
            // when the method returns; the new chain's handles exist only in the returned Handles.
            fxBands = parkedBands;
            fxReverb = parkedReverb;
            fxBass = parkedBass;
            fxCompressor = parkedCompressor;
            fxChannel = parkedChannel;
        }
    }

    /**
     * Makes a chain built by {@link #prepare} the current one. Returns false
     * when the settings have moved since the chain was built.
     */
    public static synchronized boolean adopt(Handles handles) {
        // A null handle leaves the current chain in place and reports false.
        if (handles == null) return false;

        // The swap happens before the version check and regardless of its outcome, so after a
        // false return the new chain is live but carries settings from before the latest edit.
        fxBands = handles.bands;
        fxReverb = handles.reverb;
        fxBass = handles.bass;
        fxCompressor = handles.compressor;
        fxChannel = handles.channel;
        // Example: prepare records version 40, then a slider move calls updateFX and edits becomes
        // 41, so adopt returns false.
        return handles.version == edits;
    }

    /*------------------------------------------------------------------------
    * Initialize Equalizer with Saved/Default Values
    ------------------------------------------------------------------------*/
    public synchronized static void initEqualizer(Context context, int globalChannel) {
        Log.d(TAG, "initEqualizer");
        try {
            //RESET EQUALIZER VALUES
            resetEqualizer(globalChannel);
            if ( (Constants.proActivated || Constants.subscriptionActivated) && MusicService.localDataBase.getBoolean("enable_equalizer")) {
                Log.d(TAG, "initEqualizer - " + MusicService.localDataBase.getBoolean("enable_equalizer"));
            } else {
                Log.d(TAG, "initEqualizer - not allowed");
            }

            // GET DEFAULT/SAVED VALUES
            double [] savedBounds = getSavedBounds();
            //SET DEFAULT EQUALIZER VALUES
            for (int i = 0; i < savedBounds.length; i++) {
                // Each stored gain goes to the band with the same index; getSavedBounds returns
                // ten values, matching the ten handles resetEqualizer has just created.
                updateFX(savedBounds[i], i);
            }

            int [] effects = getSavedEffects();
            // Widths are set after the gains because setLowFreq and setHighFreq read each band's
            // current parameters and replace only the width; reverb and bass boost attach to
            // fxChannel, which resetEqualizer has just pointed at globalChannel.
            setLowFreq(effects[LOW_FREQ]);
            setHighFreq(effects[HIGHT_FREQ]);
            setReverb(effects[REVERB]);
            setBassBoost(effects[BASS_BOOST]);
            //SET DEFAULT FX COMPRESSOR
            fxCompressor = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_COMPRESSOR, 0);
        } catch (Exception e) {
            // Failures are only printed, so the chain can be left partly built with some handles
            // still 0.
            e.printStackTrace();
        }
    }

    /**
     * Re-calibrate the bass boost for the route the live audio is actually on,
     * without touching any of the other bands.
     *
     * If there is no live chain on this channel to retune, or retuning fails,
     * this rebuilds the whole chain against the current settings.
     */
    public synchronized static void ensureOn(Context context, int globalChannel) {
        // Retuning in place is tried only when globalChannel is a real channel (neither 0 nor -1)
        // and is the channel the live chain is on; otherwise control drops to the full rebuild at
        // the end.
        try {
            if (globalChannel != 0 && globalChannel != -1 && globalChannel == fxChannel) {
                // Band 0 and the bass boost must both have handles, and reading band 0's
                // parameters into a throwaway struct must succeed, which checks that the chain
                // still exists on the channel.
                if (fxBands[0] != 0 && fxBass != 0
                        && BASS.BASS_FXGetParameters(fxBands[0], new BASS.BASS_DX8_PARAMEQ())) {
                    // Counts as a settings change, so adopt will report a chain made by prepare
                    // before this call as stale.
                    edits++;
                    // A fresh struct is filled entirely from the resolved config, so nothing from
                    // the earlier bass boost setting carries over.
                    BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
                    // Only the bass boost depends on the output route; band gains and widths stay
                    // as they are.
                    boolean speakerRoute = isUsingPhoneSpeaker();
                    int savedEffects[] = getSavedEffects();
                    // Same inputs as setBassBoost: the stored bass boost slider value divided by
                    // 20 with integer division, and whether the selected position is 10, the Super
                    // Bass slot in getPresets.
                    AudioEngineConfig.BassBoostConfig bass = AudioEngineConfig.resolveBassBoostConfig(
                            speakerRoute,
                            savedEffects[BASS_BOOST] / 20,
                            MusicService.localDataBase.getInt("equalizer_preset") == 10);
                    p.fCenter = bass.centerHz;
                    p.fBandwidth = bass.bandwidth;
                    p.fGain = bass.gain;
                    // Success ends here; a failed set, like a failed check or an exception, falls
                    // through to rebuilding the whole chain from stored settings.
                    if (BASS.BASS_FXSetParameters(fxBass, p)) return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initEqualizer(context, globalChannel);
    }


    /*------------------------------------------------------------------------
    * Reset Equalizer to Default
    ------------------------------------------------------------------------*/
    public synchronized static void resetEqualizer(int globalChannel){
        Log.d(TAG, "resetEqualizer");
        try {
            // Remove effects
            BASS.BASS_ChannelRemoveFX(fxChannel, fxCompressor);
            // Removals use the old fxChannel, which is replaced only further down; reordering
            // would try to remove the old handles from the new channel.
            fxCompressor = 0;
            // Remove fx bands
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[0]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[1]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[2]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[3]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[4]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[5]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[6]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[7]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[8]);
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBands[9]);
            // Remove reverb
            BASS.BASS_ChannelRemoveFX(fxChannel, fxReverb);
            // Remove bass boost
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBass);
            // Zeroing these lets setReverb and setBassBoost start from no effect; their own
            // removal calls then receive handle 0.
            fxReverb = fxBass = 0;

            // Setting the fx band
            fxChannel = globalChannel;
            // A new array is made rather than refilling the old one, so a Handles object holding
            // the previous array keeps its values.
            fxBands = new int[10];
            int i = 0;
            // Ten ParamEQ effects, all at priority 0, one for each band index.
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 1;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 2;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 3;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 4;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 5;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 6;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 7;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 8;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            i = 9;
            fxBands[i] = BASS.BASS_ChannelSetFX(globalChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            // Setting parameters
            BASS.BASS_DX8_PARAMEQ p = null;

            // Setting the eq bands
            p = new BASS.BASS_DX8_PARAMEQ();
            // Each band takes its center frequency and width from the AudioEngineConfig tables by
            // band index; the real gains come later from updateFX.
            p.fGain = 0;
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[0];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[0];
            BASS.BASS_FXSetParameters(fxBands[0], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[1];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[1];
            BASS.BASS_FXSetParameters(fxBands[1], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[2];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[2];
            BASS.BASS_FXSetParameters(fxBands[2], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[3];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[3];
            BASS.BASS_FXSetParameters(fxBands[3], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[4];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[4];
            BASS.BASS_FXSetParameters(fxBands[4], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[5];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[5];
            BASS.BASS_FXSetParameters(fxBands[5], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[6];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[6];
            BASS.BASS_FXSetParameters(fxBands[6], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[7];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[7];
            BASS.BASS_FXSetParameters(fxBands[7], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[8];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[8];
            BASS.BASS_FXSetParameters(fxBands[8], p);

            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = AudioEngineConfig.EQ_BAND_CENTERS[9];
            p.fBandwidth = AudioEngineConfig.EQ_BANDWIDTHS[9];
            BASS.BASS_FXSetParameters(fxBands[9], p);

            // Setting Bass Boost
            p = new BASS.BASS_DX8_PARAMEQ();
            p.fCenter = 100f;
            p.fBandwidth = 12f;
            p.fGain = 6f;
            BASS.BASS_FXSetParameters(fxBass, p);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*------------------------------------------------------------------------
    * Set the gain of one band
    ------------------------------------------------------------------------*/
    public synchronized static void updateFX(double prog, int band){
        // Counted as an edit even if the BASS calls below fail.
        edits++;
        try{
            BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
            // Reading the current parameters first keeps the band's center and width, so only the
            // gain changes; band must be 0 to 9, or the array access throws and is caught below.
            BASS.BASS_FXGetParameters(fxBands[band], p);
            // prog is taken directly as the gain in dB; convertProgressToGain turns a 0 to 100
            // slider value into -15 to 15.
            p.fGain = (float)prog;
            BASS.BASS_FXSetParameters(fxBands[band], p);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /*------------------------------------------------------------------------
    * Bandwidth of the low bands (0 - 5)
    ------------------------------------------------------------------------*/
    public synchronized static void setLowFreq(int progress){
        edits++;
        // Bands 0 to 5 take their width from EqBandWidth.low with the band index and slider value;
        // each band has its own try, so one failure does not stop the rest.
        for(int i = 0; i < 6 ; i++){
            try {
                BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
                BASS.BASS_FXGetParameters(fxBands[i], p);
                p.fBandwidth = EqBandWidth.low(i, progress);
                BASS.BASS_FXSetParameters(fxBands[i], p);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*------------------------------------------------------------------------
    * Bandwidth of the high bands (6 - 9)
    ------------------------------------------------------------------------*/
    public synchronized static void setHighFreq(int progress){
        edits++;
        // Bands 6 to 9, the remaining four of the ten, use EqBandWidth.high in the same
        // read-modify-write way.
        for(int i = 6; i < 10 ; i++){
            try {
                BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
                BASS.BASS_FXGetParameters(fxBands[i], p);
                p.fBandwidth = EqBandWidth.high(i, progress);
                BASS.BASS_FXSetParameters(fxBands[i], p);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*------------------------------------------------------------------------
    * Reverb
    ------------------------------------------------------------------------*/
    public synchronized static void setReverb(int progress){
        // The reverb is recreated on each call rather than updated: the old effect is removed and
        // a new DX8 reverb is attached to fxChannel, so fxChannel must already have been set by
        // resetEqualizer.
        edits++;
        try {
            // Remove old reveb
            BASS.BASS_ChannelRemoveFX(fxChannel, fxReverb);
            // Setting the fx band
            fxReverb = BASS.BASS_ChannelSetFX(fxChannel, BASS.BASS_FX_DX8_REVERB, 0);
            // Setting parameters
            BASS.BASS_DX8_REVERB p = new BASS.BASS_DX8_REVERB();
            BASS.BASS_FXGetParameters(fxReverb, p);
            // The slider value goes in unchanged as the reverb mix; the default tables store -96
            // and -90 here.
            p.fReverbMix = progress;
            BASS.BASS_FXSetParameters(fxReverb, p);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*------------------------------------------------------------------------
    * Bass Boost
    ------------------------------------------------------------------------*/
    public synchronized static void setBassBoost(int progress){
        // The bass boost is removed and a new ParamEQ is attached on each call, so repeated calls
        // replace the boost instead of stacking one on another.
        edits++;
        try {
            // Remove old bass
            BASS.BASS_ChannelRemoveFX(fxChannel, fxBass);
            // Setting the fx band
            fxBass = BASS.BASS_ChannelSetFX(fxChannel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            // Setting parameters
            BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
            // The route picks the profile in AudioEngineConfig; integer division drops the
            // remainder of the slider value, so 40 and 59 both pass 2.
            boolean speakerRoute = isUsingPhoneSpeaker();
            // The 0-100 slider value gives 0-5 dB, so the boost profile's x3 tops out at the
            // ParamEQ's +15 dB.
            AudioEngineConfig.BassBoostConfig bass = AudioEngineConfig.resolveBassBoostConfig(
                    speakerRoute,
                    progress / 20,
                    MusicService.localDataBase.getInt("equalizer_preset") == 10);
            p.fCenter = bass.centerHz;
            p.fBandwidth = bass.bandwidth;
            p.fGain = bass.gain;
            BASS.BASS_FXSetParameters(fxBass, p);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports true unless the output device list contains wired headphones, a wired headset, a
     * Bluetooth A2DP or SCO device, or a USB headset; any one such device returns false.
     */
    private static boolean isUsingPhoneSpeaker() {
        try {
            // With no AudioManager, or on any exception while listing devices, the method falls
            // back to true, the speaker profile.
            if (MusicPlayingHelper.mAudioManager != null) {
                for (AudioDeviceInfo device : MusicPlayingHelper.mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    switch (device.getType()) {
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                            return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Passes the slider value straight to EqBandWidth.factor.
     */
    public static float convertProgressToFreq(int progress){
        return EqBandWidth.factor(progress);
    }

    /**
     * Saves one effect value under the current preset.
     * @param progress
     */
    public static void saveEffect(int progress, int id){
        // Resolves the current preset first so the key matches the selection, e.g. id 3 under Rock
        // writes "Rock_eff_eq3"; id is not range checked.
        loadPresetIfNeeded();
        try {
            MusicService.localDataBase.putInt(preset + "_eff_eq" + String.valueOf(id), progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns four values in the order LOW_FREQ, HIGHT_FREQ, REVERB, BASS_BOOST.
     */
    public static int [] getSavedEffects(){
        loadPresetIfNeeded();
        // If reading the defaults fails, this zero-filled array is kept, so every unsaved slot
        // becomes 0.
        float [] default_values = new float [4];
        try {
            // With the equalizer off, defaults come from position 0 and stored values are ignored,
            // giving 40, 50, -90, 50.
            default_values = getPresetDefaultEffects((MusicService.localDataBase.getBoolean("enable_equalizer")) ? MusicService.localDataBase.getInt("equalizer_preset") : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int [] savedBounds = new int[4];

        for (int i = 0; i< 4; i++) {
            if (!(MusicService.localDataBase.getBoolean("enable_equalizer"))) {
                savedBounds[i] = (int) default_values[i];
            } else {
                // A stored value wins slot by slot; an unsaved slot takes the selected preset's
                // default, which for a user preset position matches no case in
                // getPresetDefaultEffects and so is 25, 25, -96, 25.
                if (MusicService.localDataBase.hasIntKey(preset + "_eff_eq" + String.valueOf(i)))
                    savedBounds[i] = MusicService.localDataBase.getInt(preset + "_eff_eq" + String.valueOf(i));
                else
                    savedBounds[i] = (int) default_values[i];
            }
        }
        return savedBounds;
    }

    /**
     * Saves one band value under the current preset.
     * @param progress
     * @param id
     */
    public static void saveBound(double progress, int id){
        loadPresetIfNeeded();
        try {
            Log.d(TAG, "save " + preset + "_eq: " + preset + "_eq" + String.valueOf(id));

            Log.d(TAG, "" + (int) progress);
            // The gain is truncated toward zero when stored, e.g. 5.8 is kept as 5 and -4.5 as -4,
            // so saved gains come back as whole numbers.
            MusicService.localDataBase.putInt(preset + "_eq" + String.valueOf(id), (int) progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ten band gains for the active preset, built like getSavedEffects: position 0 defaults when
     * the equalizer is off, otherwise stored ints, with the selected preset's defaults filling the
     * gaps.
     */
    public static double [] getSavedBounds(){
        loadPresetIfNeeded();
        Log.d(TAG, "getSavedBounds: " + preset);
        float [] default_values = new float [10];
        try {
            // The defaults are indexed by position, not by the preset name, so the stored position
            // is read again here.
            default_values = getPresetDefaultSettings((MusicService.localDataBase.getBoolean("enable_equalizer")) ? MusicService.localDataBase.getInt("equalizer_preset") : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        double [] savedBounds = new double[10];
        try {
            for (int i = 0; i< 10; i++) {
                try {
                    Log.d(TAG, "try load " + preset + "_eq: " + preset + "_eq" + String.valueOf(i));
                    if (!(MusicService.localDataBase.getBoolean("enable_equalizer"))) {
                        savedBounds[i] = default_values[i];
                    } else {
                        // hasIntKey is checked first, so a missing band falls back to its default
                        // instead of whatever getInt returns for an absent key.
                        if (MusicService.localDataBase.hasIntKey(preset + "_eq" + String.valueOf(i))) {
                            Log.d(TAG, "load " + preset + "_eq: " + preset + "_eq" + String.valueOf(i));
                            savedBounds[i] = MusicService.localDataBase.getInt(preset + "_eq" + String.valueOf(i));
                        } else {
                            savedBounds[i] = (default_values[i]);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    // A failing read for one band falls back to that band's default without
                    // affecting the others.
                    savedBounds[i] = (default_values[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedBounds;
    }

    /**
     * Resets the current preset to its saved base or default values.
     */
    public static void resetEqualizerPreset(){
        try {
            loadPresetIfNeeded();
            // A position of 11 or more, past the factory list, marks a user preset below.
            int presetIndex = MusicService.localDataBase.getInt("equalizer_preset");
            boolean eqEnabled = MusicService.localDataBase.getBoolean("enable_equalizer");

            // A user preset: restore the values it was saved with, if there are any.
            if (eqEnabled && (presetIndex >= getPresets().size())) {
                // savedBase returns null when no base was written for this key; the default path
                // below then handles the reset.
                float[][] basePreset = savedBase(preset);
                if (basePreset != null) {
                    // The base is copied back over the live keys, so the stored values equal the
                    // saved ones again and presetChanged compares like with like.
                    for (int i = 0; i < basePreset[0].length; i++) {
                        MusicService.localDataBase.putInt(preset + "_eq" + i, (int) basePreset[0][i]);
                    }
                    for (int i = 0; i < basePreset[1].length; i++) {
                        MusicService.localDataBase.putInt(preset + "_eff_eq" + i, (int) basePreset[1][i]);
                    }
                    return;
                }
                // Otherwise fall through to the defaults
            }


            // Tables are picked by the selected position, or by 0 when the equalizer is off; a
            // user preset with no base gets all-zero bands and effects 25, 25, -96, 25.
            float [] default_values = new float [4];
            float [] default_settings = new float [10];
            try {
                default_values = getPresetDefaultEffects((MusicService.localDataBase.getBoolean("enable_equalizer")) ? MusicService.localDataBase.getInt("equalizer_preset") : 0);
                default_settings = getPresetDefaultSettings((MusicService.localDataBase.getBoolean("enable_equalizer")) ? MusicService.localDataBase.getInt("equalizer_preset") : 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i< default_values.length; i++) {
                MusicService.localDataBase.putDouble(preset + "_eff_eq" + String.valueOf(i), default_values[i]);
            }

            for (int i = 0; i< default_settings.length; i++) {
                MusicService.localDataBase.putDouble(preset + "_eq" + String.valueOf(i), default_settings[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*------------------------------------------------------------------------
    * Load saved/default EQ Values
    ------------------------------------------------------------------------*/

    private static void loadPresetIfNeeded(){
        // Check user Preferences
        if (!(MusicService.localDataBase.getBoolean("enable_equalizer"))) {
            Log.d(TAG, "Default Preset");
            // With the equalizer off, the first factory name, "Normal", becomes the key prefix, so
            // anything saved in that state is stored under Normal.
            preset = getPresets().get(0);
        } else {
            // Otherwise presetKey maps the stored position to a factory name or a user preset key,
            // falling back to "Normal" when nothing matches.
            preset = presetKey(MusicService.localDataBase.getInt("equalizer_preset"));
        }
        Log.d(TAG, "Preset: " + preset);
    }

    /*-------------------------------------------------------------------------
    * Load default equalizer values
    ------------------------------------------------------------------------*/
    private static float[] getPresetDefaultSettings(int preset_selection) {

        // Ten gains in dB for a factory position; any position outside 0 to 10, including user
        // presets, keeps this all-zero array.
        float[] default_values = new float[10];
        default_values[0] = (float) 0;
        default_values[1] = (float) 0;
        default_values[2] = (float) 0;
        default_values[3] = (float) 0;
        default_values[4] = (float) 0;
        default_values[5] = (float) 0;
        default_values[6] = (float) 0;
        default_values[7] = (float) 0;
        default_values[8] = (float) 0;
        default_values[9] = (float) 0;
        // get default values
        switch (preset_selection) {
            // Positions 0 and 3 keep every band flat; case 0 restates the zeros set above.
            case 0 :
                default_values[0] = (float) 0;
                default_values[1] = (float) 0;
                default_values[2] = (float) 0;
                default_values[3] = (float) 0;
                default_values[4] = (float) 0;
                default_values[5] = (float) 0;
                default_values[6] = (float) 0;
                default_values[7] = (float) 0;
                default_values[8] = (float) 0;
                default_values[9] = (float) 0;
                break;
            case 1 :
                default_values[0] = (float) 0;
                default_values[1] = (float) 0;
                default_values[2] = (float) 0;
                default_values[3] = (float) 0;
                default_values[4] = (float) 0;
                default_values[5] = (float) 0;
                default_values[6] = (float) -3;
                default_values[7] = (float) -3;
                default_values[8] = (float) -3;
                default_values[9] = (float) -4.5;
                break;
            case 2 :
                default_values[0] = (float) 5.8;
                default_values[1] = (float) 3.2;
                default_values[2] = (float) 2.1;
                default_values[3] = (float) 0;
                default_values[4] = (float) 0;
                default_values[5] = (float) -2.7;
                default_values[6] = (float) -2;
                default_values[7] = (float) -2.2;
                default_values[8] = (float) -0.6;
                default_values[9] = (float) 0.1;
                break;
            case 3 :
                default_values[0] = (float) 0;
                default_values[1] = (float) 0;
                default_values[2] = (float) 0;
                default_values[3] = (float) 0;
                default_values[4] = (float) 0;
                default_values[5] = (float) 0;
                default_values[6] = (float) 0;
                default_values[7] = (float) 0;
                default_values[8] = (float) 0;
                default_values[9] = (float) 0;
                break;
            case 4 : // Folk
                default_values[0] = (float) 5.5;
                default_values[1] = (float) 2.5;
                default_values[2] = (float) 0.9;
                default_values[3] = (float) -2.6;
                default_values[4] = (float) -5;
                default_values[5] = (float) -10.6;
                default_values[6] = (float) -12.4;
                default_values[7] = (float) -13.3;
                default_values[8] = (float) -10.6;
                default_values[9] = (float) -6.7;
                break;
            case 5 : // Heavy Metal
                default_values[0] = (float) 5.8;
                default_values[1] = (float) 5.8;
                default_values[2] = (float) 3;
                default_values[3] = (float) 0;
                default_values[4] = (float) -1.5;
                default_values[5] = (float) -1.5;
                default_values[6] = (float) 0;
                default_values[7] = (float) 1.5;
                default_values[8] = (float) 5.8;
                default_values[9] = (float) 5.8;
                break;
            case 6 : // Hip Hop
                default_values[0] = (float) 3;
                default_values[1] = (float) 3;
                default_values[2] = (float) 3;
                default_values[3] = (float) 0;
                default_values[4] = (float) -3;
                default_values[5] = (float) -3;
                default_values[6] = (float) 0;
                default_values[7] = (float) 0;
                default_values[8] = (float) 0;
                default_values[9] = (float) 0;
                break;
            case 7 : //Jazz
                default_values[0] = (float) -4.5;
                default_values[1] = (float) -3.8;
                default_values[2] = (float) 2.2;
                default_values[3] = (float) 2.2;
                default_values[4] = (float) 2.2;
                default_values[5] = (float) 2.2;
                default_values[6] = (float) 2.1;
                default_values[7] = (float) 1.5;
                default_values[8] = (float) 1.5;
                default_values[9] = (float) 1.5;
                break;
            case 8 : // Pop
                default_values[0] = (float) 1.5;
                default_values[1] = (float) 4.5;
                default_values[2] = (float) 5.8;
                default_values[3] = (float) 3;
                default_values[4] = (float) 1.5;
                default_values[5] = (float) 0;
                default_values[6] = (float) 0;
                default_values[7] = (float) 0;
                default_values[8] = (float) 1.5;
                default_values[9] = (float) 3;
                break;
            case 9 : // Rock
                default_values[0] = (float) 5.8;
                default_values[1] = (float) 3.2;
                default_values[2] = (float) 1.3;
                default_values[3] = (float) -3;
                default_values[4] = (float) -2.3;
                default_values[5] = (float) 2.2;
                default_values[6] = (float) 3.6;
                default_values[7] = (float) 5.8;
                default_values[8] = (float) 5.8;
                default_values[9] = (float) 5.8;
                break;
            // Same gains as position 6; the two differ only in getPresetDefaultEffects and in
            // setBassBoost, which checks for position 10.
            case 10: // Super Bass
                default_values[0] = (float) 3;
                default_values[1] = (float) 3;
                default_values[2] = (float) 3;
                default_values[3] = (float) 0;
                default_values[4] = (float) -3;
                default_values[5] = (float) -3;
                default_values[6] = (float) 0;
                default_values[7] = (float) 0;
                default_values[8] = (float) 0;
                default_values[9] = (float) 0;
                break;
        }

        return default_values;
    }

    /**
     * Four effect defaults in LOW_FREQ, HIGHT_FREQ, REVERB, BASS_BOOST order; positions 7, 8 and 9
     * and every position above 10 keep these starting values.
     */
    private static float [] getPresetDefaultEffects (int preset_selection) {
        float [] default_values = new float [4];
        default_values[0] = (float) 25;
        default_values[1] = (float) 25;
        // reverb
        default_values[2] = (float) -96;
        default_values[3] = (float) 25;

        switch (preset_selection) {
            case 0: // normal
            case 1: // classic
            case 2: // dance
            case 3: // flat
            case 4: // folk
            case 5: // heavy metal
            case 6: // hip hop
                default_values[0] = (float) 40;
                default_values[1] = (float) 50;
                // reverb
                default_values[2] = (float) -90;
                default_values[3] = (float) 50;
                break;
            // Super Bass pushes both widths and the bass boost slider to 100, which setBassBoost
            // divides to 100 / 20 = 5.
            case 10: // super bass
                default_values[0] = (float) 100;
                default_values[1] = (float) 100;
                // reverb
                default_values[2] = (float) -90;
                default_values[3] = (float) 100;

                break;
        }
        return default_values;
    }

    // User presets (saved by name). The factory presets keep their fixed
    // slots; user presets are appended after them by position. Names and
    // their storage keys live in EqUserPresets.
    public static List<EqUserPresets.Preset> userPresets() {
        try {
            // The list is parsed from one stored string; if reading or parsing fails, an empty
            // list is returned and callers see only factory presets.
            return EqUserPresets.read(MusicService.localDataBase.getString("eq_user_presets"));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Factory presets plus the user's saved ones. */
    public static int presetCount() {
        // With eleven factory presets and two saved ones this is 13, and positions 11 and 12
        // address the user presets.
        return getPresets().size() + userPresets().size();
    }

    /** The key under which an entry's values live. Factory presets keep their own. */
    public static String presetKey(int position) {
        // Positions 0 to 10 use the factory name itself as the key; any other position goes to
        // EqUserPresets.at, and an unmatched one falls back to "Normal".
        List<String> factory = getPresets();
        if (position >= 0 && position < factory.size()) {
            return factory.get(position);
        }
        EqUserPresets.Preset user = EqUserPresets.at(userPresets(), position);
        return user != null ? EqUserPresets.key(user.id) : factory.get(0);
    }

    /**
     * Same lookup as presetKey, but it returns the display name, so a user preset's label and its
     * storage key can differ.
     */
    public static String presetLabel(int position) {
        List<String> factory = getPresets();
        if (position >= 0 && position < factory.size()) {
            return factory.get(position);
        }
        EqUserPresets.Preset user = EqUserPresets.at(userPresets(), position);
        return user != null ? user.name : factory.get(0);
    }

    /** Saves the current values as a new user preset and returns its position, or -1 on failure. */
    public static synchronized int saveUserPreset(String name) {
        try {
            // The new preset copies the active preset's current values, read before the list is
            // touched.
            double[] bands = getSavedBounds();
            int[] effects = getSavedEffects();
            List<EqUserPresets.Preset> all = userPresets();
            EqUserPresets.Preset saved = EqUserPresets.save(all, name);
            // A null from EqUserPresets.save ends the call with -1 before any value is written.
            if (saved == null) return -1;
            String key = EqUserPresets.key(saved.id);
            // Gains are stored as truncated ints, e.g. a default of 5.8 is written as 5.
            for (int i = 0; i < bands.length; i++) {
                MusicService.localDataBase.putInt(key + "_eq" + i, (int) bands[i]);
            }
            for (int i = 0; i < effects.length; i++) {
                MusicService.localDataBase.putInt(key + "_eff_eq" + i, effects[i]);
            }
            // Freeze the base, or presetChanged() would mark a saved preset edited
            // forever.
            for (int i = 0; i < bands.length; i++) {
                MusicService.localDataBase.putInt(key + BASE + "_eq" + i, (int) bands[i]);
            }
            for (int i = 0; i < effects.length; i++) {
                MusicService.localDataBase.putInt(key + BASE + "_eff_eq" + i, effects[i]);
            }
            // The list is persisted last, so if a write above throws, -1 is returned and the new
            // preset is not listed even if some of its values were stored.
            MusicService.localDataBase.putString("eq_user_presets", EqUserPresets.write(all));
            // The position is looked up after saving, in the same combined numbering presetKey
            // uses.
            return EqUserPresets.indexOf(all, saved.id);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // ---- Detect when a loaded preset has been modified -----------------
    /**
     * The values a preset was saved with, or null when none were ever written.
     */
    private static float[][] savedBase(String preset){
        // Only the first band's base key is checked; when it exists, all ten band keys and four
        // effect keys are read, e.g. for key K from "K_base_eq0" through "K_base_eff_eq3".
        if (!MusicService.localDataBase.hasIntKey(preset + BASE + "_eq0")) return null;

        float[] bands = new float[10];
        float[] effects = new float[4];
        for (int i = 0; i < bands.length; i++){
            bands[i] = MusicService.localDataBase.getInt(preset + BASE + "_eq" + i);
        }
        for (int i = 0; i < effects.length; i++){
            effects[i] = MusicService.localDataBase.getInt(preset + BASE + "_eff_eq" + i);
        }
        return new float[][] { bands, effects };
    }
    // User presets hold saved values, so there is no fixed default to compare
    // against — a preset counts as modified only if the user changed it away from
    // the values it was saved with.
    public static boolean presetChanged(){
        try {
            // With the equalizer off, the preset counts as unchanged.
            if (!MusicService.localDataBase.getBoolean("enable_equalizer")) return false;

            int selected = MusicService.localDataBase.getInt("equalizer_preset");
            float[] defBands;
            float[] defEffects;
            // Negative positions are treated as user presets too; their key resolves through
            // presetKey, which falls back to "Normal" when EqUserPresets.at finds nothing.
            if (selected < 0 || selected >= getPresets().size()){ // a saved user preset
                float[][] base = savedBase(presetKey(selected));
                // A user preset with no base has nothing to compare against and is reported
                // unchanged.
                if (base == null) return false;
                defBands = base[0];
                defEffects = base[1];
            } else {
                // Factory positions compare against the same tables that getSavedBounds and
                // getSavedEffects fall back to, so an unsaved factory preset feeds the same
                // numbers to both sides.
                defBands = getPresetDefaultSettings(selected);
                defEffects = getPresetDefaultEffects(selected);
            }
            return EqUserPresets.differs(
                    getSavedBounds(), getSavedEffects(), defBands, defEffects);
        } catch (Exception e){ e.printStackTrace(); return false; }
    }

    /**
     * Removes the entry and rewrites the stored list, then lets EqUserPresets.indexAfterRemove
     * adjust the selected position against the removed one so the selection stays in step.
     */
    public static synchronized void deleteUserPreset(int position) {
        try {
            List<EqUserPresets.Preset> all = userPresets();
            EqUserPresets.Preset victim = EqUserPresets.at(all, position);
            // A position that matches no user preset changes nothing.
            if (victim == null) return;

            EqUserPresets.remove(all, victim.id);
            MusicService.localDataBase.putString("eq_user_presets", EqUserPresets.write(all));
            MusicService.localDataBase.putInt("equalizer_preset",
                    EqUserPresets.indexAfterRemove(
                            MusicService.localDataBase.getInt("equalizer_preset"), position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new list on each call; a name's index is the position stored as "equalizer_preset", and
     * each name also serves as that factory preset's storage key prefix.
     */
    public static List<String> getPresets(){
        List<String> presets = new ArrayList<>();

        presets.add("Normal");
        presets.add("Classic");
        presets.add("Dance");
        presets.add("Flat");
        presets.add("Folk");
        presets.add("Heavy Metal");
        presets.add("Hip Hop");
        presets.add("Jazz");
        presets.add("Pop");
        presets.add("Rock");
        presets.add("Super Bass");


        return presets;
    }

    /*-------------------------------------------------------------------------
    * Scaling factor [0 - 100] <-> gain value [-15 - 15]
    * ratio = 3/10
    ------------------------------------------------------------------------*/
    public static double convertProgressToGain(double progress){
        // Maps a slider value of 0 to -15, 50 to 0 and 100 to +15 in double arithmetic; values
        // outside 0 to 100 land past that range, since nothing clamps them.
        return progress * 3 / 10 - 15;
    }
}
