/**
 * 附属帧数据(帧偏移X Y)
 */
final class FrameEntry
{
    byte partType;
    byte partIndex;
    byte partFlags;
    /**
     * Signed 16-bit values, so each ranges from -32768 to 32767.
     */
    short offsetX;
    short offsetY;
}
