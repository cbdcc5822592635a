/**
 * The shop saves its purchases through SaveFile under this name.
 */
final class RecordWriter extends SaveFile {
}
