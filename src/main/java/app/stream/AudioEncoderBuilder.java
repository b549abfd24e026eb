/*
 * Builds an AAC encoder wrapped in a CodecHolder, checking the codec, its info, capabilities and
 * format in turn, and returns null if any step fails. On success it fits the requested sample rate
 * and channel count to what the encoder supports, writes the adjusted values back into config, and
 * sets them on the format.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

public class AudioEncoderBuilder {

    /**
     * Must be assigned before build; build changes sampleRate and channelCount in place, so
     * callers see the adjusted values.
     */
    public AacConfig config;

    /**
     * Once the codec is created, each later failure releases it before null is returned, so no
     * codec is left open.
     */
    public CodecHolder build() {
        CodecHolder encoder = null;
        if (config == null) {
            Log.e("AudioEncoderBuilder", "Build failed: audio config is null");
            return null;
        }

        try {
            MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            if (codec == null) {
                Log.e("AudioEncoder", "AudioEncoder18: failed to create aac encoder");
            } else {
                MediaCodecInfo info = codec.getCodecInfo();
                if (info == null) {
                    Log.e("AudioEncoder", "AudioEncoder18: failed to get aac codec info");
                    codec.release();
                } else {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("audio/mp4a-latm");
                    if (capabilities == null) {
                        Log.e("AudioEncoder", "AudioEncoder18: failed to get aac codec capabilities");
                        codec.release();
                    } else {
                        // The 44100 Hz mono values are only placeholders, since both keys are
                        // replaced from config below.
                        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
                        if (format == null) {
                            Log.e("AudioEncoder", "AudioEncoder18: failed to create audio format");
                            codec.release();
                        } else {
                            encoder = new CodecHolder(codec, format, capabilities);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e("AudioEncoder", Log.getStackTraceString(e));
        }

        if (encoder != null) {
            int[] supported_sample_rates = encoder.capabilities.getAudioCapabilities().getSupportedSampleRates();
            // With no discrete rate list, the requested rate is used as it is.
            if (supported_sample_rates != null) {
                boolean supported = false;
                for (int rate : supported_sample_rates) {
                    if (rate == config.sampleRate) {
                        supported = true;
                        break;
                    }
                }
                // Fall back to the first rate the encoder supports
                if (!supported) {
                    // For example, a requested 48000 with a supported list of 8000, 16000 and
                    // 22050 becomes 8000, the first entry.
                    config.sampleRate = supported_sample_rates[0];
                }
            }
            encoder.format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.sampleRate);

            int maxInputCount = encoder.capabilities.getAudioCapabilities().getMaxInputChannelCount();
            // A value requested above the encoder's limit is lowered to it, so asking for 2
            // channels with a maximum of 1 yields 1.
            if (maxInputCount < config.channelCount) {
                config.channelCount = maxInputCount;
            }
            encoder.format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.channelCount);

            encoder.format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The bit rate is not checked against the capabilities and goes into the format as
            // given.
            encoder.format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        }

        return encoder;
    }

}
