/*
 * Decodes an audio track into per-pixel amplitude values for a waveform pane, off the FX thread.
 * startService stores the track, job and flags in fields and calls restart(). createTask copies
 * them, and the task either transcodes the track to a temporary WAV with ffmpeg and reads its
 * 16-bit samples, or reuses the cached sample array. The samples are averaged into one value per
 * pane pixel. On success the task writes the samples and the waveform back under the service lock.
 * done() then hands the waveform to the pane when a repaint was asked for.
 */
package mp3tag.waveform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.utils.FileUtils;
import mp3tag.utils.exception.FileCreationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background JavaFX service that turns a track into a per-pixel waveform for the pane. The task
 * reports true on success and false when any step threw; done() paints only a successful run.
 */
public class WaveFormService extends Service<Boolean> {

    private final static Logger LOGGER = LogManager.getLogger(WaveFormService.class);
    /**
     * Each decoded sample is multiplied by this after being divided by Short.MAX_VALUE, so drawn
     * peaks are 20% taller.
     */
    private static final double WAVEFORM_HEIGHT_COEFFICIENT = 1.2;
    private final WaveFormPane waveFormPane;

    /**
     * Last successful per-pixel result; repaintForm and getResultingWaveform read it, and a task
     * writes it only if it was not cancelled.
     */
    private float[] resultingWaveform;
    /**
     * Decoded sample cache shared between runs; a WAVEFORM job rescales it instead of calling
     * ffmpeg again.
     */
    private int[] wavAmplitudes;
    private Mp3TableFile mp3TableFile;
    private boolean useExistingForm;
    private WaveFormJob waveFormJob;
    private boolean repaint;

    public WaveFormService(final WaveFormPane waveFormPane) {
        this.waveFormPane = waveFormPane;
        // The succeeded handler runs on the FX thread, so done() may touch the pane directly.
        setOnSucceeded(event -> done());
        setOnFailed(event -> LOGGER.error("service failed"));
    }


    public void startService(final Mp3TableFile mp3TableFile, final boolean repaint, final boolean useExistingForm) {
        startService(mp3TableFile, WaveFormJob.AMPLITUDES_AND_WAVEFORM, repaint, useExistingForm);

    }

    /**
     * State for the next task run is stored in fields before restart(), and the task takes it when
     * it is created. The WAVEFORM job keeps the cached amplitudes and only rescales them, while
     * every other job clears them so they are decoded again.
     */
    public synchronized void startService(final Mp3TableFile mp3TableFile, final WaveFormJob waveFormJob, final boolean repaint, final boolean useExistingForm) {
        this.waveFormJob = waveFormJob;
        this.mp3TableFile = mp3TableFile;
        this.useExistingForm = useExistingForm;
        // Any other job starts the task with a null cache, which makes processFromNoWavFile decode
        // the track again.
        if (waveFormJob != WaveFormJob.WAVEFORM) wavAmplitudes = null;
        if (repaint) waveFormPane.clear();
        this.repaint = repaint;
        // restart() cancels a task that is still running before it starts a new one with the
        // fields set above.
        restart();
    }

    /**
     * Runs on the FX thread after the task ends; a run that failed paints nothing, and with repaint
     * false the result is only kept for getResultingWaveform().
     */
    public void done() {
        // getValue() is the task's Boolean; false means a step threw or the task was cancelled
        // before storing its result.
        if (repaint && getValue()) {
            repaintForm();
        }
    }

    public void repaintForm() {
        waveFormPane.setWaveData(resultingWaveform);
        waveFormPane.paintWaveForm();
    }

    public int[] getWavAmplitudes() {
        return wavAmplitudes;
    }

    public float[] getResultingWaveform() {
        return resultingWaveform;
    }

    public void setResultingWaveform(final float[] resultingWaveform) {
        this.resultingWaveform = resultingWaveform;
    }

    @Override
    protected Task<Boolean> createTask() {
        // The task works on the track, job and amplitudes it was created with, and hands its
        // results to the service only while it is not cancelled, so a run that startService
        // replaced writes nothing into the next one.
        final Mp3TableFile mp3TableFile = this.mp3TableFile;
        final boolean useExistingForm = this.useExistingForm;
        final WaveFormJob waveFormJob = this.waveFormJob;
        return new Task<>() {
            // Snapshot of the cache; for a WAVEFORM job with no earlier decode it is null,
            // processAmplitudes throws inside the try, and the task returns false.
            private int[] wavAmplitudes = WaveFormService.this.wavAmplitudes;
            private float[] resultingWaveform;

            @Override
            protected Boolean call() {
                try {
                    if (waveFormJob == WaveFormJob.AMPLITUDES_AND_WAVEFORM) {
                        resultingWaveform = processFromNoWavFile();
                    } else if (waveFormJob == WaveFormJob.WAVEFORM) {
                        resultingWaveform = processAmplitudes(wavAmplitudes);
                    }
                } catch (final Exception ex) {
                    // Every exception in the job, including an uncaught one from
                    // processAmplitudes, ends here and makes the task return false.
                    LOGGER.info("Cannot create wavfrom - ffmpeg not exist?!?", ex);
                    return false;
                }
                // This uses the same lock as startService, so the cancellation check and the two
                // writes cannot interleave with a new restart.
                synchronized (WaveFormService.this) {
                    if (isCancelled()) return false;
                    WaveFormService.this.wavAmplitudes = wavAmplitudes;
                    WaveFormService.this.resultingWaveform = resultingWaveform;
                }
                return true;
            }


            private float[] processFromNoWavFile() throws IOException {
                float[] amplitudes = new float[0];

                // The stored form is reused only when it is non-empty and its first value is a
                // number; a form full of NaN from an earlier run with no samples counts as absent.
                if (!useExistingForm || mp3TableFile.getWaveForm() == null || mp3TableFile.getWaveForm().length == 0 || Float.isNaN(mp3TableFile.getWaveForm()[0])) {
                    final var temporaryFileHandler = new TemporaryFileHandler(mp3TableFile.getFile());
                    final var wavFile = transcodeToWav(temporaryFileHandler.getTemporaryFile());

                    // Decoding is skipped when the task already holds amplitudes; the WAV is
                    // deleted only on the decoding path.
                    if (wavAmplitudes == null) {
                        wavAmplitudes = getWavAmplitudes(wavFile);
                        if (wavFile != null) Files.deleteIfExists(wavFile);
                    }
                    amplitudes = processAmplitudes(wavAmplitudes);
                    // With useExistingForm the new form is stored on the track, and the stored
                    // form is what gets returned below.
                    if (useExistingForm) {
                        mp3TableFile.setWaveForm(amplitudes);
                    }

                }
                if (useExistingForm)
                    return mp3TableFile.getWaveForm();
                else return amplitudes;
            }

            private Path transcodeToWav(final Path temporaryFile) {
                try {
                    var mp3TagsForTracksTempDirectory = FileUtils.createMp3TagsForTracksFilesDirectory();

                    Pair<Path, Boolean> ffmpegExist = FileUtils.ffmpegExist(mp3TagsForTracksTempDirectory);
                    // The pair holds the ffmpeg path and whether it was found; without it there is
                    // no WAV, and the caller gets an empty sample array.
                    if (!ffmpegExist.getValue()) return null;
                    final var cmdvector = new Vector<String>();
                    cmdvector.add(ffmpegExist.getKey().toAbsolutePath().toString());
                    cmdvector.add("-i");
                    cmdvector.add(temporaryFile.toAbsolutePath().toString());
                    // The output path is the temporary file's name plus ".wav" in the same folder,
                    // e.g. track.mp3 becomes track.mp3.wav; the same path is rebuilt for the log
                    // and the return value.
                    cmdvector.add(temporaryFile.resolveSibling(temporaryFile.getFileName() + ".wav").toString());
                    final String[] cmdarray = new String[cmdvector.size()];
                    cmdvector.toArray(cmdarray);

                    ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
                    final var ffmpegConvertProcess = processBuilder.start();

                    if (LOGGER.isDebugEnabled()) {
                        BufferedReader stdInput = new BufferedReader(new InputStreamReader(ffmpegConvertProcess.getInputStream(), StandardCharsets.ISO_8859_1));
                        BufferedReader stdError = new BufferedReader(new InputStreamReader(ffmpegConvertProcess.getErrorStream(), StandardCharsets.UTF_8));
                        String updateOutput;
                        // ready() is checked once, so only output already buffered at this moment
                        // is logged; otherwise nothing is read.
                        if (stdInput.ready()) {
                            while ((updateOutput = stdInput.readLine()) != null) {
                                LOGGER.debug(updateOutput);
                            }
                        }
                        if (stdError.ready()) {
                            while ((updateOutput = stdError.readLine()) != null) {
                                LOGGER.debug("ffmpeg convert " + updateOutput);
                            }
                        }
                    }
                    // A conversion that runs longer than 30 seconds is destroyed, and null is
                    // returned as if ffmpeg were missing.
                    if (!ffmpegConvertProcess.waitFor(30, TimeUnit.SECONDS)) {
                        // timeout - kill the process.
                        ffmpegConvertProcess.destroy();
                        LOGGER.warn("Cannot convert file to wav " + temporaryFile.toAbsolutePath() + " - Kill the process");
                        return null;
                    }
                    LOGGER.info("Successful convert file " + temporaryFile.toAbsolutePath() + " to wav " + temporaryFile.resolveSibling(temporaryFile.getFileName() + ".wav").getFileName());
                } catch (FileCreationException | InterruptedException | IOException e) {
                    LOGGER.error(() -> "Error when converting mp3 to wav", e);
                    return null;
                }
                return temporaryFile.resolveSibling(temporaryFile.getFileName() + ".wav");
            }

            /**
             * Returns an array of integers with the amplitudes of all samples of a wavfile
             *
             * @param file the path to the wave file
             * @return An integer array with all the sample amplitudes. Please note that stereo files have two lines to every sample!
             */
            private int[] getWavAmplitudes(final Path file) {
                // A null path yields an empty array, and processAmplitudes turns that into NaN
                // values.
                if (file == null) return new int[0];
                try {
                    try (var stream = AudioSystem.getAudioInputStream(file.toFile())) {
                        AudioFormat baseFormat = stream.getFormat();
                        // The target is signed 16-bit little-endian PCM with the source rate and
                        // channel count, two bytes per channel in each frame.
                        var decodedFormat = new AudioFormat(
                                AudioFormat.Encoding.PCM_SIGNED,
                                baseFormat.getSampleRate(),
                                16,
                                baseFormat.getChannels(),
                                baseFormat.getChannels() * 2,
                                baseFormat.getSampleRate(),
                                false);
                        // The buffer is sized from available() on the source stream, not from the
                        // decoded length, so the decoded bytes read are at most that count.
                        int available = stream.available();
                        int[] result = new int[available];
                        try (AudioInputStream pcmDecodedInput = AudioSystem.getAudioInputStream(decodedFormat, stream)) {
                            byte[] audioBuffer = new byte[available];
                            // readNBytes stops at the end of the decoded stream, so any bytes it
                            // does not fill stay zero.
                            pcmDecodedInput.readNBytes(audioBuffer, 0, available); // read the entire stream
                            // Each pass reads one 16-bit sample from two bytes; the bound
                            // available - 1 keeps i + 1 inside the buffer. Only even indices of
                            // result are written, so odd indices stay 0.
                            for (int i = 0; i < available - 1; i += 2) {
                                // Low byte first: bytes 0x34 then 0x12 give 0x1234 = 4660, shifted
                                // to 305397760, divided by 32767 to 9320, scaled by 1.2 to 11184.
                                result[i] = ((audioBuffer[i + 1] << 8) | (audioBuffer[i] & 0xff)) << 16;
                                result[i] /= Short.MAX_VALUE;
                                result[i] = (int) (result[i] * WAVEFORM_HEIGHT_COEFFICIENT);
                            }
                            stream.close();
                        }

                        return result;
                    }
                } catch (Exception ex) {
                    LOGGER.error("Cannot calculate wav form", ex);
                    // On any failure a single zero sample is returned; with a pane wider than one
                    // pixel every value in the waveform then becomes NaN.
                    return new int[1];
                }
            }

            private float[] processAmplitudes(final int[] sourcePcmData) {
                final int width = waveFormPane.width;
                final var waveData = new float[width];

                // Integer division drops the tail: 1000 samples across 300 pixels gives 3 per
                // pixel, covering samples 0 to 899. With fewer samples than pixels this is 0, and
                // each value below is 0/0, which is NaN.
                final int samplesPerPixel = sourcePcmData.length / width;

                float nValue;
                for (int w = 0; w < width; w++) {
                    nValue = 0;
                    for (int s = 0; s < samplesPerPixel; s++) {
                        // Magnitudes are divided by 65536 before averaging, e.g. 11184 adds about
                        // 0.171.
                        nValue += Math.abs(sourcePcmData[(w * samplesPerPixel) + s]) / 65536f;
                    }
                    nValue /= samplesPerPixel;
                    waveData[w] = nValue;
                }
                return waveData;
            }
        };
    }

    /**
     * AMPLITUDES_AND_WAVEFORM decodes the track, or reuses the stored form; WAVEFORM only rescales
     * the cached samples to the pane's current width.
     */
    public enum WaveFormJob {
        AMPLITUDES_AND_WAVEFORM,
        WAVEFORM
    }
}
