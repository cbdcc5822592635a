/*
 * Reads binary game data from a classpath resource through the single DataInputStream held in
 * input. open must be called before any read; it replaces any stream already open, and close
 * releases it and does nothing when none is open. Multi-byte values are built from single-byte
 * reads: two-byte integers, one- or two-byte variable-length integers, and length-prefixed or
 * line-terminated UTF-8 text. Every read goes through readFully, so running out of data raises an
 * EOFException instead of returning a short result.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 基于DataInputStream的数据读取类
 */
public final class DataReader
{
    // ==================== 字段 ====================

    /** 底层数据输入流 */
    private DataInputStream input;

    // ==================== 静态字段 ====================

    private static int version = 2;

    private static boolean debugMode = false;

    // ==================== 开关 ====================

    /**
     * 打开数据文件
     * @param filePath 文件路径
     * @throws IOException IO异常
     */
    public final void open(String filePath) throws IOException
    {
        // 如果已有流，先关闭
        if (input != null)
        {
            input.close();
            input = null;
        }

        // 打开资源流
        input = new DataInputStream(getClass().getResourceAsStream(filePath));
    }

    /**
     * 关闭数据文件
     * @throws IOException IO异常
     */
    public final void close() throws IOException
    {
        if (input != null)
        {
            input.close();
            input = null;
        }
    }

    /**
     * 跳过指定字节数
     * @param skipCount 跳过字节数
     * @throws IOException IO异常
     */
    public final void skipBytes(int skipCount) throws IOException
    {
        // Skips by reading into a throwaway buffer of skipCount bytes. A skip past the end
        // therefore throws rather than skipping less, and a negative count throws
        // NegativeArraySizeException.
        byte[] buffer = new byte[skipCount];
        input.readFully(buffer);
    }

    /**
     * 读入指定字节到字节数组
     * @param buf 目标字节数组
     * @param offset 偏移量
     * @param length 长度
     * @throws IOException IO异常
     * @return 填充后的字节数组
     */
    public final byte[] readInto(byte[] buf, int offset, int length) throws IOException
    {
        // Fills buf from offset and returns the same array, so callers can chain or reuse it.
        input.readFully(buf, offset, length);
        return buf;
    }

    // ==================== 基本类型读取 ====================

    /**
     * 读取单字节
     * @return 读取的字节
     * @throws IOException IO异常
     */
    public final byte readByte() throws IOException
    {
        byte[] temp = new byte[1];
        // readFully throws at end of data, so a returned -1 is always the byte 0xFF and never an
        // end signal. readLine relies on this to treat 0xFF as its terminator.
        input.readFully(temp);
        return temp[0];
    }

    /**
     * 读取无符号字节(作为short返回)
     * @return 0-255的值
     * @throws IOException IO异常
     */
    public final short readUByteAsShort() throws IOException
    {
        return (short) ByteUtils.toUnsigned(readByte());
    }

    /**
     * 读取小端序16位整数
     * @return 16位整数值
     * @throws IOException IO异常
     */
    public final short readShort() throws IOException
    {
        // The first byte read is passed as the low byte and the second as the high byte.
        byte lowByte = readByte();
        byte highByte = readByte();
        return ByteUtils.readShort(lowByte, highByte, false);
    }

    // ==================== 可变长度整数读取 ====================

    /**
     * 读取可变长度无符号整数(VarInt)
     * 小于128直接返回，大于127需要读取第二字节
     * @return 整数值
     * @throws IOException IO异常
     */
    public final int readVarInt() throws IOException
    {
        // A first byte of 0..127 is the whole value. Above 127, a second byte supplies bits 7 and
        // up, so 0x85 0x02 gives 5 | (2 << 7) = 261. A second byte of 0 or 1 returns the first
        // byte unchanged, so 0x85 0x00 gives 133. At most two bytes are read, which keeps results
        // within 0..32767.
        short b1 = readUByteAsShort();

        if (b1 > 0x7F)
        {
            // 读取第二字节
            short b2 = readUByteAsShort();
            if (b2 != 0 && b2 != 1)
            {
                return (b1 & 0x7F) | (b2 << 7);
            }
            return b1;
        }

        return b1;
    }

    /**
     * 读取可变长度有符号整数(VarShort)
     * @return 整数值
     * @throws IOException IO异常
     */
    public final short readVarShort() throws IOException
    {
        // A non-negative first byte is the value 0..127. A set top bit means a second byte
        // follows: the low 7 bits of each are joined with the first byte lowest, and the second
        // byte's top bit negates the result. For example, 0x85 0x82 gives 5 | (2 << 7) = 261, then
        // -261.
        byte b = readByte();

        if (b < 0)
        {
            byte b2 = readByte();
            short result = (short) ((b & 0x7F) | ((b2 & 0x7F) << 7));

            // 处理负号
            if (b2 < 0)
            {
                result = (short) -result;
            }
            return result;
        }

        return b;
    }

    // ==================== 字符串读取 ====================

    /**
     * 读取UTF字符串(带长度前缀)
     * @return 字符串
     * @throws IOException IO异常
     */
    public final String readUtf() throws IOException
    {
        // The length counts raw bytes, including any spaces that are dropped below.
        int length = readVarInt();

        // 跳过空格字符读取
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++)
        {
            byte ch = readByte();
            // Every 0x20 byte is removed, so the text has no ASCII spaces. This cannot split a
            // multi-byte UTF-8 character, because 0x20 never occurs inside one.
            if (ch != (byte)' ')
            {
                output.write(ch);
            }
        }

        byte[] data = output.toByteArray();
        output.reset();
        output.close();

        return new String(data, "UTF-8");
    }

    /**
     * 读取一行文本(以换行符或结束标记0xFF结束)
     * @return 文本行，如果首字节为结束标记返回null
     * @throws IOException IO异常
     */
    public final String readLine() throws IOException
    {
        // ch == -1 marks the start of a line, where a 0xFF byte means no more lines and null is
        // returned. Later in the line, 0xFF just ends it.
        byte ch = -1;
        boolean innerLoop = true;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while (true)
        {
            if (ch == -1)
            {
                ch = readByte();
                if (ch == -1)
                {
                    return null;
                }
            }
            else
            {
                ch = readByte();
            }

            // 遇到结束标记
            if (ch == -1)
            {
                break;
            }

            // 遇到换行符
            if (ch == (byte)'\n' || ch == (byte)'\r')
            {
                // 如果是空行，继续读取
                if (innerLoop)
                {
                    // innerLoop stays true until a non-space byte is seen, so a break with only
                    // spaces before it is skipped instead of ending the line, and those spaces
                    // lead the returned text. A CR LF pair yields one line, because the LF is
                    // skipped on the next call. For example, CR LF 'a' 'b' LF returns "ab".
                    ch = -1;
                    continue;
                }
                break;
            }

            // 检查是否全是空格
            if (ch != (byte)' ')
            {
                innerLoop = false;
            }

            output.write(ch);
        }

        // Neither the line break nor 0xFF is part of the result.
        byte[] data = output.toByteArray();
        output.reset();
        output.close();

        return new String(data, "UTF-8");
    }
}
