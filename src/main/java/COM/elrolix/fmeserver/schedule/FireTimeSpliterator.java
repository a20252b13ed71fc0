/*
 * Turns a Quartz trigger into a lazy, ordered, sequential stream of its fire times that fall
 * strictly after start and strictly before end. Each advance asks the trigger for the next fire
 * time after the previous one, so nothing is computed ahead and the size is reported as unknown.
 */
package COM.elrolix.fmeserver.schedule;

import java.time.Instant;
import java.util.Date;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.quartz.Trigger;

public class FireTimeSpliterator extends Spliterators.AbstractSpliterator<Instant>
{
  private Date next_;
  private final Trigger trigger_;
  private final Date end_;

  public static Stream<Instant> create(Trigger trigger, Instant start, Instant end)
  {
    return StreamSupport.stream(new FireTimeSpliterator(trigger, start, end), false);
  }

  private FireTimeSpliterator(Trigger trigger, Instant start, Instant end)
  {
    super(Long.MAX_VALUE, Spliterator.ORDERED);
    trigger_ = trigger;
    next_ = Date.from(start);
    end_ = Date.from(end);
  }

  @Override
  public boolean tryAdvance(Consumer<? super Instant> action)
  {
    if (next())
    {
      action.accept(next_.toInstant());
      return true;
    }
    return false;
  }

  private boolean next()
  {
    next_ = trigger_.getFireTimeAfter(next_);
    // Iteration ends at the first null, which means the trigger will not fire again, or at the
    // first time that is not before end.
    return next_ != null && next_.before(end_);
  }
}
