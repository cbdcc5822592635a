/**
 * 脚本宿主: ScriptRunner hands it every game command a script queues.
 */
interface ScriptHost {
    /** Value of game variable `operand` (script opcode 0x12); called on the script thread. */
    int resolveOperand(int operand);

    /** Runs command `command`; its arguments are read through the runner's getArg/getTextArg. */
    boolean executeCommand(int command);

    /** Called when executeCommand returned false. */
    void checkCondition(int command);
}
