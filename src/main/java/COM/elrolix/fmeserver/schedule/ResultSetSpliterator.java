/*
 * Exposes the rows of a JDBC ResultSet as an ordered, sequential stream. Every element is the same
 * ResultSet, moved to the next row, so callers must read the columns inside each stream step.
 */
package COM.elrolix.fmeserver.schedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ResultSetSpliterator extends Spliterators.AbstractSpliterator<ResultSet>
{
  private final ResultSet resultSet_;

  public static Stream<ResultSet> stream(ResultSet resultSet)
  {
    return StreamSupport.stream(new ResultSetSpliterator(resultSet, Long.MAX_VALUE), false);
  }

  public ResultSetSpliterator(ResultSet resultSet, long limit)
  {
    // A finite limit is only reported as the exact size through SIZED; it does not stop iteration.
    super(limit, (Spliterator.ORDERED | (limit == Long.MAX_VALUE ? 0 : Spliterator.SIZED)));
    resultSet_ = resultSet;
  }

  @Override
  public boolean tryAdvance(Consumer<? super ResultSet> action)
  {
    if (next())
    {
      action.accept(resultSet_);
      return true;
    }
    return false;
  }

  private boolean next()
  {
    try
    {
      boolean result = resultSet_.next();
      if (!result)
      {
        // The result set is closed only once the rows run out.
        resultSet_.close();
      }
      return result;
    }
    catch (SQLException e)
    {
      // tryAdvance cannot declare the checked SQLException, so it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
