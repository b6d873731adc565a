package com.zalnera.flyweb;

import java.io.IOException;
import java.io.InputStream;

/** <code>InputStream</code> decorator that counts input bytes. */
//输入流计数器，可用来显示读取了多少字节。
class CountingInputStream extends InputStream
{

    protected InputStream source;
    protected int bytesRead = 0;
    /**
     * bytesRead counts bytes delivered or skipped. Mode 3 reads one byte at a time, mode 4 caps
     * block reads at 256 bytes, and any other mode passes reads straight through.
     */
    private byte mode;

    /** Creates a new instance of CountingInputStream */
    public CountingInputStream(InputStream source,byte mode)
    {
        this.source = source;
        this.mode=mode;
    }

    /** Returns the number of bytes that be read from this input 
     * stream without blocking.
     *
     * @return number of bytes that can be read from this input 
     * stream without blocking.
     * @throws IOException on error
     */
    public int available() throws java.io.IOException
    {
        return source.available();
    }
        
    /** Closes this input stream and releases any system resources 
     * associated with the stream.  
     *
     * @throws IOException on error
     */
    public void close() throws java.io.IOException
    {
        source.close();
    }

    /** Reads the next byte of data from the input stream.
     * 
     * @return Value in the range 0 to 255 or -1 if the end of the stream is reached.
     * @throws IOException on error
     */
    public int read() throws java.io.IOException
    {
        int result = source.read();
        // End of stream (-1) is not counted.
        if (result != -1)
            ++bytesRead;
        return result;
    }

    /** Reads some number of bytes from the input stream. 
     * 
     * @param buf Buffer to copy bytes to.
     * @return Count of bytes actually read or -1 if end of
     * the stream reached.
     * @throws IOException on error
     */
    public int read(byte[] buf) throws java.io.IOException
    {
        // Routed through the three-argument read so the mode rules and counting apply.
        return read(buf, 0, buf.length);
    }

    /** Reads at most <code>len</code> bytes from the input stream and stores 
     * them in the byte array <code>b</code> starting at <code>off</code>.
     * 
     * @param buf Buffer to copy bytes to.
     * @param ofs Offset within buf to store bytes.
     * @param len Maximum number of bytes to read.
     * @return Count of bytes actually read or -1 if end of
     * the stream was reached.
     * @throws IOException on error
     */
    public int read(byte[] buf, int ofs, int len) throws java.io.IOException
    {
        if (mode==3) { //模式3下逐字节读取

            // behave as described in InputStream.read(byte[],int,int)
            if (ofs < 0 || len < 0 || ofs + len > buf.length)
            {
                throw new IndexOutOfBoundsException();
            }

            int count = 0;
            // Fills until len bytes are read or the stream ends. On end it returns the partial
            // count, and -1 only if nothing was read. A len of 0 returns 0.
            while (count < len)
            {
                int cByte = source.read();
                if (cByte != -1)
                {
                    ++bytesRead;
                    buf[ofs + count++] = (byte) cByte;
                }
                else if (count == 0)
                {
                    return -1;
                }
                else
                {
                    break;
                }
            }
            return count;
        }
        else if (mode==4 && len >256) //模式4下每次最多读取256字节
        	len=256;
      // Under mode 4 a request for 1000 bytes returns at most 256, so callers must loop.
      int result = source.read(buf, ofs, len);

        // Only positive results are added; -1 and 0 leave the total unchanged.
        if (result >0) {
            bytesRead += result;
        }
        return result;
    }

    /** Skips over and discards <code>n</code> bytes of data from the input stream.
     * 
     * @param n Count of bytes to skip
     * @return Actual number of skipped bytes
     * @throws IOException on error
     */
    public long skip(long n) throws java.io.IOException
    {
        long result = source.skip(n);
        // Skipped bytes are counted as if they had been read.
        if (result > 0)
        {
            bytesRead += result;
        }
        return result;
    }
}
