/*
 * Callback that receives errors raised during tree iteration.
 */
package COM.elrolix.fmeserver.webui.dataupload.tree;

public interface IIteratorExceptionTracker
{
    void exceptionRaised(Throwable thExcept);
}
