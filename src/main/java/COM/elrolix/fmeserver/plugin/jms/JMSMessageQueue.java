/*
 * Each public submit method wraps its call to the Callback in a task on a one-thread executor, so
 * all callbacks run one at a time in submission order. The five content methods differ only in the
 * ContentType tag they pass. Content, failure reports and connection changes share the same queue,
 * so a failure or disconnect is never seen ahead of content submitted before it.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hands received JMS content and connection changes to the callback on one worker thread, in the
 * order they were submitted, so the JMS listener threads never wait on notification sending.
 */
public class JMSMessageQueue
{
    public static interface Callback
    {
        /**
         * Tags the content's Java type for the callback: Text and Bytes carry a String, Stream a
         * List, Map a Map of strings, and Object any object.
         */
        enum ContentType
        {
            Text,
            Stream,
            Bytes,
            Map,
            Object,
        }

        void submitNotification(String destination, ContentType contentType, Object content) throws Exception;
        void submitFailureNotification(String destination, Exception exception);
        void setDestinationConnected(String destination, boolean connected, String reason);
    }

    final private Callback callback_;
    /**
     * One worker and a queue with no set capacity, so tasks run strictly first in, first out.
     * Rejection happens once shutdown has been called, and DiscardPolicy then drops the task
     * silently instead of throwing RejectedExecutionException.
     */
    final private ExecutorService executor_ = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    public JMSMessageQueue(Callback callback)
    {
        callback_ = callback;
    }

    public void submitText(String destination, String text)
    {
        submitContent(destination, Callback.ContentType.Text, text);
    }

    public void submitStream(String destination, List<Object> objects)
    {
        submitContent(destination, Callback.ContentType.Stream, objects);
    }

    /**
     * The bytes arrive already as a String and are passed on unchanged.
     */
    public void submitBytes(String destination, String bytes)
    {
        submitContent(destination, Callback.ContentType.Bytes, bytes);
    }

    public void submitMap(String destination, Map<String, String> map)
    {
        submitContent(destination, Callback.ContentType.Map, map);
    }

    public void submitObject(String destination, Object object)
    {
        submitContent(destination, Callback.ContentType.Object, object);
    }

    /**
     * A notification that fails to go out is reported as a failure of the destination.
     */
    private void submitContent(final String destination, final Callback.ContentType contentType, final Object content)
    {
        executor_.execute(() -> {
            try
            {
                callback_.submitNotification(destination, contentType, content);
            }
            catch (Exception e)
            {
                // The failure report runs on the same worker, straight after the failed send and
                // before the next queued task.
                callback_.submitFailureNotification(destination, e);
            }
        });
    }

    public void submit(final String destination, final Exception exception)
    {
        // Goes through the queue so it stays ordered relative to content submitted earlier.
        executor_.execute(() -> callback_.submitFailureNotification(destination, exception));
    }

    public void submit(final String destination, final boolean connected, final String reason)
    {
        executor_.execute(() -> callback_.setDestinationConnected(destination, connected, reason));
    }

    /**
     * Work already queued still runs; later submits are dropped.
     */
    public void stop()
    {
        executor_.shutdown();
    }
}
