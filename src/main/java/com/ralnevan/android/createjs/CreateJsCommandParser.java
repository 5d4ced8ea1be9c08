/*
 * Parses comma-separated command strings and turns each into a call on a Delegate. A call to
 * parse() must start with the token "createjs", then reads a command code followed by its values.
 * Each command handler stores values in the shared mParameters array, counted by mIndex, and calls
 * the delegate once its value count is reached. The handler then calls reset() so the next token
 * is read as a command. Canvas data is decoded on a single background worker, so
 * Delegate.loadCanvas arrives on that thread while every other callback runs on the caller's
 * thread.
 */
package com.ralnevan.android.createjs;

import java.nio.Buffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CreateJsCommandParser
{
    /**
     * With a core size of zero and core timeout allowed, the worker thread exits after one idle
     * second and is recreated on the next task.
     */
    private static final int KEEP_ALIVE_SECONDS = 1;
    private static final int CORE_POOL_SIZE = 0;
    /**
     * A single worker with an unbounded queue runs canvas decodes one at a time, in the order they
     * were submitted.
     */
    private static final int MAXIMUM_POOL_SIZE = 1;
    
    /**
     * Size of the scratch parameter array; the longest command, DRAW_PARTIAL, uses nine slots.
     */
    private static final int PARAMETERS = 16;

    /**
     * Matrix values arrive in thousandths, e.g. 1500 becomes 1.5.
     */
    private static final float TRANSFORM_SCALE = 0.001f;
    /**
     * Positions and sizes arrive in tenths of a pixel, e.g. 125 becomes 12.5.
     */
    private static final float PIXEL_SCALE = 0.1f;
    /**
     * Maps 0..255 to 0..1, e.g. 128 becomes about 0.502.
     */
    private static final float ALPHA_SCALE = 1.0f / 255.0f;
    
    /**
     * Receives decoded commands. Every method runs on the thread that calls parse(), except
     * loadCanvas, which runs on the executor thread.
     */
    public interface Delegate
    {
        public void resetView(int id);
        public void loadCanvas(int id, int format, int width, int height, Buffer data);
        public void loadImage(int id, String value);
        public void unloadTexture(int id);
        public void setAlpha(float alpha);
        public void setComposition(int type);
        public void setTransform(float m1, float m2, float m3, float m4, float dx, float dy);
        public void drawImage(int id, float dx, float dy, float width, float height);
        public void drawPartialImage(int id, float dx, float dy, float width, float height, float sx, float sy, float swidth, float sheight);
        public void beginPaint(int type);
        public void endPaint(int mask);
        public void setView(int x, int y, int width, int height, int device);
        public void setPixelRatio(int width, int height, int ratio);
        public void setPosition(int x, int y);
        public void updateScissor(int x, int y, int width, int height);
        public void destroyScissor();
        public void getMask();
        public void drawMask(int type);
        public void clearCache(int current, int total);
        public void setProgress(int current, int total);
        public void updateCache(int size, String value);
        public void loadSound(int id, String value);
        public void unloadSound(int id);
        public void playSound(int id, int volume, int loop);
        public void stopSound(int id);
        public void setVolume(int id, int volume);
        public void initializeView(int id);
    }

    /**
     * Command codes read in the COMMAND state. Any code at or above MAX makes parse() return -1.
     */
    private class Command
    {
        static final int RESET              = 0;
        static final int LOAD_CANVAS8888    = 1;
        static final int LOAD_CANVAS4444    = 2;
        static final int LOAD_IMAGE8888     = 3;
        static final int LOAD_IMAGE4444     = 4;
        static final int UNLOAD_TEXTURE     = 5;
        static final int BEGIN_PAINT        = 6;
        static final int END_PAINT          = 7;        
        static final int SET_ALPHA          = 8;
        static final int SET_COMPOSITION    = 9;
        static final int SET_TRANSFORM      = 10;
        static final int DRAW_IMAGE         = 11;
        static final int DRAW_PARTIAL       = 12;
        static final int SET_VIEW           = 13;
        static final int SET_PIXELRATIO     = 14;
        static final int SET_POSITION       = 15;
        static final int UPDATE_SCISSOR     = 16;
        static final int DESTROY_SCISSOR    = 17;
        static final int GET_MASK           = 18;
        static final int DRAW_MASK          = 19;
        static final int CLEAR_CACHE        = 20;
        static final int SET_PROGRESS       = 21;
        static final int UPDATE_CACHE       = 22;
        static final int LOAD_SOUND         = 23;
        static final int UNLOAD_SOUND       = 24;
        static final int PLAY_SOUND         = 25;
        static final int STOP_SOUND         = 26;
        static final int SET_VOLUME         = 27;
        static final int SET_DEVICE         = 28;
        
        static final int MAX                = 29;
        static final int UNKNOWN            = -1;
        
        private Command() {}
    }

    /**
     * Parser states. A call moves from SIGNATURE to COMMAND, then alternates between PARAMETERS
     * and COMMAND as each command completes.
     */
    private class State
    {
        static final int COMMAND    = 0;
        static final int PARAMETERS = 1;
        static final int SIGNATURE  = 2;
        
        private State() {}
    }
    
    private final ThreadPoolExecutor mThreadPoolExecutor;
    private final Delegate mDelegate;

    private int mCommand;
    /**
     * Number of values already consumed for the current command; it is also the next write slot in
     * mParameters.
     */
    private int mIndex;
    private int mState;
    /**
     * Scratch storage shared by all commands and never cleared, so slots above the current
     * command's count hold values from earlier commands.
     */
    private int[] mParameters;
    /**
     * Device selected by SET_DEVICE. It survives reset() and separate parse() calls, and it is
     * passed to initializeView when BEGIN_PAINT is read.
     */
    private int mDevice;

    public CreateJsCommandParser(Delegate delegate)
    {
        mDelegate = delegate;
        mThreadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
        mParameters = new int[PARAMETERS];
        mDevice = 0;
        // parse() always overwrites this state with SIGNATURE, so this call only gives the fields
        // defined starting values.
        reset();
    }
    
    // Parses a comma separated stream: a "createjs" signature followed by commands and their parameters.
    public int parse(String data)
    {
        final int length = data.length();

        // Every call starts over at the signature, so a command cannot be split across two parse()
        // calls.
        mState = State.SIGNATURE;
        
        for (int i = 0; i < length; )
        {
            String value;
            // A trailing comma ends the loop without producing an empty token. Two adjacent commas
            // produce an empty token, which Integer.parseInt rejects with NumberFormatException.
            final int comma = data.indexOf(',', i);
            if (comma >= 0)
            {
                value = data.substring(i, comma);
                i = comma + 1;
            }
            else
            {
                value = data.substring(i);
                i = length;
            }
            
            switch (mState)
            {
            case State.COMMAND:
                // Negative codes pass this check. They fail later at the default branch, once
                // their first value arrives.
                if ((mCommand = Integer.parseInt(value)) < Command.MAX)
                {
                    mState = State.PARAMETERS;
                    mIndex = 0;
                    
                    if (mCommand == Command.BEGIN_PAINT)
                    {
                        // The view is initialized with the current device as soon as the command
                        // code is read, before its paint-type value.
                        mDelegate.initializeView(mDevice);
                    }
                }
                else
                {
                    // State is left as it is here; the next parse() call sets SIGNATURE again
                    // anyway.
                    return -1;
                }
                break;
                
            case State.PARAMETERS:
                // A command acts only after its values are read, so a single-value command at the
                // very end of the data never reaches the delegate. For example, "createjs,8,255"
                // calls setAlpha(1.0), while "createjs,8" does nothing.
                switch (mCommand)
                {
                case Command.RESET:
                    // Example: "createjs,0,2" calls resetView(2).
                    parseReset(Integer.parseInt(value));
                    break;
                    
                case Command.LOAD_CANVAS8888:
                    // Canvas commands take three values: an id, a value that is not stored, and
                    // the encoded data.
                    parseLoadCanvas(value, 1, false);
                    break;
                    
                case Command.LOAD_CANVAS4444:
                    parseLoadCanvas(value, 1, false);
                    break;
                    
                case Command.LOAD_IMAGE8888:
                    // Image commands take the same three-value shape but pass the third value
                    // straight to loadImage.
                    parseLoadImage(value, 1, true);
                    break;

                case Command.LOAD_IMAGE4444:
                    parseLoadImage(value, 1, true);
                    break;

                case Command.UNLOAD_TEXTURE:
                    parseUnloadTexture(Integer.parseInt(value));
                    break;
                    
                case Command.BEGIN_PAINT:
                    parseBeginPaint(Integer.parseInt(value));
                    break;
                    
                case Command.END_PAINT:
                    parseEndPaint(Integer.parseInt(value));
                    break;

                case Command.SET_ALPHA:
                    parseSetAlpha(Integer.parseInt(value));
                    break;

                case Command.SET_COMPOSITION:
                    parseSetComposition(Integer.parseInt(value));
                    break;

                case Command.SET_TRANSFORM:
                    parseSetTransform(Integer.parseInt(value));
                    break;

                case Command.DRAW_IMAGE:
                    parseDrawImage(Integer.parseInt(value));
                    break;

                case Command.DRAW_PARTIAL:
                    parseDrawPartialImage(Integer.parseInt(value));
                    break;

                case Command.SET_VIEW:
                    parseSetView(Integer.parseInt(value));
                    break;
                
                case Command.SET_PIXELRATIO:
                    parseSetPixelRatio(Integer.parseInt(value));
                    break;
                    
                case Command.SET_POSITION:
                    parseSetPosition(Integer.parseInt(value));
                    break;

                case Command.UPDATE_SCISSOR:
                    parseUpdateScissor(Integer.parseInt(value));
                    break;
                    
                case Command.DESTROY_SCISSOR:
                    // This command still consumes one value before acting, although the value is
                    // not forwarded.
                    parseDestroyScissor(value);
                    break;
                    
                case Command.GET_MASK:
                    parseGetMask(value);
                    break;

                case Command.DRAW_MASK:
                    parseDrawMask(Integer.parseInt(value));
                    break;
                    
                case Command.CLEAR_CACHE:
                    parseClearCache(Integer.parseInt(value));
                    break;

                case Command.SET_PROGRESS:
                    parseSetProgress(Integer.parseInt(value));
                    break;

                case Command.UPDATE_CACHE:
                    parseUpdateCache(value);
                    break;
                    
                case Command.LOAD_SOUND:
                    parseLoadSound(value);
                    break;

                case Command.UNLOAD_SOUND:
                    parseUnloadSound(Integer.parseInt(value));
                    break;

                case Command.PLAY_SOUND:
                    parsePlaySound(Integer.parseInt(value));
                    break;

                case Command.STOP_SOUND:
                    parseStopSound(Integer.parseInt(value));
                    break;

                case Command.SET_VOLUME:
                    parseSetVolume(Integer.parseInt(value));
                    break;

                case Command.SET_DEVICE:
                    parseSetDevice(Integer.parseInt(value));
                    break;
                    
                default:
                    // Reached only for negative command codes, since codes 0..28 all have a case.
                    return -1;
                }
                break;
                
            case State.SIGNATURE:
                // The signature must match exactly, case included; anything else returns -1 at
                // once.
                if (value.equals("createjs"))
                {
                    mState = State.COMMAND;
                }
                else
                {
                    return -1;
                }
                break;
            }
        }
        
        // Drops any command whose values were cut off by the end of the data.
        reset();
        
        // Success is reported even when the final command was incomplete.
        return 0;
    }
    
    /**
     * Returns to waiting for a command code. mDevice and the contents of mParameters are left
     * untouched.
     */
    private final void reset()
    {
        mState = State.COMMAND;
        mCommand = Command.UNKNOWN;
        mIndex = 0;
    }
    
    private final int parseReset(int device)
    {
        mDelegate.resetView(device);
        reset();
        return 0;
    }

    private final int parseLoadCanvas(String value, int type, boolean smooth)
    {
        // Only the first value, the texture id, is kept; the second value only advances mIndex.
        if (mIndex == 0)
        {
            mParameters[0] = Integer.parseInt(value);
        }
        
        if (++mIndex == 3)
        {
            // Only decode data whose length is a multiple of four.
            if ((value.length() & 3) == 0)
            {
                CreateTextureTask task = new CreateTextureTask(mDelegate, value, mParameters[0]);
                // Decoding runs asynchronously, so parse() may return, and later draw commands may
                // reach the delegate, before loadCanvas is called.
                mThreadPoolExecutor.execute(task);
            }
            
            reset();
        }
        
        return 0;
    }
    
    private final int parseLoadImage(String value, int type, boolean smooth)
    {
        if (mIndex == 0)
        {
            mParameters[0] = Integer.parseInt(value);
        }
        
        if (++mIndex == 3)
        {
            mDelegate.loadImage(mParameters[0], value);
            reset();
        }
        
        return 0;
    }

    private final int parseUnloadTexture(int id)
    {
        mDelegate.unloadTexture(id);
        reset();
        return 0;
    }

    private final int parseBeginPaint(int type)
    {
        mDelegate.beginPaint(type);
        reset();
        return 0;
    }

    private final int parseEndPaint(int mask)
    {
        mDelegate.endPaint(mask);
        reset();
        return 0;
    }

    private final int parseSetAlpha(int alpha)
    {
        // Example: 51 becomes 51 / 255 = 0.2.
        mDelegate.setAlpha((float)alpha * ALPHA_SCALE);
        reset();
        return 0;
    }

    private final int parseSetComposition(int index)
    {
        mDelegate.setComposition(index);
        reset();
        return 0;
    }

    /**
     * Collects six values. Example: "10,1000,0,0,1000,50,-25" calls setTransform(1.0, 0, 0, 1.0,
     * 5.0, -2.5).
     */
    private final int parseSetTransform(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 6)
        {
            mDelegate.setTransform(
                    (float)mParameters[0] * TRANSFORM_SCALE,
                    (float)mParameters[1] * TRANSFORM_SCALE,
                    (float)mParameters[2] * TRANSFORM_SCALE,
                    (float)mParameters[3] * TRANSFORM_SCALE,
                    (float)mParameters[4] * PIXEL_SCALE,
                    (float)mParameters[5] * PIXEL_SCALE);
            reset();
        }
        
        return 0;
    }

    /**
     * Collects an id and four tenth-pixel values. Example: "11,3,100,200,640,480" calls
     * drawImage(3, 10, 20, 64, 48).
     */
    private final int parseDrawImage(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 5)
        {
            mDelegate.drawImage(
                    mParameters[0],
                    (float)mParameters[1] * PIXEL_SCALE,
                    (float)mParameters[2] * PIXEL_SCALE,
                    (float)mParameters[3] * PIXEL_SCALE,
                    (float)mParameters[4] * PIXEL_SCALE);
            reset();
        }
        
        return 0;
    }

    /**
     * Collects an id plus eight tenth-pixel values: the destination rectangle, then the source
     * rectangle.
     */
    private final int parseDrawPartialImage(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 9)
        {
            mDelegate.drawPartialImage(
                    mParameters[0],
                    (float)mParameters[1] * PIXEL_SCALE,
                    (float)mParameters[2] * PIXEL_SCALE,
                    (float)mParameters[3] * PIXEL_SCALE,
                    (float)mParameters[4] * PIXEL_SCALE,
                    (float)mParameters[5] * PIXEL_SCALE,
                    (float)mParameters[6] * PIXEL_SCALE,
                    (float)mParameters[7] * PIXEL_SCALE,
                    (float)mParameters[8] * PIXEL_SCALE);
            reset();
        }
        
        return 0;
    }

    /**
     * Collects five values and passes them unscaled; the fifth fills the device argument.
     */
    private final int parseSetView(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 5)
        {
            mDelegate.setView(
                    mParameters[0],
                    mParameters[1],
                    mParameters[2],
                    mParameters[3],
                    mParameters[4]);
            reset();
        }
        
        return 0;
    }
    
    /**
     * Collects three unscaled values: width, height and ratio.
     */
    private final int parseSetPixelRatio(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 3)
        {
            mDelegate.setPixelRatio(
                    mParameters[0],
                    mParameters[1],
                    mParameters[2]);
            reset();
        }
        
        return 0;
    }

    /**
     * Collects two unscaled coordinates.
     */
    private final int parseSetPosition(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 2)
        {
            mDelegate.setPosition(
                    mParameters[0],
                    mParameters[1]);
            reset();
        }
        
        return 0;
    }
    
    /**
     * Collects four unscaled values: x, y, width and height.
     */
    private final int parseUpdateScissor(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 4)
        {
            mDelegate.updateScissor(
                    mParameters[0],
                    mParameters[1],
                    mParameters[2],
                    mParameters[3]);
            reset();
        }
        
        return 0;
    }
    
    private final int parseDestroyScissor(String value)
    {
        mDelegate.destroyScissor();
        reset();
        return 0;
    }
    
    /**
     * As with DESTROY_SCISSOR, the value is consumed but not forwarded.
     */
    private final int parseGetMask(String value)
    {
        mDelegate.getMask();
        reset();
        return 0;
    }
    
    private final int parseDrawMask(int id)
    {
        mDelegate.drawMask(id);
        reset();
        return 0;
    }
    
    /**
     * Collects two values: current and total.
     */
    private final int parseClearCache(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 2)
        {
            mDelegate.clearCache(
                    mParameters[0],
                    mParameters[1]);
            reset();
        }
        
        return 0;
    }
    
    /**
     * Collects two values: current and total.
     */
    private final int parseSetProgress(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 2)
        {
            mDelegate.setProgress(
                    mParameters[0],
                    mParameters[1]);
            reset();
        }
        
        return 0;
    }
    
    /**
     * The first value is parsed as the size, and the second is passed on as a string without
     * parsing.
     */
    private final int parseUpdateCache(String value)
    {
        if (mIndex == 0)
        {
            mParameters[mIndex++] = Integer.parseInt(value);
        }
        else
        {
            mDelegate.updateCache(mParameters[0], value);
            reset();
        }
        return 0;
    }

    private final int parseLoadSound(String value)
    {
        if (mIndex == 0)
        {
            mParameters[mIndex++] = Integer.parseInt(value);
        }
        else
        {
            // Only the low eight bits of the id are kept, e.g. 300 becomes 44.
            mDelegate.loadSound(mParameters[0] & 0xFF, value);
            reset();
        }
        return 0;
    }

    private final int parseUnloadSound(int id)
    {
        mDelegate.unloadSound(id);
        reset();
        return 0;
    }
    
    /**
     * Collects three values: id, volume and loop.
     */
    private final int parsePlaySound(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 3)
        {
            mDelegate.playSound(
                    mParameters[0],
                    mParameters[1],
                    mParameters[2]);
            reset();
        }
        
        return 0;
    }
    
    private final int parseStopSound(int id)
    {
        mDelegate.stopSound(id);
        reset();
        return 0;
    }
    
    /**
     * Collects two values: id and volume.
     */
    private final int parseSetVolume(int parameter)
    {
        mParameters[mIndex] = parameter;
        
        if (++mIndex == 2)
        {
            mDelegate.setVolume(
                    mParameters[0],
                    mParameters[1]);
            reset();
        }
        
        return 0;
    }
    
    /**
     * Only stores the device for the next BEGIN_PAINT; no delegate method is called.
     */
    private final int parseSetDevice(int value)
    {
        mDevice = value;
        reset();
        return 0;
    }
    
    // Decodes PNG data off the parsing thread and hands the texture to the delegate.
    private static final class CreateTextureTask implements Runnable
    {
        private final Delegate mDelegate;
        private final String mValue;
        private final int mId;
        
        public CreateTextureTask(Delegate delegate, String value, int id)
        {
            mDelegate = delegate;
            mValue = value;
            mId = id;
        };
        
        public final void run()
        {
            // When decoding returns null, no loadCanvas call is made, so the delegate is not told
            // about the failure.
            CreateJsTexture texture = CreateJsTextureFactory.decodePngData(mValue, 0);
            if (texture != null)
            {
                mDelegate.loadCanvas(mId, texture.type, texture.width, texture.height, texture.buffer);
            }
        }
    };
}
