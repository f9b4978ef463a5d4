/*
 * read or _read loads the bytes and parse indexes every image descriptor, keeping only offsets
 * into the byte array. readFrameBitmap and readFramePixels call renderFrame, which replays images
 * onto the shared screen array mCanvas from its current position or from a stored key screen.
 * drawImage then LZW-decodes each image from the bytes on demand. The public entry points are
 * synchronized because they share mCanvas and its index.
 */
package ua.taltetec.viewutils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import ua.taltetec.common.ExHelper;

/**
 * Java GIF decoder for streams (raw resources). read copies the whole stream into memory, so the
 * caller may close it right after. Frames are composited at the logical-screen size with their
 * disposal methods and transparency, and can be read in any order: the screen state before every
 * KEY_STEP-th frame is kept, so a backward seek redraws at most KEY_STEP frames.
 */
public class GifDecoder3 extends BasicDecoderData {
    /**
     * Key screens are stored before frames 0, 16, 32 and so on. For example, a seek back to frame
     * 40 starts from the screen kept before frame 32 and draws 9 images.
     */
    private static final int KEY_STEP = 16;

    /**
     * One image of the file, with the settings of the graphic control extension before it. The
     * pixels are not stored; mDataOffset points into mData where the LZW data begins, and
     * mCodeSize is the LZW minimum code size.
     */
    private static class GifImage {
        int mX, mY, mWidth, mHeight;
        int[] mPalette;
        boolean mInterlaced;
        /**
         * mTransparent is a palette index or -1. mDisposal is the GIF disposal method. mDelay is
         * in hundredths of a second.
         */
        int mTransparent, mDisposal, mDelay;
        int mCodeSize, mDataOffset;
    }

    /**
     * The whole file, held as long as the frames are, because every render decodes again from it.
     */
    private byte[] mData = null;
    private ArrayList<GifImage> mImages = new ArrayList<GifImage>();
    /**
     * Together with mCanvasIndex this is the decoding position; renderFrame moves it forward, or
     * back to a key screen.
     */
    private int[] mCanvas = null;           // Screen before drawing image mCanvasIndex
    private int mCanvasIndex = 0;
    /**
     * One slot per KEY_STEP images, filled the first time rendering passes that frame. A null slot
     * means that frame has not been reached yet.
     */
    private int[][] mKeyCanvases = null;

    public GifDecoder3(double defaultDelay, Frame.FrameMode frame_mode) {
        super(defaultDelay, frame_mode);

        // Frames use RGB_565, the 16-bit layout that readFramePixels packs.
        setConfig(Frame.Config.RGB_565);
    }

    @Override
    public synchronized void clear() {
        // Dropping the bytes and canvases lets the next parse start from an empty image list.
        mData = null;
        mImages.clear();
        mCanvas = null;
        mKeyCanvases = null;

        super.clear();
    }

    @Override
    public synchronized int read(InputStream is, int frame_index) {
        try {
            // parse appends to mImages, so the images of an earlier stream must be cleared first.
            clear();

            // Success needs a GIF header with at least one image, a valid base state and a
            // readable frame_index. The result is then the frame count.
            if (parse(readBytes(is)) > 0 && isValid() && readFrame(frame_index) >= 0) {
                return getFramesAmount();
            }
        } catch (Throwable e) {
            // Any throwable is reported to the listener when one is set, and -1 is returned.
            if (mListener != null) {
                mListener.onDecoderException(e, "GifDecoder3.read");
            }
        }

        return -1;
    }

    @Override
    protected int _read(String iFilePath, int frame_index) {
        // Parses the file into this decoder without rendering a frame; the result is the frame
        // count, or -1.
        int Result = -1;
        try {
            InputStream Is = new FileInputStream(iFilePath);
            try {
                Result = parse(readBytes(Is));
            } finally {
                Is.close();
            }
        } catch (IOException e) {
            // An I/O error is passed to processException and leaves the result at -1.
            ExHelper.processException(e);
        }

        return Result;
    }

    private static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream Buffer = new ByteArrayOutputStream();
        byte[] Chunk = new byte[16384];
        int Count;
        // Reads until the stream returns 0 or -1.
        while ((Count = is.read(Chunk)) > 0) {
            Buffer.write(Chunk, 0, Count);
        }

        return Buffer.toByteArray();
    }

    @Override
    public String readParamsString(String iFilePath, boolean silentMode) {
        // A separate decoder gathers the file's info, so this decoder's frames and screen are not
        // disturbed.
        GifDecoder3 Decoder = new GifDecoder3(getDefaultDelay(), Frame.FrameMode.FM_BITMAP);
        Decoder._read(iFilePath, 0);

        return Decoder.getMediaInfo();
    }

    /**
     * One-shot read of composited frame index into a new Bitmap owned by the caller; null on
     * failure.
     */
    public static Bitmap readFrameBitmap(InputStream is, int index) {
        GifDecoder3 Decoder = new GifDecoder3(BasicFramesView.getDefaultDelay(), Frame.FrameMode.FM_BITMAP);

        return (Decoder.read(is, index) > 0) ? Decoder.getCurrentFrameBitmap() : null;
    }

    @Override
    public synchronized int readFrame(int frame_index) {
        // Only adds this object's lock, so a frame read cannot interleave with read or clear on
        // another thread.
        return super.readFrame(frame_index);
    }

    @Override
    public synchronized int readFrameBitmap(int frameIndex) {
        // As in NativeGifDecoder, an out-of-range index is returned unchanged.
        int Result = frameIndex;
        try {
            if (frameIndex >= 0 && frameIndex < mImages.size()) {
                long StartTime = System.currentTimeMillis();

                Bitmap Image = reallocBitmap();
                // renderFrame returns a full logical-screen ARGB array, so the stride is
                // getWidth().
                Image.setPixels(renderFrame(frameIndex), 0, getWidth(), 0, 0, getWidth(), getHeight());

                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
            Result = -1;
        }

        return Result;
    }

    @Override
    public synchronized int readFramePixels(int frameIndex) {
        int Result = frameIndex;
        try {
            if (frameIndex >= 0 && frameIndex < mImages.size()) {
                long StartTime = System.currentTimeMillis();

                ByteBuffer Data = reallocPixels();
                if (Data != null) {
                    int[] Pixels = renderFrame(frameIndex);
                    // RGB565 in the buffer's native order, as the GL texture upload reads it.
                    synchronized (Data) {
                        // Writing under the buffer's lock keeps other code that locks it from
                        // seeing a half-written frame.
                        Data.position(0);
                        ShortBuffer Shorts = Data.asShortBuffer();
                        for (int Color : Pixels) {
                            // Keeps the top 5, 6 and 5 bits of red, green and blue. For example,
                            // 0xFFFF8040 gives 0xF800 | 0x0400 | 0x0008 = 0xFC08.
                            Shorts.put((short) (((Color >> 8) & 0xF800) | ((Color >> 5) & 0x07E0) | ((Color >> 3) & 0x001F)));
                        }
                        Data.position(0);
                    }
                }

                mLastOperationElapsedTime = System.currentTimeMillis() - StartTime;
            }
        } catch (Throwable e) {
            ExHelper.processException(e);
            Result = -1;
        }

        return Result;
    }

    @Override
    public synchronized double getDelay(int frameIndex) {
        // Hundredths are turned into milliseconds, so an mDelay of 5 gives 50. The result is never
        // below getDefaultDelay(), which also covers frames with a delay of 0.
        double FrameDelay = (frameIndex >= 0 && frameIndex < mImages.size()) ? mImages.get(frameIndex).mDelay * 10.0 : 0.0;

        return Math.max(FrameDelay, getDefaultDelay());
    }

    @Override
    public double getTimeByFrameIndex(int index) {
        // The sum of the delays before the frame, in seconds. With three 100 ms frames, frame 2
        // starts at 0.2.
        if (index < 0 || index >= getFramesAmount()) {
            return -1.0;
        }
        double Result = 0.0;
        for (int i = 0; i < index; i++) {
            Result += getDelay(i);
        }

        return Result / 1000.0;
    }

    @Override
    public int getFrameIndexByTime(double iSec) {
        // Finds the first frame whose end time passes iSec. With 100 ms frames, 0.15 s passes 100
        // after frame 0 and is below 200 after frame 1, so 1 is returned. A negative time, or one
        // past the end, gives -1.
        double Time = 0.0;
        for (int i = 0; iSec >= 0.0 && i < getFramesAmount(); i++) {
            Time += getDelay(i);
            if (iSec * 1000.0 < Time) {
                return i;
            }
        }

        return -1;
    }

    private int readShort(int iPos) {
        // GIF stores 16-bit values low byte first.
        return (mData[iPos] & 0xff) | ((mData[iPos + 1] & 0xff) << 8);
    }

    private int[] readPalette(int iPos, int iSize) {
        // Always 256 entries, so any byte index is in range. Entries past iSize stay 0, which is
        // fully transparent; read ones are opaque.
        int[] Result = new int[256];
        for (int i = 0; i < iSize; i++, iPos += 3) {
            Result[i] = 0xff000000 | ((mData[iPos] & 0xff) << 16) | ((mData[iPos + 1] & 0xff) << 8) | (mData[iPos + 2] & 0xff);
        }

        return Result;
    }

    /**
     * Data sub-blocks are a length byte followed by that many bytes, ending with a zero length.
     * The return value is the position after that terminator.
     */
    private int skipBlocks(int iPos) {
        while (iPos < mData.length) {
            int Size = mData[iPos] & 0xff;
            iPos += Size + 1;
            if (Size == 0) {
                break;
            }
        }

        return iPos;
    }

    /**
     * Indexes the images of mData and fills the decoder params; returns the frame count.
     */
    private int parse(byte[] iData) {
        mData = iData;
        // Only "GIF" is checked, so any version passes. The 13 bytes are the 6-byte header plus
        // the 7-byte logical screen descriptor.
        if (iData.length < 13 || iData[0] != 'G' || iData[1] != 'I' || iData[2] != 'F') {
            return -1;
        }

        int Pos = 13;
        int[] GlobalPalette = new int[256];
        // Bit 0x80 marks a global color table with 2 << (flags & 7) entries. For example, 7 gives
        // 256 entries, or 768 bytes.
        if ((iData[10] & 0x80) != 0) {
            GlobalPalette = readPalette(Pos, 2 << (iData[10] & 7));
            Pos += 3 * (2 << (iData[10] & 7));
        }

        // Graphic control values apply only to the next image and are reset after it.
        int Delay = 0, Transparent = -1, Disposal = 0;
        while (Pos < iData.length) {
            int Code = iData[Pos++] & 0xff;
            if (Code == 0x21) {
                // Graphic control extension: size, flags, delay (1/100 s), transparent index
                if ((iData[Pos] & 0xff) == 0xF9) {
                    int Flags = iData[Pos + 2] & 0xff;
                    Disposal = (Flags >> 2) & 7;
                    Delay = readShort(Pos + 3);
                    // The lowest flag bit says whether the transparent index is in use.
                    Transparent = ((Flags & 1) != 0) ? (iData[Pos + 5] & 0xff) : -1;
                }
                // Skipping sub-blocks from the label onward passes over any extension type,
                // including ones not read here.
                Pos = skipBlocks(Pos + 1);
            } else if (Code == 0x2C) {
                GifImage Image = new GifImage();
                Image.mX = readShort(Pos);
                Image.mY = readShort(Pos + 2);
                Image.mWidth = readShort(Pos + 4);
                Image.mHeight = readShort(Pos + 6);
                // Packed byte: 0x80 marks a local color table, 0x40 interlacing, and the low 3
                // bits give the table size.
                int Flags = iData[Pos + 8] & 0xff;
                Pos += 9;
                // Without a local table the image shares the global array, which is all zeros when
                // the file has no global table.
                Image.mPalette = GlobalPalette;
                if ((Flags & 0x80) != 0) {
                    Image.mPalette = readPalette(Pos, 2 << (Flags & 7));
                    Pos += 3 * (2 << (Flags & 7));
                }
                Image.mInterlaced = (Flags & 0x40) != 0;
                Image.mTransparent = Transparent;
                Image.mDisposal = Disposal;
                Image.mDelay = Delay;
                Image.mCodeSize = iData[Pos++] & 0xff;
                Image.mDataOffset = Pos;
                // The image data is only skipped here; it is decoded each time the image is drawn.
                Pos = skipBlocks(Pos);
                mImages.add(Image);

                Delay = 0;
                Transparent = -1;
                Disposal = 0;
            } else {
                // The trailer, or any byte that is neither an extension nor an image, ends the
                // scan.
                break;
            }
        }

        mDecoderParams.setCodecName("Gif89a Java");
        // The first six bytes, such as "GIF89a".
        mDecoderParams.setVersion(new String(iData, 0, 6));
        // The logical screen size, not an image size; every image is clipped to it.
        setWidth(readShort(6));
        setHeight(readShort(8));
        setSize(iData.length);
        mDecoderParams.setFramesAmount(mImages.size());
        mDecoderParams.setDuration(calculateDuration());

        mCanvas = new int[getWidth() * getHeight()];
        mCanvasIndex = 0;
        // Ceiling division: for example, 17 images need 2 key slots.
        mKeyCanvases = new int[(mImages.size() + KEY_STEP - 1) / KEY_STEP][];

        return mImages.size();
    }

    /**
     * Returns a new array with the screen after drawing image iIndex.
     */
    private int[] renderFrame(int iIndex) {
        // mCanvasIndex is already past the last image drawn, so reading that same frame again also
        // rewinds to a key screen.
        if (iIndex < mCanvasIndex) {
            int Key = iIndex / KEY_STEP;
            while (mKeyCanvases[Key] == null) {
                Key--;
            }
            // A copy, so the stored key screen stays intact for later seeks.
            mCanvas = mKeyCanvases[Key].clone();
            mCanvasIndex = Key * KEY_STEP;
        }

        int[] Result = null;
        for (; mCanvasIndex <= iIndex; mCanvasIndex++) {
            // The key screen is the state before this image is drawn, matching what renderFrame
            // restores.
            if (mCanvasIndex % KEY_STEP == 0 && mKeyCanvases[mCanvasIndex / KEY_STEP] == null) {
                mKeyCanvases[mCanvasIndex / KEY_STEP] = mCanvas.clone();
            }

            GifImage Image = mImages.get(mCanvasIndex);
            // Disposal 3 restores the screen as it was before the image, so that screen is copied
            // first. Disposal 2 clears the image area to 0, which is transparent; other methods
            // keep the drawn pixels.
            int[] Previous = (Image.mDisposal == 3) ? mCanvas.clone() : null;
            drawImage(Image);
            if (mCanvasIndex == iIndex) {
                // Copied before disposal, because disposal only affects what the next image is
                // drawn over.
                Result = mCanvas.clone();
            }

            if (Image.mDisposal == 2) {
                for (int y = Image.mY; y < Math.min(Image.mY + Image.mHeight, getHeight()); y++) {
                    for (int x = Image.mX; x < Math.min(Image.mX + Image.mWidth, getWidth()); x++) {
                        mCanvas[y * getWidth() + x] = 0;
                    }
                }
            } else if (Previous != null) {
                mCanvas = Previous;
            }
        }

        return Result;
    }

    private void drawImage(GifImage iImage) {
        byte[] Indexes = decodeLzw(iImage);
        int H = iImage.mHeight;
        // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
        // 2, every 2nd from 1.
        int Pass1 = (H + 7) / 8, Pass2 = (H + 3) / 8, Pass3 = (H + 1) / 4;

        for (int Row = 0; Row < H; Row++) {
            int Line = Row;
            if (iImage.mInterlaced) {
                Line = (Row < Pass1) ? Row * 8 :
                        (Row < Pass1 + Pass2) ? (Row - Pass1) * 8 + 4 :
                        (Row < Pass1 + Pass2 + Pass3) ? (Row - Pass1 - Pass2) * 4 + 2 :
                        (Row - Pass1 - Pass2 - Pass3) * 2 + 1;
            }
            int y = iImage.mY + Line;
            // Rows below the screen are skipped; columns past its right edge are cut by the loop
            // below.
            if (y >= getHeight()) {
                continue;
            }
            for (int Col = 0; Col < iImage.mWidth && iImage.mX + Col < getWidth(); Col++) {
                int Index = Indexes[Row * iImage.mWidth + Col] & 0xff;
                // A transparent index leaves the pixel underneath as it is.
                if (Index != iImage.mTransparent) {
                    mCanvas[y * getWidth() + iImage.mX + Col] = iImage.mPalette[Index];
                }
            }
        }
    }

    /**
     * Decodes the image's LZW sub-blocks into one palette index per pixel. Pixels the data does not
     * reach stay transparent.
     */
    private byte[] decodeLzw(GifImage iImage) {
        int Count = iImage.mWidth * iImage.mHeight;
        byte[] Result = new byte[Count];
        // Prefilled with the transparent index when there is one, otherwise index 0.
        if (iImage.mTransparent >= 0) {
            Arrays.fill(Result, (byte) iImage.mTransparent);
        }

        // For example, with a code size of 2: Clear is 4, End is 5, the first free code is 6 and
        // codes start 3 bits wide.
        int Clear = 1 << iImage.mCodeSize, End = Clear + 1;
        int CodeSize = iImage.mCodeSize + 1, Avail = Clear + 2, OldCode = -1, First = 0;
        // 4096 entries cover every 12-bit code, the widest GIF allows.
        short[] Prefix = new short[4096];
        byte[] Suffix = new byte[4096];
        // One longer than the table, because the KwKwK case pushes an extra character before the
        // chain.
        byte[] Stack = new byte[4097];
        for (int i = 0; i < Clear; i++) {
            Suffix[i] = (byte) i;
        }

        int Pos = iImage.mDataOffset, BlockLeft = 0, Bits = 0, Datum = 0, n = 0;
        while (n < Count) {
            // Codes are read low bits first across sub-block boundaries. A zero-length block or
            // the end of the data stops decoding with the pixels produced so far.
            while (Bits < CodeSize) {
                if (BlockLeft == 0) {
                    BlockLeft = (Pos < mData.length) ? (mData[Pos++] & 0xff) : 0;
                    if (BlockLeft == 0) {
                        return Result;
                    }
                }
                if (Pos >= mData.length) {
                    return Result;
                }
                Datum |= (mData[Pos++] & 0xff) << Bits;
                Bits += 8;
                BlockLeft--;
            }
            int Code = Datum & ((1 << CodeSize) - 1);
            Datum >>>= CodeSize;
            Bits -= CodeSize;

            if (Code == Clear) {
                CodeSize = iImage.mCodeSize + 1;
                Avail = Clear + 2;
                OldCode = -1;
                continue;
            }
            if (Code == End) {
                break;
            }
            // The first code after a Clear is a single character and adds no table entry.
            if (OldCode == -1) {
                First = Suffix[Code] & 0xff;
                Result[n++] = (byte) First;
                OldCode = Code;
                continue;
            }

            int InCode = Code, Top = 0;
            // A code not yet in the table can only mean the previous string plus its own first
            // character.
            if (Code >= Avail) {
                Stack[Top++] = (byte) First;
                Code = OldCode;
            }
            // Follows the prefix chain back to a root character; the stack reverses the collected
            // suffixes into output order.
            while (Code >= Clear) {
                Stack[Top++] = Suffix[Code];
                Code = Prefix[Code];
            }
            First = Suffix[Code] & 0xff;
            Stack[Top++] = (byte) First;
            // Output stops at the pixel count even if the code's string is longer.
            while (Top > 0 && n < Count) {
                Result[n++] = Stack[--Top];
            }

            // The new entry is the previous string plus the first character of this one. The width
            // grows by a bit when the next free code needs it, up to 12; for example, 3-bit codes
            // become 4-bit when Avail reaches 8.
            if (Avail < 4096) {
                Prefix[Avail] = (short) OldCode;
                Suffix[Avail] = (byte) First;
                Avail++;
                if (Avail == (1 << CodeSize) && CodeSize < 12) {
                    CodeSize++;
                }
            }
            // Stores the code as read, not the one substituted in the KwKwK case.
            OldCode = InCode;
        }

        return Result;
    }
}
