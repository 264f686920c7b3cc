/*
 * Plays one or two network camera streams in a GLSurfaceView and feeds the drawn picture to
 * recording and RTMP encoders. Streamer callbacks copy each compressed video frame from a shared
 * direct buffer into a MediaCodec decoder. The decoder renders into a SurfaceTexture whose frame
 * callback requests a draw. Audio callbacks convert float PCM to 16-bit, then play and encode it
 * on a HandlerThread. On the GL thread, onDrawFrame draws the main stream into an offscreen cache
 * texture, with the side stream beside it when two are open. It then shows that texture
 * letterboxed on screen and hands the same texture to the video encoder. mEncodeStatus is a
 * bitmask of active outputs, and the separate video and audio status fields follow it frame by
 * frame. onSurfaceCreated must build the textures and decoder surfaces before a decoder can exist.
 */
package com.nordevik.zstream.streamer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.streamer.gles.GlUtil;
import com.otaliastudios.cameraview.glutils.AssistDrawer2D;
import com.otaliastudios.cameraview.glutils.es2.GLHelper;
import com.otaliastudios.cameraview.preview.HistView;
import com.otaliastudios.cameraview.preview.StatisticsManager;
import com.otaliastudios.cameraview.preview.beautyface.RenderManager;
import com.otaliastudios.cameraview.preview.beautyface.ResourceHelper;
import com.serenegiant.usb.encoder.biz.AudioEncoder;
import com.serenegiant.usb.encoder.biz.RtmpDataPusher;
import com.serenegiant.usb.encoder.biz.SspDataPusher;
import com.serenegiant.usb.encoder.biz.TextureMediaEncoder;
import com.serenegiant.usb.widget.RtmpPusherManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoViewMulti extends GLSurfaceView implements GLSurfaceView.Renderer,SurfaceTexture.OnFrameAvailableListener,RtmpDataPusher.RtmpDataForwarder,SspDataPusher.SspDataForwarder, HistView.StatVideoView {

    public static final String TAG = "GLVideoViewMulti";

    /**
     * Bits of mEncodeStatus. They are OR'd together, so recording plus RTMP gives 3. A value of
     * zero means no output needs encoding.
     */
    private static final int RECODING_STATUS = 1;
    private static final int RTMP_STATUS = 2;
    private static final int SSP_STATUS = 4;


    private static final int ENCODING_OFF = 0;       // 编码器状态: 没有开始编码
    private static final int ENCODING_ON = 1;        // 编码器状态: 正在录制
    private static final int ENCODING_RESUMED = 2;   // 编码器状态: 编码器已经恢复,但是还没有新的帧数据
    private static final int STAT_ON = 1;
    private static final int STAT_OFF = 0;
    private static final int STAT_RESUMED = 2;
    public static final int STAT_WIDTH = 1024;

    /**
     * Full-screen quad in clip space. Each corner lines up with the same corner of the texture
     * coordinates below, so the picture is neither flipped nor cropped.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,   // 0 bottom left
            1.0f, -1.0f,   // 1 bottom right
            -1.0f, 1.0f,   // 2 top left
            1.0f, 1.0f,   // 3 top right
    };

    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,     // 0 bottom left
            1.0f, 0.0f,     // 1 bottom right
            0.0f, 1.0f,     // 2 top left
            1.0f, 1.0f      // 3 top right
    };

    /**
     * mSTMatrix holds the main SurfaceTexture's transform and is refreshed on every drawn frame.
     * mOutMatrix is rebuilt from identity before each stream is drawn into the cache.
     */
    private float[] mSTMatrix = new float[16];
    private float[] mOutMatrix = new float[16];

    /**
     * The main and side drawers draw the decoder textures into the cache texture. The putout
     * drawer draws the cache texture to the screen.
     */
    private AssistDrawer2D mMainDrawer;
    private AssistDrawer2D mSideDrawer;
    private AssistDrawer2D mPutoutDrawer;

    /**
     * The two SurfaceTexture ids come from the drawers' initTex. mCacheTextureID is the color
     * attachment of mCacheFrameBufferID. mBeautyTextureID is created at the same size and feeds
     * statistics when mProcessedByBeauty is set.
     */
    private int mMainSurfaceTextureID;private int mBeautyTextureID;private int mCacheTextureID;
    private int mSideSurfaceTextureID;private int mCacheFrameBufferID;

    private SurfaceTexture mSurfaceTexture;
    private SurfaceHolder mSurfaceHolder;

    private Surface mDecoderSurface;
    private MediaCodec mMediaCodec;
    private static final String MIME_TYPE = "video/avc";
    private static final String MIME_TYPE_HEVC= "video/hevc";

    /**
     * Codec codes that the streamer reports in onVideoSizeAvailable. 96 selects the AVC decoder
     * and 265 the HEVC decoder. Any other code leaves the decoder uncreated.
     */
    private static final int MIME_TYPE_CODE = 96;
    private static final int MIME_TYPE_HEVC_CODE = 265;

    private SurfaceTexture mSideSurfaceTexture;
    private Surface mSideDecoderSurface;
    private MediaCodec mSideMediaCodec;

    private int mMirror;

    private boolean mLutOn;
    private String mLutPath;
    private float mLutPer;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * These arrays are static, so every instance shares them. Each frame listener copies a frame
     * into them before queuing it to its decoder.
     */
    private static byte mH264Bytes[];
    private static byte mAudioBytes[];

    private static byte mSideH264Bytes[];
    private static byte mSideAudioBytes[];

    private int mMainCodeType;
    private int mSideCodeType;

    /**
     * A frame of size bytes is copied into mH264Bytes, which is 3 MiB, the same as this buffer.
     */
    private static ByteBuffer mH264ByteBuffer = ByteBuffer.allocateDirect(1024 * 1024 * 3);
    private static ByteBuffer mAudioByteBuffer = ByteBuffer.allocateDirect(15 * 1024);

    private static ByteBuffer mSideH264ByteBuffer = ByteBuffer.allocateDirect(1024 * 1024 * 3);
    private static ByteBuffer mSideAudioByteBuffer = ByteBuffer.allocateDirect(15 * 1024);

    private static int mCount = 0;

    /**
     * One packet at a time is copied here in forwardData, so a packet must not exceed 1 MiB or put
     * throws.
     */
    private static ByteBuffer mRtmpByteBuffer = ByteBuffer.allocateDirect(1024 * 1024);

    RtmpPusherManager mRtmpManager = new RtmpPusherManager(this);

    /**
     * Both handlers post to the same thread, so main and side audio tasks run one at a time in
     * posting order. mAudioTrack is only created and written from that thread.
     */
    HandlerThread mAudioThread;
    Handler mMainAudioHandler;

    Handler mSideAudioHandler;
    SspDataPusher mSspDataPusher = new SspDataPusher(this);

    AudioTrack mAudioTrack;

    private float mFps = 30;
    private int mVideoEncodingBitRate = 5000000;

    // 1: decoded H.264/HEVC stream, 2: raw stream (soft decoding, unsupported)
    int mStreamType;
    int mStreamSideType;
    private boolean mWithAudio;

    private int mStreamHeight;
    private int mStreamWidth;

    private int mSideStreamHeight;
    private int mSideStreamWidth;


    private float mSideStreamFps = 30;
    private int mSideVideoEncodingBitRate = 5000000;
    /**
     * Set by addSideUrl. It switches drawToTextureCache to the side-by-side layout and makes
     * stopLiveView stop the side stream.
     */
    private boolean mIsMulti  = false;

    /**
     * Set by startRtmp. A non-zero rotation makes recordingEncodeSwitch swap the encoder's width
     * and height.
     */
    private boolean mIsRotation = false;
    private int mRotation = 0;

    private Streamer mStreamer;

    private Streamer.OnAudioFrameAvailableListener mMainAudioFrameListenerList;
    private Streamer.OnAudioFrameAvailableListener mSideAudioFrameListenerList;

    private Streamer.OnH264FrameAvailableListener mMainH264FrameListenerList;
    private Streamer.OnH264FrameAvailableListener mSideH264FrameListenerList;

    private Streamer.OnVideoSizeAvailableListener mMainVideoSizeListener;
    private Streamer.OnVideoSizeAvailableListener mSideVideoSizeListener;

    /**
     * Set when a decoder first produces output and its size has been read. Cleared in
     * onSurfaceCreated and releaseResources so the size is read again after a restart.
     */
    private boolean mInitedStreamSize;
    private boolean mInitedSideStreamSize;

    private boolean mInitedRenderManager;
    private boolean mProcessedByBeauty=false;


    VolumeControlFunc mVolumeControlFunc;
    private String mMainUrl;
    private String mSideUrl;
    private int mMainSspID = 0;
    private int mSideSspID = 1;

    /**
     * mEatOutput and mEatOutput2 count frames after which pending decoder output was drained.
     * Draining continues while the count is at most the threshold, which is 7 frames for a
     * threshold of 6.
     */
    private int mEatOutput = 0;
    private int mEatOutputThreshold = 6;

    private int mEatOutput2 = 0;

    private int mFrameDropCount;

    private int mAssistStatus;
    private int[] mSettingBuffer = new int[4];
    private boolean mIsHorizontal;
    private float mSqueezeFactor = 1;

    private HistView mHistView;
    private StatisticsManager mStatisticsManager = new StatisticsManager();
    /**
     * doStatisticsOnce sets mStatEnabled together with the buffer id, type and LUT choice.
     * onDrawFrame runs statistics once and clears the flag. mInitStatManager records that the
     * statistics manager has been started.
     */
    private boolean mInitStatManager;
    private boolean mStatEnabled;
    private boolean mStatStatus;
    private int mStatBufferID;
    private int mStatType;
    private boolean mIsBeforeLut;


    private RenderManager mRenderManager;
    private float mWhiteIntensity;
    private float mSmoothIntensity;
    private float mCheekIntensity;
    private float mEyeIntensity;
    private boolean mBeautyEnabled;
    private boolean mNeedUpdateIntensity;


    /**
     * mEncodeStatus says which outputs want encoded data. mVideoEncodingStatus and
     * mAudioEncodingStatus hold where each encoder actually is. The video state is advanced on the
     * GL thread and the audio state on the audio thread.
     */
    private TextureMediaEncoder mVideoEncoder = new TextureMediaEncoder();
    VideoAudioMuxer sVideoAudioMuxer = new VideoAudioMuxer();
    AudioEncoder sAudioEncoder = new AudioEncoder();
    private File mOutputFile;
    int mEncodeStatus = ENCODING_OFF;
    int mAudioEncodingStatus = ENCODING_OFF;
    private int mVideoEncodingStatus = ENCODING_OFF;

    /**
     * Does nothing, so a new side-stream frame does not request a draw. The side texture is
     * latched only when a main-stream frame triggers drawing.
     */
    SurfaceTexture.OnFrameAvailableListener mOtherFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        }
    };

    public static class ViewPortSize {
        public int viewPortWidth;
        public int viewPortHeight;

        ViewPortSize(int width, int height) {
            this.viewPortWidth = width;
            this.viewPortHeight = height;
        }
        ViewPortSize(){}
    }

    private Context mContext;

    /**
     * Both constructors ask for a GLES 3 context and draw only when requestRender is called. They
     * also start a new audio thread in initByteBuffer for each instance.
     */
    public GLVideoViewMulti(Context context) {
        super(context);
        mContext = context;
        setEGLContextClientVersion(3);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        initByteBuffer();
        initListener();
    }

    public GLVideoViewMulti(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setEGLContextClientVersion(3);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        initByteBuffer();
        initListener();
    }

    public void setVideoEncoderBitRate(int bitRate) {
        mVideoEncodingBitRate = bitRate;
        if (mVideoEncoder != null) {
            mVideoEncoder.setEncodingBitRate(bitRate);
        }
    }

    @Override
    public void forwardData(SspDataPusher.SspData sspData) {
        Log.d(TAG, "ssp data push");
    }

    /**
     * rewind sets the position back to 0, so each packet is written from the start of the buffer.
     * Only its length is passed on to the RTMP manager.
     */
    @Override
    public void forwardData(RtmpDataPusher.RtmpData rtmpData) {
        if (mRtmpByteBuffer == null) {
            mRtmpByteBuffer = ByteBuffer.allocateDirect(1024 * 1024);
        }
        mRtmpByteBuffer.rewind();
        mRtmpByteBuffer.put(rtmpData.data,0,rtmpData.data.length);
        if (mRtmpManager != null) {
            mRtmpManager.writeData(mRtmpByteBuffer, rtmpData.data.length,rtmpData.pts, rtmpData.dataType);
        }

    }
    /**
     * Receives a heap copy of a decoded audio frame and its byte size, and changes it in place
     * before it is played. It is called without a null check, so it must be set before audio
     * arrives.
     */
    public interface VolumeControlFunc{
        void volumeControl(ByteBuffer audioFrameBuffer, int size);
    }

    public void setVolumeControlFunc(VolumeControlFunc function) {
        this.mVolumeControlFunc = function;
    }


    /**
     * Allocates only the static buffers that are still null, so later instances reuse those
     * already allocated. It then starts this instance's audio thread and its two handlers.
     */
    public void initByteBuffer()
    {
        if (mH264ByteBuffer == null) {
            mH264ByteBuffer = ByteBuffer.allocateDirect(1024 * 1024);
        }

        if (mH264Bytes == null) {
            mH264Bytes = new byte[1024 * 1024 * 3];
        }

        if (mAudioByteBuffer == null) {
            mAudioByteBuffer = ByteBuffer.allocateDirect(15 * 1024);
        }

        if (mAudioBytes == null) {
            mAudioBytes = new byte[15 * 1024];
        }

        if (mSideH264ByteBuffer == null) {
            mSideH264ByteBuffer = ByteBuffer.allocateDirect(1024 * 1024);
        }

        if (mSideH264Bytes == null) {
            mSideH264Bytes = new byte[1024 * 1024 * 3];
        }

        if (mSideAudioByteBuffer == null) {
            mSideAudioByteBuffer = ByteBuffer.allocateDirect(15 * 1024);
        }

        if (mSideAudioBytes == null) {
            mSideAudioBytes = new byte[15 * 1024];
        }

        Matrix.setIdentityM(mSTMatrix, 0);

        mAudioThread = new HandlerThread("SSPCameraThread");
        mAudioThread.start();

        mMainAudioHandler = new Handler(mAudioThread.getLooper());
        mSideAudioHandler = new Handler(mAudioThread.getLooper());


    }

    public void initListener() {
        mMainH264FrameListenerList = new Streamer.OnH264FrameAvailableListener() {
            @Override
            public synchronized void onH264FrameAvailable(int size, long pts, int dataType) {
                // rewind then a relative get copies the first size bytes of the shared buffer.
                // size must not exceed the capacity of either buffer.
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.get(mH264Bytes, 0, size);
                // The decoder is built lazily once a surface and a known codec code exist. The
                // frame that triggers this is dropped, so decoding starts with the next frame.
                if (mMediaCodec == null) {
                    Log.d(TAG, "mediacodec is null");
                    if (mDecoderSurface == null) {
                        return ;
                    }
                    if (mMainCodeType == MIME_TYPE_HEVC_CODE) {
                        initDecoder(mDecoderSurface, MIME_TYPE_HEVC);
                    }else if (mMainCodeType == MIME_TYPE_CODE) {
                        initDecoder(mDecoderSurface, MIME_TYPE);
                    }
                    return ;
                }
                // A timeout of -1 blocks until an input buffer is free, so a stalled decoder also
                // stalls the streamer's callback thread.
                int inputBufferId = mMediaCodec.dequeueInputBuffer(-1);
                if (inputBufferId >= 0) {
                    ByteBuffer byteBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                    byteBuffer.clear();
                    byteBuffer.put(mH264Bytes, 0, size);
                    mMediaCodec.queueInputBuffer(inputBufferId, 0, size, pts, 0);
                }else {
                    Log.d(TAG, "mediacodec get input buffer index < 0");
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                // Waits up to 28 ms for one decoded frame. Each input frame releases at most one
                // frame to the screen here.
                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 28000);

                if (outputBufferIndex > -1) {

                    // Only the first output reads the real size from the output format. Texture
                    // sizing is then queued to the GL thread because it issues GL calls.
                    if (!mInitedStreamSize) {
                        MediaFormat format = mMediaCodec.getOutputFormat();
                        Log.d(TAG, "stream width: " + format.getInteger("width") +", stream height: " + format.getInteger("height"));
                        mStreamWidth = format.getInteger("width");
                        mStreamHeight = format.getInteger("height");
                        mInitedStreamSize = true;
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                initTexturesSize();
                            }
                        });

                    }

                    // Rendering to the surface updates mSurfaceTexture, whose onFrameAvailable
                    // asks for a draw.
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);

                    // drop pending output buffers for the first frames
                    if (mEatOutput <= mEatOutputThreshold) {
                        // The first wait is 50 ms and the later ones 5 ms. Every extra buffer is
                        // released without being rendered, so the backlog from stream start is
                        // discarded and not shown late.
                        int idx = mMediaCodec.dequeueOutputBuffer(bufferInfo, 50000);
                        while (idx >= 0) {
                            mMediaCodec.releaseOutputBuffer(idx, false);
                            idx = mMediaCodec.dequeueOutputBuffer(bufferInfo, 5000);
                        }
                        mEatOutput++;
                    }

                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // On a timeout the decoder gets one more 10 ms wait, and a frame that arrives
                    // is still rendered.
                    int idx = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (idx >= 0) {
                        mMediaCodec.releaseOutputBuffer(idx, true);
                    }
                }
            }
        };


        // Converts on the streamer's callback thread, then posts the rest. The posted task works
        // on its own array and not on the shared static buffer.
        mMainAudioFrameListenerList = new Streamer.OnAudioFrameAvailableListener() {
            @Override
            public void onAudioFrameAvailable(int size, long pts) {

                mAudioByteBuffer.rewind();
                // size is in float bytes. For size 3840, shortDataLen is 1920 and the loop
                // converts 960 samples.
                final int shortDataLen = size / 2;
                // convert float PCM samples to 16-bit little-endian PCM
                ByteOrder originalOrder = mAudioByteBuffer.order();
                mAudioByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                final byte pcmShortData [] = new byte[shortDataLen];
                for (int i = 0; i < shortDataLen / 2; i++) {
                    float value = mAudioByteBuffer.getFloat(i * 4);
                    short ss = (short) (value * Short.MAX_VALUE);
                    pcmShortData[2 * i] = (byte) (ss & 0xFF);
                    pcmShortData[2 * i + 1] = (byte) ((ss & 0xFF00) >> 8);
                }
                // Restores the shared buffer's byte order, because the same buffer is handed back
                // to the streamer.
                mAudioByteBuffer.order(originalOrder);
                mMainAudioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the copy gets the volume change. The encoder receives the unscaled
                        // pcmShortData.
                        ByteBuffer audioBuffer = ByteBuffer.allocate(shortDataLen);
                        System.arraycopy(pcmShortData,0,audioBuffer.array(),0,shortDataLen);
                        mVolumeControlFunc.volumeControl(audioBuffer, shortDataLen);
                        // This path plays 16-bit samples, so when it creates the shared track it
                        // creates it for PCM_16BIT.
                        if (mAudioTrack == null) {
                            int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 10, AudioTrack.MODE_STREAM);
                            mAudioTrack.play();
                        }

                        mAudioTrack.write(audioBuffer, shortDataLen, AudioTrack.WRITE_NON_BLOCKING);

                        // OFF creates and starts the encoder. RESUMED goes back to ON without
                        // restarting it. With no output active, ON or RESUMED stops it.
                        if (mEncodeStatus > 0) {
                            switch (mAudioEncodingStatus) {
                                case ENCODING_OFF:
                                    Log.d(TAG, "START audio recording");
                                    AudioEncoder.AudioEncoderConfig audioEncoderConfig = new AudioEncoder.AudioEncoderConfig(new MediaFormat(), sVideoAudioMuxer, mRtmpManager.getRtmpMuxer(), mSspDataPusher);
                                    sAudioEncoder.startEncoding(audioEncoderConfig);
                                    mAudioEncodingStatus = ENCODING_ON;
                                    break;
                                case ENCODING_RESUMED:
                                    mAudioEncodingStatus = ENCODING_ON;
                                    break;
                                case ENCODING_ON:
                                    break;
                                default:
                                    throw new RuntimeException("unknown status " + mAudioEncodingStatus);
                            }

                        } else {
                            switch (mAudioEncodingStatus) {
                                case ENCODING_ON:
                                case ENCODING_RESUMED:
                                    Log.d(TAG, "STOP audio recording");
                                    sAudioEncoder.stopEncoding();
                                    mAudioEncodingStatus = ENCODING_OFF;
                                    break;
                                case ENCODING_OFF:
                                    break;
                                default:
                                    throw new RuntimeException("unknown status " + mAudioEncodingStatus);
                            }
                        }

                        if (mEncodeStatus > 0) {
                            sAudioEncoder.audioFrameAvailable(pcmShortData, size, pts);
                        }

                    }
                });
            }
        };


        // Mirrors the main listener using the side decoder, side buffers and mEatOutput2. It also
        // logs any other dequeue result, such as a format or buffer change.
        mSideH264FrameListenerList = new Streamer.OnH264FrameAvailableListener() {
            @Override
            public synchronized void onH264FrameAvailable(int size, long pts, int dataType) {
                mSideH264ByteBuffer.rewind();
                mSideH264ByteBuffer.get(mSideH264Bytes, 0, size);
                if (mSideMediaCodec == null) {
                    Log.d(TAG, "mSideMediaCodec is null");
                    if (mSideDecoderSurface == null) {
                        return ;
                    }
                    if (mSideCodeType == MIME_TYPE_HEVC_CODE) {
                        initSideDecoder(mSideDecoderSurface, MIME_TYPE_HEVC);
                    }else if (mSideCodeType == MIME_TYPE_CODE) {
                        initSideDecoder(mSideDecoderSurface, MIME_TYPE);
                    }
                    return ;
                }
                int inputBufferId = mSideMediaCodec.dequeueInputBuffer(-1);
                if (inputBufferId >= 0) {
                    ByteBuffer byteBuffer = mSideMediaCodec.getInputBuffer(inputBufferId);
                    byteBuffer.clear();
                    byteBuffer.put(mSideH264Bytes, 0, size);
                    mSideMediaCodec.queueInputBuffer(inputBufferId, 0, size, pts, 0);
                }else {
                    Log.d(TAG, "mediacodec get input buffer index < 0");
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                int outputBufferIndex = mSideMediaCodec.dequeueOutputBuffer(bufferInfo, 28000);

                if (outputBufferIndex > -1) {

                    if (!mInitedSideStreamSize) {
                        MediaFormat format = mSideMediaCodec.getOutputFormat();
                        Log.d(TAG, "stream width: " + format.getInteger("width") +", stream height: " + format.getInteger("height"));

                        mSideStreamWidth = format.getInteger("width");
                        mSideStreamHeight = format.getInteger("height");

                        mInitedSideStreamSize = true;
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                initOtherTextureSize();
                            }
                        });

                    }

                    mSideMediaCodec.releaseOutputBuffer(outputBufferIndex, true);

                    // drop pending output buffers for the first frames
                    if (mEatOutput2 <= mEatOutputThreshold) {
                        int idx = mSideMediaCodec.dequeueOutputBuffer(bufferInfo, 50000);
                        while (idx >= 0) {
                            mSideMediaCodec.releaseOutputBuffer(idx, false);
                            idx = mSideMediaCodec.dequeueOutputBuffer(bufferInfo, 5000);
                        }
                        mEatOutput2++;
                    }

                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    int idx = mSideMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (idx >= 0) {
                        mSideMediaCodec.releaseOutputBuffer(idx, true);
                    }
                } else {
                    Log.d(TAG, "other decode status: " + outputBufferIndex);
                }
            }
        };



        // Side-stream audio is ignored, so only the main stream is heard or encoded.
        mSideAudioFrameListenerList = new Streamer.OnAudioFrameAvailableListener() {
            @Override
            public void onAudioFrameAvailable(int size, long pts) {
            }
        };


        // Stores the reported size first, so a decoder rebuilt here is configured with it. The
        // decoder is only rebuilt when a surface exists and the codec code has changed.
        mMainVideoSizeListener = new Streamer.OnVideoSizeAvailableListener() {
            @Override
            public void onVideoSizeAvailable(int videoCodec, int videoContainer, int width, int height) {
                Log.d(TAG, "onVideoSizeAvailable codeType is:" + videoCodec + " gop is:" + videoContainer + " width:" + width + "height:" + height);
                setStreamMainVideoSize(width, height);
                if (mDecoderSurface != null && mMainCodeType!= videoCodec) {
                    mMainCodeType = videoCodec;
                    if (mMainCodeType == MIME_TYPE_HEVC_CODE) {
                        initDecoder(mDecoderSurface, MIME_TYPE_HEVC);
                    }
                    else if (mMainCodeType == MIME_TYPE_CODE) {
                        initDecoder(mDecoderSurface, MIME_TYPE);
                    }
                }
            }
        };


        mSideVideoSizeListener = new Streamer.OnVideoSizeAvailableListener() {
            @Override
            public void onVideoSizeAvailable(int videoCodec, int videoContainer, int width, int height) {
                Log.d(TAG, "onVideoSizeAvailable width is " + width + " height is " + height);
                setStreamSideVideoSize(width, height);
                if (mSideDecoderSurface != null && mSideCodeType != videoCodec) {
                    mSideCodeType = videoCodec;
                    if (mSideCodeType == MIME_TYPE_HEVC_CODE) {
                        initSideDecoder(mSideDecoderSurface, MIME_TYPE_HEVC);
                    }
                    else if (mSideCodeType == MIME_TYPE_CODE) {
                        initSideDecoder(mSideDecoderSurface, MIME_TYPE);
                    }
                }

            }
        };

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    @Override
    public void getLocationInWindow(int[] outLocation) {
        super.getLocationInWindow(outLocation);
    }

    public void setHistView(HistView histView) {
        mHistView = histView;
        if (mHistView != null) {
            mHistView.setGLVideoView(this);
        }
    }

    @Override
    public void setStatDataReadyListener(StatisticsManager.OnStatDataReadyListener listener) {
        mStatisticsManager.setStatDataReadyListener(listener);
    }

    @Override
    public void setStatResultBuffer(int[] buffer, int[] inputBuffer) {
        mStatisticsManager.setStatBuffer(buffer, inputBuffer);
    }

    /**
     * Only records the request. The next drawn frame reads these values and runs statistics once.
     */
    @Override
    public void doStatisticsOnce(int statBufferId, int statType, boolean isBeforeLut) {
        mStatEnabled = true;
        mStatBufferID = statBufferId;
        mStatType = statType;
        mIsBeforeLut = isBeforeLut;
    }


    public void setUrl(String url) {
        Log.d(TAG, "set url " + url);
        mMainUrl = url;

    }

    public void addSideUrl(String url) {
        mIsMulti = true;
        mSideUrl = url;
        if (mStreamer != null) {
            mStreamer.prepareUrl(mSideSspID, url);
        }
    }

    /**
     * Only clears the flag and URL. The side stream itself is stopped by closeSideVideo or
     * stopLiveView.
     */
    public void deleteSideUrl() {
        mIsMulti = false;
        mSideUrl = "";

    }
    public void openSideVideo() {
        if (mStreamer != null) {
            mStreamer.start(mSideSspID);
        }
    }

    public boolean checkMainOpened() {
        return mStreamer == null;
    }

    public void closeSideVideo() {
        if (mStreamer != null) {
            mStreamer.stop(mSideSspID);
        }
    }

    /**
     * With no streamer it does a full start with audio on. Otherwise it stops the main id,
     * prepares the new URL and restarts it on the existing streamer.
     */
    public void changeStream(String url) {
        if (mStreamer == null) {
            stopLiveView();
            setUrl(url);
            startLiveView(true);
            return ;
        }


        mStreamer.stop(mMainSspID);
        changeUrl(url);
        mStreamer.start(mMainSspID);
    }

    private void changeUrl(String url) {
        Log.d(TAG, "change url " + url);
        mMainUrl = url;
        mStreamer.prepareUrl(mMainSspID, mMainUrl);
    }

    public void enableAudio(boolean enable) {
        mWithAudio = enable;
    }

    /**
     * Only the decoded H.264/HEVC stream (type 1) is shown, the type onSurfaceCreated sets; other
     * types are not supported and leave it as it is.
     */
    public void setStreamType(int type) {
        if (type != 1) {
            Log.d(TAG, "does not support soft decoding");
        }
    }


    /**
     * Sets up the side id on the main streamer. When no side URL was added it prepares the main
     * URL for that id as well.
     */
    private void openMultiVideo() {
        Log.i(TAG, "open multi video ");
        mSurfaceHolder = getHolder();

        mStreamer.setDisplay(mSideSspID, mSurfaceHolder, mWithAudio, false);
        mStreamer.setScreenOnWhilePlaying(true);
        mStreamer.setOnAudioFrameAvailableListener(mSideAudioFrameListenerList);

        if (mStreamType == 1) {
            mStreamer.setOnH264FrameAvailableListener(mSideH264FrameListenerList);
            mStreamer.setH264OutParas(mSideSspID,mWithAudio, mSideH264ByteBuffer, mSideAudioByteBuffer);
        } else if (mStreamType == 2) {
            Log.d(TAG, "does not support soft decoding");
        }

        mStreamer.setVideoSizeCallBack(mSideSspID, mSideVideoSizeListener);

        mStreamer.prepareUrl(mSideSspID, mIsMulti ? mSideUrl : mMainUrl);
    }


    /**
     * Returns -1 when there is no surface holder or the main URL fails to prepare. It returns 0
     * when a streamer already exists or there is no URL, and 1 once the main stream is started.
     * With no URL the new streamer is kept, so a later call returns 0.
     */
    private int openVideo() {
        Log.i(TAG, "open video ");
        if (mSurfaceHolder == null) {
            Log.i(TAG, " msurfaceHolder is null ? " + (mSurfaceHolder == null));
            return -1;
        }

        if (mStreamer != null) {
            Log.d(TAG, "already started");
            return 0;
        }

        mStreamer = new Streamer();
        mStreamer.setDisplay(mMainSspID, mSurfaceHolder, mWithAudio, false);
        mStreamer.setScreenOnWhilePlaying(true);
        mStreamer.setOnAudioFrameAvailableListener(mMainAudioFrameListenerList);

        if (mMainUrl == null) return 0;
        if (mStreamType == 1) {
            mStreamer.setOnH264FrameAvailableListener(mMainH264FrameListenerList);
            mStreamer.setH264OutParas(mMainSspID,mWithAudio, mH264ByteBuffer, mAudioByteBuffer);
        } else if (mStreamType == 2) {
            Log.d(TAG, "does not support soft decoding");
        }

        mStreamer.setVideoSizeCallBack(mMainSspID, mMainVideoSizeListener);

        // On failure the streamer is dropped so that a later call builds a new one.
        if (mStreamer.prepareUrl(mMainSspID, mMainUrl) < 0) {
            mStreamer.release();
            mStreamer = null;
            return -1;
        }
        openMultiVideo();

        mStreamer.start(mMainSspID);
        return 1;
    }

    /**
     * Asks the camera for the stream's frame rate asynchronously. mFps changes only when the
     * request succeeds, and encoders started before that use 30.
     */
    private void getFps() {
        Log.d(TAG, "getFPS");
        CameraController.getSharedCameraController().getStreamInformation("Stream1",new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int tag, int succ, Object obj) {
                if ((tag == 0) && (succ == 200) && obj != null ) {
                    CameraConfig.StreamInfo info = (CameraConfig.StreamInfo)obj;
                    mFps = Integer.valueOf(info.fps);
                } else {
                    Log.i(TAG,"GLVideoView getStreamInfo error");
                }
            }
        });
    }

    /**
     * openVideo already starts the main id on a new streamer. The second start here gives the
     * result that is returned, and a negative value means failure.
     */
    public boolean startLiveView(boolean hasAudio) {
        Log.i(TAG, "startLiveView");
        synchronized (this) {
            if (mHistView != null) {
                mHistView.setStatLayerType(1);
            }
            mWithAudio = hasAudio;
            if (openVideo() < 0) {
                return false;
            }
            int result = 0;
            if (mStreamer != null) {
                Log.d(TAG, "mStreamer start mSspID:" + mMainSspID);
                result = mStreamer.start(mMainSspID);
                Log.d(TAG, "start " + result);
                getFps();
            }

            return result < 0 ? false : true;
        }
    }

    public void stopLiveView() {
        Log.i(TAG, "stopLiveview");
        synchronized (this) {
            if (mStreamer == null) {
                return;
            }
            mStreamer.stop(mMainSspID);
            if (mIsMulti) {
                mStreamer.stop(mSideSspID);
                mIsMulti = false;
            }
            mStreamer.release();
            mStreamer = null;
        }



    }

    /**
     * Fits the stream's aspect ratio inside the view, with the squeeze factor widening the stream.
     * For example, a 1920x1080 stream with no squeeze has scale 1.78. In a 1080x1920 view that is
     * wider than 0.56, so the viewport becomes 1080x607.
     */
    private ViewPortSize getViewPortSize() {
        ViewPortSize viewPortSize = new ViewPortSize();
        float scale;
        if (mIsHorizontal)
            scale = (mStreamWidth * mSqueezeFactor) / mStreamHeight;

        else
            scale = (float) mStreamWidth / (mStreamHeight * mSqueezeFactor);
        if (scale > ((float) getWidth() / getHeight())) {
            viewPortSize.viewPortWidth = getWidth();
            viewPortSize.viewPortHeight = (int) (viewPortSize.viewPortWidth / scale);
        } else {
            viewPortSize.viewPortHeight = getHeight();
            viewPortSize.viewPortWidth = (int) (viewPortSize.viewPortHeight * scale);
        }
        return viewPortSize;
    }

    public void setStreamMainVideoSize(int width, int height) {
        mStreamWidth = width;
        mStreamHeight = height;
    }

    public void setStreamVideoSize(int width, int height) {
        setStreamMainVideoSize(width, height);
    }

    public void setStreamSideVideoSize(int width, int height) {
        mSideStreamWidth = width;
        mSideStreamHeight = height;
    }

    /**
     * Any earlier decoder is released first. Frame rate 30 and priority 0, which is realtime, are
     * fixed. Exceptions are printed and not rethrown. initDecoder below does the same for the main
     * stream.
     */
    public void initSideDecoder(Surface surface, String MIME_TYPE)  {
        try {
            if (mSideMediaCodec != null) {
                mSideMediaCodec.release();
            }

            mSideMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat format_decoder = MediaFormat.createVideoFormat(MIME_TYPE, mSideStreamWidth, mSideStreamHeight);
            format_decoder.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format_decoder.setInteger(MediaFormat.KEY_PRIORITY, 0);
            mSideMediaCodec.configure(format_decoder, surface, null, 0);
            mSideMediaCodec.start();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public void initDecoder(Surface surface, String MIME_TYPE)  {
        try {
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }

            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat format_decoder = MediaFormat.createVideoFormat(MIME_TYPE, mStreamWidth, mStreamHeight);
            format_decoder.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format_decoder.setInteger(MediaFormat.KEY_PRIORITY, 0);
            mMediaCodec.configure(format_decoder, surface, null, 0);
            mMediaCodec.start();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Runs only until mInitedRenderManager is set. That flag is set even when init fails, so a
     * failed init is not retried until releaseResources clears it.
     */
    private void initBeautyFace() {
        if (!mInitedRenderManager) {
            Log.d(TAG, "init bef");
            ResourceHelper.init(mContext);
            mRenderManager = new RenderManager();
            int beautyCode = mRenderManager.init(mContext, ResourceHelper.getModelDir(), ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            if (beautyCode != 0) {
                Log.e(TAG, "rendermanager init fail: " + beautyCode);
            } else {
                int setInputSizeCode = mRenderManager.setInputSize(mStreamWidth, mStreamHeight);
                if(setInputSizeCode!=0){
                    Log.e(TAG, "rendermanager setInputSize fail");
                }
                if(!mRenderManager.setBeauty(ResourceHelper.getBeautyResources()[0].getAbsolutePath()))
                    Log.e(TAG,"rendermanager setBeauty fail");
                if(!mRenderManager.setReshape(ResourceHelper.getReshapeResource()[0].getAbsolutePath()))
                    Log.e(TAG,"rendermanager setReshape fail");

                // 1: whiten intensity, 2: smooth intensity
                mRenderManager.updateIntensity(1, mWhiteIntensity);
                if(!mRenderManager.updateIntensity(2, mSmoothIntensity))
                    Log.e(TAG,"rendermanager updateIntensity fail");
                if(!mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity))
                    Log.e(TAG,"rendermanager updateReshape fail");
            }

            Log.d(TAG, "modelDir: " + ResourceHelper.getModelDir() + "");
            Log.d(TAG, "licensePath: " + ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            Log.d(TAG, "getBeautyResources: " + ResourceHelper.getBeautyResources()[0].getAbsolutePath());
            Log.d(TAG, "getReshapeResource: " + ResourceHelper.getReshapeResource()[0].getAbsolutePath());

            mInitedRenderManager = true;

        }
    }

    /**
     * Pending intensity changes from setBeautyFace are applied here once the render manager
     * exists. The flag is then cleared under the view lock.
     */
    public void updateBeautyFace(){
        if(mBeautyEnabled)
            initBeautyFace();
        if (mBeautyEnabled && mInitedRenderManager && mNeedUpdateIntensity) {
            mRenderManager.updateIntensity(1,mWhiteIntensity);
            mRenderManager.updateIntensity(2,mSmoothIntensity);
            mRenderManager.updateReshape(mCheekIntensity,mEyeIntensity);
            synchronized (this) {
                mNeedUpdateIntensity = false;
            }
        }
    }

    /**
     * Before the LUT, statistics read the main decoder texture, which applies only to type 1.
     * Otherwise they read the beauty texture or the cache texture. With type other than 1 and
     * before-LUT set, the default id is returned.
     */
    private StatisticsManager.StatTextureID getStatTextureID() {

        StatisticsManager.StatTextureID statInput = new StatisticsManager.StatTextureID();
        if (mIsBeforeLut) {
            switch (mStreamType) {
                case 1:
                    statInput = new StatisticsManager.StatTextureID(mMainSurfaceTextureID);
                    break;
            }
        } else {
            statInput = new StatisticsManager.StatTextureID(mProcessedByBeauty?mBeautyTextureID:mCacheTextureID);
        }
        return statInput;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        switch (mStreamType) {
            case 1:
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                drawToTextureCache();
                recordingEncodeSwitch();
                if (mStatEnabled) {
                    if (!mInitStatManager) {
                        // Statistics are sized 1024 wide, with the height keeping the stream's
                        // aspect. A 1920x1080 stream gives 576.
                        mStatisticsManager.startStat(new StatisticsManager.StatConfig(1024, (int)(1024.0f * mStreamHeight / mStreamWidth), EGL14.eglGetCurrentContext()));
                        mInitStatManager = true;
                    }


                    mStatisticsManager.setTextureId(getStatTextureID(), mIsBeforeLut);
                    mStatisticsManager.frameAvailable(mStatBufferID, mStatType);
                    mStatEnabled = false;
                }
                ViewPortSize viewPortSize = getViewPortSize();
                // Centres the letterboxed viewport. For a 1080x1920 view and a 1080x607 viewport
                // the offset is 0, 656.
                GLES30.glViewport((getWidth() - viewPortSize.viewPortWidth) / 2,
                        (getHeight() - viewPortSize.viewPortHeight) / 2,
                        viewPortSize.viewPortWidth,
                        viewPortSize.viewPortHeight);
                mPutoutDrawer.setAssist(mAssistStatus, mSettingBuffer);
                mPutoutDrawer.setAssistParams(mAssistStatus, mSettingBuffer);
                // The LUT is already applied when drawing into the cache, so the screen pass turns
                // it off.
                mPutoutDrawer.setLut(false, "", mLutPer);
                mPutoutDrawer.draw(mCacheTextureID, mSTMatrix, 0);

                break;
            default:
                break;
        }


    }

    /**
     * Resizes the cache texture to the surface every frame and attaches it to the framebuffer.
     * Drawing is skipped with only a log when the framebuffer is incomplete.
     */
    private void drawToTextureCache() {
        GlUtil.setWidthHeightTexture2D(mCacheTextureID, mSurfaceWidth, mSurfaceHeight);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mCacheFrameBufferID);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mCacheTextureID,0);
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            if (mIsMulti) {
                // main stream on the left half, side stream on the right half
                GLES30.glViewport(0, 0, mSurfaceWidth / 2, mSurfaceHeight);
                GlUtil.checkGlError("glviewport before outputtexturedrawer");
                Matrix.setIdentityM(mOutMatrix, 0);
                mMainDrawer.setLut(
                        mLutOn, mLutPath, mLutPer);

                // Halves the drawn width about x = 0.5, so the main stream is cropped to its
                // centre and not squashed into the half viewport.
                scaleM(mOutMatrix, 0, 0.5f, 1.0f, 1.0f);

                mMainDrawer.setMirror(mMirror);
                mMainDrawer.draw(mMainSurfaceTextureID, mOutMatrix, 0);
                // The side texture is latched here because its own frame callback does nothing.
                mSideSurfaceTexture.updateTexImage();

                Matrix.setIdentityM(mOutMatrix, 0);
                scaleM(mOutMatrix, 0, 0.5f, 1.0f, 1.0f);

                // The right half starts 2 pixels past the view's centre, leaving a gap between the
                // two streams.
                GLES30.glViewport(getWidth() / 2 + 2,0, mSurfaceWidth / 2, mSurfaceHeight);
                mSideDrawer.setLut(
                        mLutOn, mLutPath, mLutPer);
                mSideDrawer.setMirror(mMirror);

                mSideDrawer.draw(mSideSurfaceTextureID, mOutMatrix, 0);
            } else {
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
                GLES30.glViewport(0,0, mSurfaceWidth, mSurfaceHeight);
                GlUtil.checkGlError("glviewport before outputtexturedrawer");
                Matrix.setIdentityM(mOutMatrix, 0);
                mMainDrawer.setLut(
                        mLutOn, mLutPath, mLutPer);
                mMainDrawer.setMirror(mMirror);

                mMainDrawer.draw(mMainSurfaceTextureID, mOutMatrix, 0);
            }
            GLHelper.checkGlError("draw");
            // Unbinding sends the next draw to the screen, and the clear removes the previous
            // frame outside the letterboxed viewport.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLHelper.checkGlError("glBindFramebuffer 0 for program 2");
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);


        } else {
            Log.e(TAG, "check filter framebuffer status not ok, so return");
        }
    }


    /**
     * Scales about x = 0.5 and not about the origin. With x = 0.5, a point at 0 moves to 0.25 and
     * a point at 1 moves to 0.75.
     */
    private void scaleM(float[] matrix, int offset, float x, float y, float z) {
        Matrix.translateM(matrix, offset, 0.5f, 0f, 0f);
        Matrix.scaleM(matrix, offset, x, y, z);
        Matrix.translateM(matrix, offset, -0.5f, 0f, 0f);
    }

    /**
     * Runs on the GL thread for every drawn frame. The encoder is given the current EGL context so
     * that it can read the cache texture. Width and height are swapped when rotation is on.
     */
    private void recordingEncodeSwitch() {
        if (mEncodeStatus > 0) {
            switch (mVideoEncodingStatus) {
                case ENCODING_OFF:
                    final int width;
                    final int height;
                    if (!mIsRotation) {
                        width = mStreamWidth;
                        height = mStreamHeight;
                    } else {
                        width = mStreamHeight;
                        height = mStreamWidth;
                    }

                    Log.d(TAG, "is rotation:" + mIsRotation + " width:" + width + " height:" + height);

                    mVideoEncoder.startEncoding(new TextureMediaEncoder.EncoderConfig(
                            sVideoAudioMuxer, width,
                            height,  mVideoEncodingBitRate,
                            mFps,
                            EGL14.eglGetCurrentContext(),
                            mRtmpManager.getRtmpMuxer(),
                            mSspDataPusher,
                            mIsRotation,
                            mRotation
                    ));
                    mVideoEncodingStatus = ENCODING_ON;
                    break;
                case ENCODING_ON:
                    break;
                case ENCODING_RESUMED:
                    Log.d(TAG, "RESUME encoding");

                    // RESUMED only refreshes the shared context, because the encoder is already
                    // running.
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mVideoEncodingStatus = ENCODING_ON;
                    break;
                default:
                    throw new RuntimeException("unknown status " + mVideoEncodingStatus);
            }
        } else {
            switch (mVideoEncodingStatus) {
                case ENCODING_ON:
                case ENCODING_RESUMED:
                    Log.d(TAG, "STOP encoding");
                    mVideoEncoder.stopEncoding();
                    mVideoEncodingStatus = ENCODING_OFF;

                    break;
                case ENCODING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mVideoEncodingStatus);
            }
        }

        // Set the video encoder's texture name.
        mVideoEncoder.setTextureId(
                mCacheTextureID);

        // Tell the video encoder that a new frame is available.
        mVideoEncoder.frameAvailable(mSurfaceTexture,0);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onSurface, view onPause");
       queueEvent(new Runnable(){
            @Override
            public void run() {
                releaseResources();
            } });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onSurface, onResume");
    }

    /**
     * Releases surfaces, drawers, decoders, the beauty renderer and statistics, then stops the
     * muxer and both encoders. It resets all encoding states so encoding restarts from OFF. The
     * size flags are cleared so the next decoded frame reads the size again.
     */
    public void releaseResources() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mDecoderSurface != null) {
            mDecoderSurface.release();
            mDecoderSurface = null;
        }

        if (mSideDecoderSurface != null) {
            mSideDecoderSurface.release();
            mSideDecoderSurface = null;
        }
        if (mPutoutDrawer != null) {
            mPutoutDrawer.release();
            mPutoutDrawer = null;
        }
        if (mMainDrawer != null) {
            mMainDrawer.release();
            mMainDrawer = null;
        }

        if (mSideDrawer != null) {
            mSideDrawer.release();
            mSideDrawer = null;
        }

        if (mBeautyTextureID > 0) {
            int[] textures = new int[1];
            textures[0] = mBeautyTextureID;
            GLES30.glDeleteTextures(1, textures, 0);
            mBeautyTextureID = -1;
        }

        if (mDecoderSurface != null) {
            mDecoderSurface.release();
        }

        // Each decoder is released under its frame listener's lock, so a frame being decoded on
        // the stream thread is finished first.
        synchronized (mMainH264FrameListenerList) {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }

        synchronized (mSideH264FrameListenerList) {
            if (mSideMediaCodec != null) {
                mSideMediaCodec.stop();
                mSideMediaCodec.release();
                mSideMediaCodec = null;
            }
        }

        if (mInitedRenderManager) {
            mRenderManager.release();
            mInitedRenderManager = false;
        }

        if (mStatisticsManager != null) {
            mStatisticsManager.stopStat();
            mInitStatManager = false;
        }

        if (sVideoAudioMuxer != null) {
            sVideoAudioMuxer.stop();
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.stopEncoding();
            synchronized (this) {
                mEncodeStatus = ENCODING_OFF;
                mVideoEncodingStatus = ENCODING_OFF;
            }
        }
        if (sAudioEncoder != null) {
            sAudioEncoder.stopEncoding();
            synchronized (this) {
                mEncodeStatus = ENCODING_OFF;
                mAudioEncodingStatus = ENCODING_OFF;
            }
        }
        mInitedStreamSize = false;
        mInitedSideStreamSize = false;
    }

    /**
     * Sizes both textures to the stream. drawToTextureCache sets the cache texture back to the
     * surface size on the next frame.
     */
    public void initTexturesSize() {
        if (mInitedStreamSize) {
            GlUtil.setWidthHeightTexture2D(mCacheTextureID,mStreamWidth,mStreamHeight);
            GlUtil.setWidthHeightTexture2D(mBeautyTextureID,mStreamWidth,mStreamHeight);

        }

    }

    public void initOtherTextureSize() {
    }

    /**
     * Side frames go to their own SurfaceTexture, whose listener does not request drawing.
     */
    void InitSideSurface() {
        if (mStreamType != 1 && mStreamType != 2) {
            throw new RuntimeException("Error stream type when surface created!");
        }

        if (mStreamType == 1) {
            mSideSurfaceTexture = new SurfaceTexture(mSideSurfaceTextureID);
            mSideDecoderSurface = new Surface(mSideSurfaceTexture);
            mSideSurfaceTexture.setOnFrameAvailableListener(mOtherFrameListener);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mSurfaceHolder = getHolder();

        if (mStreamer != null) {
            mStreamer.setDisplay(mMainSspID, mSurfaceHolder, mWithAudio, false);
        }

        mInitedStreamSize = false;
        if (mMainDrawer == null) {
            mMainDrawer = new AssistDrawer2D(true,FULL_RECTANGLE_COORDS, FULL_RECTANGLE_TEX_COORDS, true);
            mMainSurfaceTextureID = mMainDrawer.initTex();
        }

        if (mSideDrawer == null) {
            mSideDrawer = new AssistDrawer2D(true,FULL_RECTANGLE_COORDS, FULL_RECTANGLE_TEX_COORDS, true);
            mSideSurfaceTextureID = mSideDrawer.initTex();
        }

        if (mPutoutDrawer == null) {
            mPutoutDrawer = new AssistDrawer2D(true,FULL_RECTANGLE_COORDS, FULL_RECTANGLE_TEX_COORDS, false);
        }

        EagleSharedReference.getSharedReference(mContext).getAppSharePreferenceBool(EagleSharedReference.REF_KEY_LOW_LATENCY_MODE);
        mStreamType = 1;
        if (!CameraController.cameraInfo.isProductCamera()){
            mStreamType = 1;
        }

        mStreamSideType = 1;
        if (!CameraController.cameraInfo.isProductCamera()){
            mStreamSideType = 1;
        }
        Log.d(TAG, "onSurfaceCreated, streamType: " + ((mStreamType == 1)?"STREAM_TYPE_H264":"STREAM_TYPE_RAW"));
        if (mStreamType != 1 && mStreamType != 2) {
            throw new RuntimeException("Error stream type when surface created!");
        }

        if (mStreamType == 2) {
            Log.d(TAG, "does not support soft decoding");
        } else if (mStreamType == 1) {
            mSurfaceTexture = new SurfaceTexture(mMainSurfaceTextureID);
            mDecoderSurface = new Surface(mSurfaceTexture);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }

        InitSideSurface();
        initExtras();
        if (mMainUrl != null) {
            Log.d(TAG, "mMainUrl:" + mMainUrl + " start live view");
            startLiveView(mWithAudio);
        }
    }

    /**
     * Deletes any earlier framebuffer and textures, then creates new ones at the current surface
     * size. The size is zero before the first onSurfaceChanged, which is why the cache texture is
     * resized every frame.
     */
    private void initExtras() {
        if (mCacheFrameBufferID > 0) {
            int[] framebuffer = new int[1];
            framebuffer[0] = mCacheFrameBufferID;
            GLES30.glDeleteFramebuffers(1, framebuffer, 0);
        }
        int[] framebuffer = new int[1];
        GLES30.glGenFramebuffers(1, framebuffer, 0);
        mCacheFrameBufferID = framebuffer[0];

        if (mCacheTextureID > 0) {
            int[] textures = new int[1];
            textures[0] = mCacheTextureID;
            GLES30.glDeleteTextures(1, textures, 0);
            mCacheTextureID = -1;
        }
        mCacheTextureID = GlUtil.createTexture2D(mSurfaceWidth, mSurfaceHeight);
        GlUtil.setCommonParasTexture2D(mCacheTextureID);


        if (mBeautyTextureID > 0) {
            int[] textures = new int[1];
            textures[0] = mBeautyTextureID;
            GLES30.glDeleteTextures(1, textures, 0);
            mBeautyTextureID = -1;
        }
        mBeautyTextureID = GlUtil.createTexture2D(mSurfaceWidth, mSurfaceHeight);


    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged width:" + width + " height:" + height);
        mSurfaceHolder = getHolder();

        if (mStreamer != null) {
            mStreamer.setDisplay(mMainSspID, mSurfaceHolder, mWithAudio, false);
            if (mIsMulti) {
                mStreamer.setDisplay(mSideSspID, mSurfaceHolder, mWithAudio, false);
            }
        }

        mSurfaceWidth = width;
        mSurfaceHeight = height;
        ViewPortSize viewPortSize = getViewPortSize();
        if (mSideDrawer != null)
            mSideDrawer.setviewPortSize(viewPortSize.viewPortWidth, viewPortSize.viewPortHeight);
        if (mMainDrawer != null)
            mMainDrawer.setviewPortSize(viewPortSize.viewPortWidth, viewPortSize.viewPortHeight);
        if (mPutoutDrawer != null)
            mPutoutDrawer.setviewPortSize(viewPortSize.viewPortWidth, viewPortSize.viewPortHeight);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    /**
     * The buffer is kept by reference and read by the putout drawer on every frame.
     */
    public void setAssistStatus(int status, int[] buffer) {
        synchronized (this) {
            mAssistStatus = status;
            mSettingBuffer = buffer;
        }
    }

    public int onZoomScroll(float distanceX, float distanceY) {
        synchronized (this) {
            return 0;
        }
    }



    public int setSqueeze(boolean isHorizontal, float squeezeFactor) {
        synchronized (this) {
            mIsHorizontal = isHorizontal;
            mSqueezeFactor = squeezeFactor;
            Log.d(TAG, "mIsHorizontal:" + mIsHorizontal + " mSqueezeFactor:" + mSqueezeFactor);
        }
        return 0;
    }

    /**
     * Every 30 logged frames, FPS becomes 30 divided by the seconds since the last update. For
     * example, 30 frames in 1.2 s gives 25.
     */
    public class FPSCounter {
        private long lastFrame;
        public float FPS;
        public float count;

        public FPSCounter() {
            lastFrame = System.nanoTime();
            FPS = 0;
            count = 0;
        }

        public void logFrame() {
            count ++;
            if (count % 30 == 0) {
                FPS = 1 / (((float)(System.nanoTime() - lastFrame)) / 1000000000) * 30;
                lastFrame = System.nanoTime();
            }
        }
    }

    FPSCounter fpsCounter = new FPSCounter();

    /**
     * Resets both encoder states to OFF only when mEncodeStatus is zero at the time of the call.
     */
    private void startEncoding() {
        Log.d(TAG, "start encoding");
        synchronized (this) {
            if (mEncodeStatus == ENCODING_OFF) {
                mVideoEncodingStatus = ENCODING_OFF;
                mAudioEncodingStatus = ENCODING_OFF;
            }

        }
    }

    /**
     * When the muxer has stopped and no output is active, both states become RESUMED. The next
     * video and audio frames then see mEncodeStatus at zero and stop their encoders.
     */
    private void stopEncoding() {
        Log.d(TAG, "stop encoding");
        synchronized (this) {
            if (!sVideoAudioMuxer.isRunning()) {
                if (mEncodeStatus == ENCODING_OFF) {
                    mVideoEncodingStatus = ENCODING_RESUMED;
                    mAudioEncodingStatus = ENCODING_RESUMED;
                }
            }

        }
    }

    public void setFrameDropCount(int count) {
        mFrameDropCount = count;
    }

    /**
     * Turning on while the muxer runs changes nothing. Otherwise the muxer restarts on the new
     * file and the recording bit is set. Turning off stops the muxer and clears the bit. The
     * result is always 0.
     */
    public int startRecording(String outputFile, boolean on) {
        Log.d(TAG, "start or stop recording: " + on);
        synchronized (this) {
            if (on) {
                if (sVideoAudioMuxer.isRunning()) {
                    Log.d(TAG, "VideoAudioMuxer is running");
                    return 0;
                } else {
                    mOutputFile = new File(outputFile);
                    sVideoAudioMuxer.stop();
                    sVideoAudioMuxer.start(mOutputFile, true);
                    mEncodeStatus |= RECODING_STATUS;
                    startEncoding();
                }
            } else {
                sVideoAudioMuxer.stop();
                mEncodeStatus &= ~RECODING_STATUS;
                stopEncoding();
            }
        }
        return 0;
    }

    /**
     * Bit i is set when RTMP slot i (0 to 2) is live. For example, slots 0 and 2 give 5.
     */
    public int getRtmpStatus() {
        int current_status = 0;
        if (mRtmpManager != null) {
            for (int i = 0; i < 3; i++) {
                if (mRtmpManager.isRtmpLiving(i)) {
                    current_status |= (1 << i);
                }
            }
        }
        return  current_status;

    }

    public long getRtmpSendBytes(int idx) {
        return  mRtmpManager.getRtmpSendBytes(idx);
    }

    /**
     * Turning on records the rotation and the stream size and frame rate, then starts the slot and
     * sets the RTMP bit. Turning off stops only this slot. The bit and the manager are released
     * only when no slot is still live.
     */
    public int startRtmp(int idx, String host, String streamName, boolean on, int rotation) {
        synchronized (this) {
            if (on) {
                mIsRotation = false;
                if (rotation != 0) {
                    mIsRotation = true;
                    mRotation = rotation;
                }
                mRtmpManager.setVideoSize(mStreamWidth, mStreamHeight, mFps);

                mRtmpManager.startRtmp(idx, host,streamName);
                mEncodeStatus |= RTMP_STATUS;
                startEncoding();
                mRtmpManager.start();
            } else {
                mRtmpManager.stopRtmp(idx);
                if (getRtmpStatus() == 0) {
                    mEncodeStatus &= ~RTMP_STATUS;
                    stopEncoding();
                    mRtmpManager.stop();
                    mRtmpManager.release();
                }
            }
        }
        return 0;
    }

    public int startRtmp(int idx, String host, String streamName, boolean on) {
        return startRtmp(idx, host, streamName, on, 0);
    }

    public int startRtmp(String host, String streamName, boolean on) {
        return 0;
    }

    public int setZoomStatus(boolean enable, float x, float y) {
        return 0;
    }

    /**
     * Disabling keeps the old intensities. New values are stored and flagged for updateBeautyFace
     * only when enabled and at least one of them has changed.
     */
    public void setBeautyFace(boolean enabled,float eyeIntensity,float cheekIntensity,float whiteIntensity,float SmoothIntensity){
        synchronized (this) {
            mBeautyEnabled = enabled;
            if (mBeautyEnabled &&
                    ((whiteIntensity != mWhiteIntensity)
                            || (SmoothIntensity != mSmoothIntensity)
                            || (cheekIntensity != mCheekIntensity)
                            || (eyeIntensity != mEyeIntensity)
                    )) {
                mWhiteIntensity = whiteIntensity;
                mSmoothIntensity = SmoothIntensity;
                mCheekIntensity = cheekIntensity;
                mEyeIntensity = eyeIntensity;
                mNeedUpdateIntensity = true;
            }
        }
    }

    public void setMirrorStatus(int mirrorStatus) {
        this.mMirror = mirrorStatus;
    }

    /**
     * Applied on the GL thread so a draw sees all three values together. lutFile is the .cube
     * file's path.
     */
    public void setLut(final boolean lutState, final String lutFile, final float mixRatio) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GLVideoViewMulti.this.mLutOn = lutState;
                GLVideoViewMulti.this.mLutPath = lutFile;
                GLVideoViewMulti.this.mLutPer = mixRatio;
            }
        });
    }


    /**
     * The screen's look: type 1000 with the name of a .cube file in the LUT folder shows that LUT
     * in full. Any other type (no look, or a built-in look, whose tables only the native streamer
     * has) shows none.
     */
    public void setLookStatus(int type, String lutName) {
        boolean custom = type == 1000 && lutName != null && lutName.length() > 0;
        setLut(custom, custom ? Utils.getLutFileDir(mContext) + "//" + lutName : "", 0);
    }

    /**
     * Limits a value to the range from min to max. For example, 1.5 with 0 and 1 gives 1.
     */
    private float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

}
