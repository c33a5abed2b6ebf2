/*
 * Mutable public holder for a response's count, type, length, task id and completion.
 */
package mellerix.net;

public class ResponseInfo {

    public int count;
    public int type;
    public int length;
    public int taskId;
    public boolean complete;
}
