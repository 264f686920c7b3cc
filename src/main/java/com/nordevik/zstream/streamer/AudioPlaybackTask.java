/*
 * Plays one frame of 32-bit float stereo PCM and, while any output is encoding, passes it on to
 * the owner's audio encoder as 16-bit PCM. It works entirely through the owner view's
 * package-private fields: the shared AudioTrack, the volume callback, the encoder and muxers, and
 * the encoding status values. On each run it first plays a volume-adjusted copy. It then moves the
 * audio encoder's state toward mEncodeStatus. Last, it converts the untouched frame for the
 * encoder.
 */
package com.nordevik.zstream.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import com.serenegiant.usb.encoder.biz.AudioEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a float PCM audio frame and, while encoding, feeds it to the audio encoder as 16-bit PCM.
 */
class AudioPlaybackTask implements Runnable{
    final GLVideoViewMulti owner;

    final int length;
    final ByteBuffer audioFrameBuffer;
    final long pts;
    
    AudioPlaybackTask(GLVideoViewMulti owner,int length,ByteBuffer buff,long pts){
        this.owner = owner;
        this.length = length;
        this.audioFrameBuffer = buff;
        this.pts = pts;
    }
    
    @Override
    public void run(){
        // The copy lets the volume callback scale only what is played. The encoder later reads the
        // original frame, unscaled. array() requires the frame buffer to be heap-backed, not
        // direct.
        ByteBuffer audioBuffer = ByteBuffer.allocate(length);
        System.arraycopy(audioFrameBuffer.array(),0,audioBuffer.array(),0,length);
        owner.mVolumeControlFunc.volumeControl(audioBuffer, length);
                       
        if (owner.mAudioTrack == null) {
            // The track is created lazily on the first frame at 48 kHz stereo float, with ten
            // times the minimum buffer. The owner keeps it, so later runs reuse it.
            int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
            owner.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT, minBufferSize * 10, AudioTrack.MODE_STREAM);
            owner.mAudioTrack.play();
        }

        // A non-blocking write does not wait, so bytes that don't fit in the track's buffer are
        // not written.
        owner.mAudioTrack.write(audioBuffer,length, AudioTrack.WRITE_NON_BLOCKING);
                           
        if (owner.mEncodeStatus > 0) {
            // Status 0 creates and starts the encoder, then sets 1. Status 1 leaves it running.
            // Any other value throws, including the resumed value 2.
            switch (owner.mAudioEncodingStatus) {
                case 0:
                    Log.d(GLVideoViewMulti.TAG, "START audio recording");
                    AudioEncoder.AudioEncoderConfig audioEncoderConfig = new AudioEncoder.AudioEncoderConfig(new MediaFormat(), owner.sVideoAudioMuxer, owner.mRtmpManager.getRtmpMuxer(), owner.mSspDataPusher);
                    owner.sAudioEncoder.startEncoding(audioEncoderConfig);
                    owner.mAudioEncodingStatus = 1;
                    break;
                case 1:
                    break;
                default:
                    throw new RuntimeException("unknown status " + owner.mAudioEncodingStatus);
            }

        } else {
            switch (owner.mAudioEncodingStatus) {
                case 1:
                case 2:
                    Log.d(GLVideoViewMulti.TAG, "STOP audio recording");
                    owner.sAudioEncoder.stopEncoding();
                    owner.mAudioEncodingStatus = 0;
                    break;
                case 0:
                    break;
                default:
                    throw new RuntimeException("unknown status " + owner.mAudioEncodingStatus);
            }
        }
        
        if (owner.mEncodeStatus > 0) {
            // convert float PCM samples to 16-bit little-endian PCM
            audioFrameBuffer.rewind();
            audioFrameBuffer.order(ByteOrder.LITTLE_ENDIAN);
            final byte pcmShortData [] = new byte[length / 2];
            // Each 4-byte float becomes one little-endian short. For example, length 3840 gives
            // 960 samples and 1920 output bytes. A value of 0.5 becomes 16383, stored as 0xFF then
            // 0x3F. getFloat takes an absolute index, so the byte order set above is what matters,
            // not the position.
            for (int i = 0; i < length / 4; i++) {
                float value = audioFrameBuffer.getFloat(i * 4);
                short ss = (short) (value * Short.MAX_VALUE);
                pcmShortData[2 * i] = (byte) (ss & 0xFF);
                pcmShortData[2 * i + 1] = (byte) ((ss & 0xFF00) >> 8);

            }
            owner.sAudioEncoder.audioFrameAvailable(pcmShortData, length, pts);
           
        }
    }
}
